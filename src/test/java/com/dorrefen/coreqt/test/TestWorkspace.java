/*
 * Test helper: a fresh project in this test JVM's own workspace (a new folder under the one named
 * by coreqt.workspace, which also holds the JVM's user home) with a copy of the sample model,
 * opened in a session as the host opens it. The refresh tells the explorer, which shows the
 * project once the UI events have run.
 */
package com.dorrefen.coreqt.test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.dorrefen.coreqt.model.CoreqtDynamicEMF;
import com.dorrefen.coreqt.model.TraceabilityMatrix;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;

public final class TestWorkspace {

    private static int counter;

    static {
        // Each test JVM gets a workspace and a user home (user store, licence) of its own
        String home = System.getProperty("coreqt.workspace", "target/test-workspace") + "/" + System.nanoTime();
        System.setProperty("coreqt.workspace", home);
        System.setProperty("user.home", home + "/.home");
    }

    /** Makes sure this JVM's workspace is chosen before the workspace is first used. */
    public static void init() {
    }

    private TestWorkspace() {
    }

    /** A new, empty project. */
    public static IProject newProject() throws IOException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("P" + System.nanoTime() + "_" + counter++);
        Files.createDirectories(Paths.get(project.getLocation().toOSString()));
        return project;
    }

    /** Copies the sample model and its diagram into the project and opens a session on it. */
    public static Session openSample(IProject project) throws Exception {
        for (String file : new String[] { "Sample.capella", "Sample.aird" }) {
            Files.copy(Paths.get("stubs/workspace/Sample", file), Paths.get(project.getLocation().toOSString(), file));
        }
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return SessionManager.INSTANCE.openSession(URI.createPlatformResourceURI(project.getName() + "/Sample.capella", true));
    }

    /** Writes a .baseline file as CreateBaselineHandler does: a manifest around a matrix. */
    public static IFile writeBaseline(IProject project, String fileName, String tag, String date, TraceabilityMatrix matrix)
            throws IOException {
        CoreqtDynamicEMF.init();
        EObject manifest = EcoreUtil.create(CoreqtDynamicEMF.baselineManifestClass);
        manifest.eSet(CoreqtDynamicEMF.baselineManifestClass.getEStructuralFeature("date"), date);
        manifest.eSet(CoreqtDynamicEMF.baselineManifestClass.getEStructuralFeature("milestoneTag"), tag);
        manifest.eSet(CoreqtDynamicEMF.baselineManifestClass.getEStructuralFeature("matrix"),
                CoreqtDynamicEMF.convertToDynamicEMF(matrix));
        IFile file = project.getFolder("coreqt-baselines").getFile(fileName);
        ResourceSetImpl rs = new ResourceSetImpl();
        rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("baseline", new XMIResourceFactoryImpl());
        Resource resource = rs.createResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
        resource.getContents().add(manifest);
        resource.save(null);
        return file;
    }

    /** Sets a feature of a model element as a user's edit does: a command on its editing domain. */
    public static void edit(EObject element, String feature, Object value) {
        TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(element);
        domain.getCommandStack().execute(new RecordingCommand(domain) {
            @Override
            protected void doExecute() {
                element.eSet(element.eClass().getEStructuralFeature(feature), value);
            }
        });
    }

    /** The model element with the given id. */
    public static EObject element(Session session, String id) {
        return session.getSemanticResources().iterator().next().getEObject(id);
    }
}
