/*
 * Opens the traceability matrix view for a selected .coreqt or baseline file. The selection
 * becomes a workspace IFile directly, through an IResource adapter, or by calling a getResource()
 * method by reflection. The file is loaded as XMI against the dynamic Coreqt package. Its first
 * root, or a baseline manifest's matrix, is converted using a resource set taken from an open
 * Sirius session, and the result goes to MatrixView. If no file is found the view still opens
 * empty, and any exception ends in an error dialog.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.model.CoreqtDynamicEMF;
import com.dorrefen.coreqt.model.TraceabilityMatrix;
import com.dorrefen.coreqt.views.MatrixView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenMatrixHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent executionEvent) throws ExecutionException {
		try {
			ISelection selection = HandlerUtil.getCurrentSelection(executionEvent);

			if (selection instanceof IStructuredSelection) {
				// Only the first selected element is considered.
				Object element = ((IStructuredSelection) selection).getFirstElement();

				IFile traceFile = null;
				if (element instanceof IFile) {
					traceFile = (IFile) element;
				} else if (element instanceof org.eclipse.core.runtime.IAdaptable) {
					IResource res = ((org.eclipse.core.runtime.IAdaptable) element)
							.getAdapter(IResource.class);
					if (res instanceof IFile) {
						traceFile = (IFile) res;
					}
				}

				// Fallback: Check Sirius/EMF Resource Selection via Reflection
				if (traceFile == null) {
					try {
						// The selection may expose a getResource() method
						java.lang.reflect.Method m = element.getClass().getMethod("getResource");
						Object emfRes = m.invoke(element);
						if (emfRes instanceof org.eclipse.emf.ecore.resource.Resource) {
							org.eclipse.emf.common.util.URI uri = ((org.eclipse.emf.ecore.resource.Resource) emfRes)
									.getURI();
							// Only platform:/resource URIs map to a workspace file;
							// toPlatformString(true) gives the decoded path such as
							// /Proj/model_ops.coreqt.
							if (uri.isPlatformResource()) {
								traceFile = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot()
										.getFile(new org.eclipse.core.runtime.Path(uri.toPlatformString(true)));
							}
						}
					} catch (Exception ex) {
						// Ignore, not a resource provider
					}
				}

				// This dialog shows the element's class, then the else branch below still opens
				// the empty view.
				if (traceFile == null) {
					MessageDialog.openInformation(HandlerUtil.getActiveShell(executionEvent), "Debug",
							"Could not adapt selected element to IFile. Element Class: "
									+ (element != null ? element.getClass().getName() : null));
				}

				if (traceFile != null) {
					// Load model
					CoreqtDynamicEMF.init(); // Initialize Metamodel
					org.eclipse.emf.ecore.resource.ResourceSet rs = new org.eclipse.emf.ecore.resource.impl.ResourceSetImpl();

					// Register Package
					rs.getPackageRegistry().put(CoreqtDynamicEMF.ePackage.getNsURI(), CoreqtDynamicEMF.ePackage);

					rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("coreqt",
							new org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl()); // Generic XMI
					rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("baseline",
							new org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl()); // Generic XMI

					org.eclipse.emf.ecore.resource.Resource res = rs.getResource(org.eclipse.emf.common.util.URI
							.createPlatformResourceURI(traceFile.getFullPath().toString(), true), true);

					// A file with no root opens nothing, not even the empty view.
					if (!res.getContents().isEmpty()) {
						org.eclipse.emf.ecore.EObject root = res.getContents().get(0);
						// A baseline's root is its manifest, which holds the frozen matrix
						if (root.eClass().getName().equals("BaselineManifest")) {
							root = (org.eclipse.emf.ecore.EObject) root.eGet(root.eClass().getEStructuralFeature("matrix"));
						}

						// Try to find Sirius ResourceSet for Semantic Resolution
						org.eclipse.emf.ecore.resource.ResourceSet capellaRs = rs; // Default fallback
						// The first session that has an editing domain and a model in the file's
						// project is used; with no such session, the file's own resource set is
						// passed instead.
						String projectName = traceFile.getProject().getName();
						for (org.eclipse.sirius.business.api.session.Session session : org.eclipse.sirius.business.api.session.SessionManager.INSTANCE
								.getSessions()) {
							if (session.getTransactionalEditingDomain() != null && session.getSemanticResources().stream()
									.anyMatch(r -> r.getURI().isPlatformResource() && r.getURI().segment(1).equals(projectName))) {
								capellaRs = session.getTransactionalEditingDomain().getResourceSet();
								break;
							}
						}

						// Convert to User-Friendly Model
						TraceabilityMatrix matrix = CoreqtDynamicEMF.convertFromDynamicEMF(root, capellaRs);

						// Open View
						org.eclipse.ui.IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getActivePage();
						org.eclipse.ui.IViewPart view = page.showView(MatrixView.ID);
						if (view instanceof MatrixView) {
							((MatrixView) view).setLastSelectedElements(matrix.getSources());
							((MatrixView) view).updateMatrix(matrix);
						}
					}

				} else {
					// FALLBACK: Just Open Empty View
					org.eclipse.ui.IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage();
					page.showView(MatrixView.ID);
				}
			} else {
				// FALLBACK: Just Open Empty View
				org.eclipse.ui.IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage();
				page.showView(MatrixView.ID);
			}

			return null;
		} catch (Exception e) {
			MessageDialog.openError(HandlerUtil.getActiveShell(executionEvent), "Open Matrix",
					"Could not open Traceability Matrix: " + e.getMessage());
			return null;
		}
	}
}
