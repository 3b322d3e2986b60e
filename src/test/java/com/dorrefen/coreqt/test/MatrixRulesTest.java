/*
 * The rules the matrix jobs rest on: merging matrices, the CSV they export, and their round trip
 * through a saved .coreqt file with the suspicions and approvals it carries.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.SuspicionEngine;
import com.dorrefen.coreqt.model.CoreqtDynamicEMF;
import com.dorrefen.coreqt.model.TraceabilityMatrix;

import java.util.Arrays;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.sirius.business.api.session.Session;
import org.junit.Test;

public class MatrixRulesTest {

    @Test
    public void mergeKeepsOrderAndJoinsTypesOnce() throws Exception {
        Session session = TestWorkspace.openSample(TestWorkspace.newProject());
        EObject req1 = TestWorkspace.element(session, "req-1");
        EObject req2 = TestWorkspace.element(session, "req-2");
        EObject power = TestWorkspace.element(session, "lf-power");
        // matrix starts with req1→power "satisfies"; other adds req2→req1 "Internal" and
        // req1→power "refines".
        TraceabilityMatrix matrix = new TraceabilityMatrix();
        matrix.addLink(req1, power, "satisfies");
        TraceabilityMatrix other = new TraceabilityMatrix();
        other.addLink(req2, req1, "Internal");
        other.addLink(req1, power, "refines");
        matrix.merge(other);
        // Adding a type the cell already holds leaves it unchanged, so the cell stays "satisfies,
        // refines".
        matrix.addLink(req1, power, "satisfies");

        // Merging keeps the first matrix's order and appends only new entries: sources req1 then
        // req2, targets power then req1.
        assertEquals(Arrays.asList(req1, req2), matrix.getSources());
        assertEquals(Arrays.asList(power, req1), matrix.getTargets());
        assertEquals("satisfies, refines", matrix.getLinksForSource(req1).get(power));
        // Types are joined in quoted cells; an unlinked cell stays empty; a label that holds a comma,
        // quote or line break is quoted
        req2.eSet(req2.eClass().getEStructuralFeature("ReqIFText"), "The battery shall hold \"5000\" mAh,\nat least.");
        assertEquals("Source \\ Target,Provide Power,The drone shall fly for 30 minutes.\n"
                + "The drone shall fly for 30 minutes.,\"satisfies, refines\",\n"
                + "\"The battery shall hold \"\"5000\"\" mAh,\nat least.\",,\"Internal\"\n", matrix.generateCSV());
    }

    @Test
    public void aSavedMatrixLoadsBackWithItsSuspicionsAndApprovals() throws Exception {
        Session session = TestWorkspace.openSample(TestWorkspace.newProject());
        EObject req1 = TestWorkspace.element(session, "req-1");
        EObject power = TestWorkspace.element(session, "lf-power");
        EObject battery = TestWorkspace.element(session, "lc-battery");
        TraceabilityMatrix matrix = new TraceabilityMatrix();
        matrix.addLink(req1, power, "satisfies, refines");
        matrix.addLink(battery, req1, "Trace");
        // A dynamic object of the battery's class that belongs to no resource, so it has no URI to
        // save or resolve.
        matrix.addLink(req1, new org.eclipse.emf.ecore.impl.DynamicEObjectImpl(battery.eClass()), "lost");
        SuspicionEngine engine = SuspicionEngine.getInstance();
        // The engine is a shared singleton, so it is reset to keep other tests' approvals and
        // suspicions out.
        engine.reset();
        engine.approveLink(req1, power);
        // Marks lc-battery as suspected by its URI, built from the model resource's URI.
        engine.restoreWarnedElements(Arrays.asList(URI.createURI(power.eResource().getURI() + "#lc-battery").toString()),
                session.getTransactionalEditingDomain().getResourceSet());

        ResourceSet rs = new ResourceSetImpl();
        // A separate resource set with an XMI factory for ".coreqt", so the file is written
        // without the workspace.
        rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("coreqt", new XMIResourceFactoryImpl());
        Resource saved = rs.createResource(URI.createFileURI(java.io.File.createTempFile("matrix", ".coreqt").getPath()));
        saved.getContents().add(CoreqtDynamicEMF.convertToDynamicEMF(matrix));
        saved.save(null);
        // The engine is emptied after saving, so the suspicion and approval checked at the end can
        // only come back from the file.
        engine.reset();
        engine.restoreApprovedLinks(Arrays.asList());

        ResourceSet loading = new ResourceSetImpl();
        loading.getResourceFactoryRegistry().getExtensionToFactoryMap().put("coreqt", new XMIResourceFactoryImpl());
        EObject root = loading.getResource(saved.getURI(), true).getContents().get(0);
        // References in the file are resolved against the session's resource set, which yields the
        // session's own req1, power and battery.
        TraceabilityMatrix loaded = CoreqtDynamicEMF.convertFromDynamicEMF(root, session.getTransactionalEditingDomain().getResourceSet());

        // The link to an element outside any resource cannot be resolved and is dropped
        assertEquals(Arrays.asList(req1, battery), loaded.getSources());
        assertEquals(Arrays.asList(power, req1), loaded.getTargets());
        assertEquals("satisfies, refines", loaded.getLinksForSource(req1).get(power));
        assertTrue(engine.isSuspected(battery));
        assertTrue(engine.isLinkApproved(req1, power));
    }
}
