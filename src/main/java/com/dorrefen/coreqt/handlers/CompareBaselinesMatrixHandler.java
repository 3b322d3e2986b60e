/*
 * Compares the trace links of two workspace files selected together and shows them in a comparison
 * dialog. CoreqtDynamicEMF.init() is called first, and then both files are loaded as XMI into one
 * fresh resource set, with the "baseline" and "coreqt" extensions mapped to the XMI factory. Links
 * are read reflectively from a BaselineManifest's matrix or from a TraceabilityMatrix root; any
 * other root yields an empty list. The file whose name sorts first becomes the old side, and the
 * link lists are swapped along with it.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.model.CoreqtDynamicEMF;
import com.dorrefen.coreqt.views.CompareMatrixDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Vergleicht zwei ausgewählte Baseline- oder Matrix-Dateien
 * und zeigt den Vergleich ihrer Links im Dialog an.
 */
public class CompareBaselinesMatrixHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        ISelection selection = HandlerUtil.getCurrentSelection(event);

        // Exactly two items must be selected. Any other count, or items that do not resolve to
        // files, ends the command with no message.
        if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 2) {
            Object[] elements = ((IStructuredSelection) selection).toArray();
            
            IFile file1 = getFile(elements[0]);
            IFile file2 = getFile(elements[1]);

            if (file1 != null && file2 != null) {
                try {
                    // Runs before any file is loaded, so whatever it sets up is in place when the
                    // resources are parsed.
                    CoreqtDynamicEMF.init();
                    
                    ResourceSet rs = new ResourceSetImpl();
                    // The factories are registered on this resource set only, so the global
                    // registry is left unchanged.
                    rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("baseline", new XMIResourceFactoryImpl());
                    rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("coreqt", new XMIResourceFactoryImpl());

                    // The second argument true loads the resource on demand; load failures surface
                    // as exceptions caught below.
                    Resource res1 = rs.getResource(URI.createPlatformResourceURI(file1.getFullPath().toString(), true), true);
                    Resource res2 = rs.getResource(URI.createPlatformResourceURI(file2.getFullPath().toString(), true), true);

                    List<EObject> links1 = extractLinks(res1);
                    List<EObject> links2 = extractLinks(res2);

                    // Ensure A is older, B is newer (alphabetical heuristic)
                    IFile older = file1;
                    IFile newer = file2;
                    // Plain String compareTo on the file names. Example: "a_2" and "a_1" are
                    // swapped so that "a_1" is treated as old, while "a_1" and "a_2" keep their
                    // order.
                    if (file1.getName().compareTo(file2.getName()) > 0) {
                        older = file2;
                        newer = file1;
                        List<EObject> temp = links1;
                        links1 = links2;
                        links2 = temp;
                    }

                    String title = String.format("Comparing %s (Old) vs %s (New)", older.getName(), newer.getName());
                    CompareMatrixDialog dialog = new CompareMatrixDialog(shell, links1, links2, title);
                    dialog.open();

                } catch (Exception e) {
                    e.printStackTrace();
                    MessageDialog.openError(shell, "Error", "Failed to compare baselines: " + e.getMessage());
                }
            }
        }

        return null;
    }

    private List<EObject> extractLinks(Resource res) {
        // An empty resource gives an empty list rather than an error.
        if (res.getContents().isEmpty()) return new ArrayList<>();
        EObject manifest = res.getContents().get(0);
        
        // BaselineManifest
        if (manifest.eClass().getName().equals("BaselineManifest")) {
            // A null matrix falls through to the empty list at the end.
            EObject matrix = (EObject) manifest.eGet(manifest.eClass().getEStructuralFeature("matrix"));
            if (matrix != null) {
                // new ArrayList copies the model's link list, so the swapping and the dialog work
                // on a separate list rather than on the loaded model's own list.
                return new ArrayList<>((List<EObject>) matrix.eGet(matrix.eClass().getEStructuralFeature("links")));
            }
        } 
        // TraceabilityMatrix directly
        else if (manifest.eClass().getName().equals("TraceabilityMatrix")) {
             return new ArrayList<>((List<EObject>) manifest.eGet(manifest.eClass().getEStructuralFeature("links")));
        }
        return new ArrayList<>();
    }

    private IFile getFile(Object element) {
        // Files come directly or through IAdaptable, such as navigator items; anything else
        // returns null.
        if (element instanceof IFile) {
            return (IFile) element;
        }
        if (element instanceof IAdaptable) {
            IResource res = ((IAdaptable) element).getAdapter(IResource.class);
            if (res instanceof IFile) {
                return (IFile) res;
            }
        }
        return null;
    }
}
