/*
 * Turns the current workbench selection into model elements, builds a traceability matrix from
 * them, saves it as an XMI .coreqt file in the owning project and shows it in a matrix view.
 * execute runs a fixed sequence: resolve the selection, locate the project's model.coreqt, choose
 * overwrite, append or separate file, restore suspects from every .coreqt file, generate, save,
 * then update the view. Two static fields carry state across invocations: the first-generation
 * flag and the tab counter for separate views. updateSuspicionsInAllMatrices writes the
 * SuspicionEngine's current suspects and approved links back into every .coreqt file of a project.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.engine.RequirementExtractor;
import com.dorrefen.coreqt.engine.SuspicionEngine;
import com.dorrefen.coreqt.engine.TraceabilityMatrixEngine;
import com.dorrefen.coreqt.model.CoreqtDynamicEMF;
import com.dorrefen.coreqt.model.TraceabilityMatrix;
import com.dorrefen.coreqt.views.MatrixView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.sirius.viewpoint.DSemanticDecorator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.polarsys.capella.core.data.capellacore.CapellaElement;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

public class RequirementRetrievalHandler extends AbstractHandler {

	/**
	 * Shared by all handler instances; while true, an existing model.coreqt is overwritten without
	 * asking, and it is set back to true whenever no matrix view is open.
	 */
	private static boolean isFirstGenerationInSession = true;
	private static int tabCounter = 1; // Counter for secondary matrix view ids and titles

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		List<EObject> selectedElements = new ArrayList<>();
		StringBuilder rejectedTypes = new StringBuilder();

		// Each item is unwrapped to its semantic EObject and kept only if it is a CapellaElement,
		// a Requirement or has an EClass named "TestCase"; contains() drops duplicates while
		// keeping selection order.
		if (selection instanceof IStructuredSelection structSelection) {
			Iterator<?> it = structSelection.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				EObject eObj = resolveSemanticElement(obj);
				if (eObj != null && (eObj instanceof CapellaElement || eObj instanceof Requirement
						|| "TestCase".equals(eObj.eClass().getName()))) {
					if (!selectedElements.contains(eObj))
						selectedElements.add(eObj);
				} else {
					// Rejected items list the selection class and, when one was resolved, its
					// EClass name, such as " - Foo -> Bar", for the warning shown when nothing is
					// accepted.
					rejectedTypes.append("\n - ").append(obj == null ? "null" : obj.getClass().getSimpleName())
							.append(eObj != null ? " -> " + eObj.eClass().getName() : "");
				}
			}
		}

		Shell shell = HandlerUtil.getActiveShell(event);
		if (!selectedElements.isEmpty()) {
			// 1. Resolve path for default model.coreqt
			IFile coreqtFile = null;
			// Only the first element decides the project and target file, so a mixed selection
			// from several projects is saved into the first one's project.
			EObject firstElement = selectedElements.get(0);

			// Try to find project
			IProject project = null;
			try {
				if (firstElement.eResource() != null) {
					URI emfUri = firstElement.eResource().getURI();
					IFile resourceFile = null;
					// Platform resource URIs map straight to a workspace path; any other URI is
					// looked up by file-system location and the first matching workspace file is
					// used.
					if (emfUri.isPlatformResource()) {
						resourceFile = ResourcesPlugin.getWorkspace().getRoot()
								.getFile(new Path(emfUri.toPlatformString(true)));
					} else {
						IFile[] found = ResourcesPlugin.getWorkspace().getRoot()
								.findFilesForLocationURI(new java.net.URI(emfUri.toString()));
						if (found != null && found.length > 0)
							resourceFile = found[0];
					}

					if (resourceFile != null && resourceFile.getProject() != null) {
						project = resourceFile.getProject();
						coreqtFile = project.getFile("model.coreqt");
					}
				}
			} catch (Exception e) {
				// On failure project and coreqtFile stay null, which skips suspect restoring and
				// makes the later save report an error.
				e.printStackTrace();
			}
			
			// RESET SESSION FLAG IF NO MATRIX IS OPENED
			try {
				// If the user closed every matrix view, the next generation is treated as the
				// first again and overwrites silently.
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IViewReference[] views = page.getViewReferences();
				boolean anyOpen = false;
				for (IViewReference viewRef : views) {
					if (MatrixView.ID.equals(viewRef.getId())) {
						anyOpen = true;
						break;
					}
				}
				if (!anyOpen) {
					isFirstGenerationInSession = true;
				}
			} catch (Exception e) {
				// ignore
			}
			
			// Choice codes match the dialog button indexes: 0 overwrite, 1 append, 2 separate
			// matrix.
			int userChoice = 0; // Default: Overwrite
			
			if (coreqtFile != null && coreqtFile.exists()) {
				if (isFirstGenerationInSession) {
					userChoice = 0; // 0 = Overwrite Existing
					isFirstGenerationInSession = false; // Subsequent clicks will be False
				} else {
					MessageDialog dialog = new MessageDialog(shell, "Existing Matrix Found", null, "A main traceability matrix (model.coreqt) already exists. What would you like to do?",
							MessageDialog.QUESTION, 
							new String[] { "Overwrite Existing", "Append as New Rows", "Create Separate Matrix", "Cancel" }, 1);
					int result = dialog.open();
					// 3 is the Cancel button and -1 is returned when the dialog is closed without
					// a button; either ends the command with nothing generated.
					if (result == 3 || result == -1) {
						return null;
					}
					userChoice = result;
				}
			} else {
				// With no existing file the first run creates it, so every later run in the
				// session gets the dialog.
				isFirstGenerationInSession = false;
			}

			// Only top-level project members are scanned; each file's "suspects" string list is
			// resolved against the live model's resource set, and a file that fails to load is
			// skipped without stopping the rest.
			if (project != null) {
				try {
					CoreqtDynamicEMF.init();
					ResourceSet loadRs = new ResourceSetImpl();
					loadRs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("coreqt",
							new XMIResourceFactoryImpl());

					// Restore dynamic suspects from all matrices in the project
					for (IResource res : project.members()) {
						if (res instanceof IFile && res.getName().endsWith(".coreqt")) {
							IFile cf = (IFile) res;
							try {
								Resource loadResource = loadRs.getResource(
										URI.createPlatformResourceURI(cf.getFullPath().toString(), true), true);
								if (!loadResource.getContents().isEmpty()) {
									EObject matrixRoot = loadResource.getContents().get(0);
									EStructuralFeature suspectsFeat = matrixRoot.eClass()
											.getEStructuralFeature("suspects");
									if (suspectsFeat != null) {
										@SuppressWarnings("unchecked")
										List<String> dynamicSuspects = (List<String>) matrixRoot.eGet(suspectsFeat);
										if (dynamicSuspects != null && !dynamicSuspects.isEmpty()) {
											SuspicionEngine.getInstance().restoreWarnedElements(dynamicSuspects,
													firstElement.eResource().getResourceSet());
										}
									}
								}
							} catch (Exception e) {
								// ignore individual file load errors
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Handle choice for elements to load into View
			if (userChoice == 1 && coreqtFile != null) { // Append: Load existing matrix rows
				try {
					CoreqtDynamicEMF.init();
					ResourceSet loadRs = new ResourceSetImpl();
					loadRs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("coreqt",
							new XMIResourceFactoryImpl());
					Resource loadResource = loadRs.getResource(
							URI.createPlatformResourceURI(coreqtFile.getFullPath().toString(), true), true);

					if (!loadResource.getContents().isEmpty()) {
						EObject matrixRoot = loadResource.getContents().get(0);
						@SuppressWarnings("unchecked")
						List<EObject> links = (List<EObject>) matrixRoot
								.eGet(matrixRoot.eClass().getEStructuralFeature("links"));
						
						// Map existing saved elements to live elements to prevent duplicates
						ResourceSet liveRs = firstElement.eResource().getResourceSet();
						for (EObject link : links) {
							String sourceUri = (String) link.eGet(link.eClass().getEStructuralFeature("sourceUri"));
							if (sourceUri == null) continue;
							
							EObject resolved = liveRs.getEObject(URI.createURI(sourceUri), true);
							if (resolved != null) {
								if (!selectedElements.contains(resolved)) {
									selectedElements.add(resolved);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (userChoice == 2 && project != null) { // Separate file. Generate new name.
				// Every character other than letters, digits, dot or hyphen becomes an underscore,
				// so a label "Power Unit" gives model_Power_Unit.coreqt, then
				// model_Power_Unit_2.coreqt, _3 and so on until an unused name is found.
				String label = CoreqtDynamicEMF.getLabel(firstElement).replaceAll("[^a-zA-Z0-9.\\-]", "_");
				String fileName = "model_" + label + ".coreqt";
				coreqtFile = project.getFile(fileName);
				int count = 2;
				while (coreqtFile.exists()) {
					fileName = "model_" + label + "_" + count + ".coreqt";
					coreqtFile = project.getFile(fileName);
					count++;
				}
			}

			TraceabilityMatrix matrix;
			String savedPath;

			// Top-level try-catch for high-level generation errors
			try {
				// Extraction runs on the same list before generation; any Throwable here aborts
				// the command and shows at most the first 1500 characters of the stack trace.
				RequirementExtractor extractor = new RequirementExtractor();
				extractor.extractRequirements(selectedElements);

				TraceabilityMatrixEngine matrixEngine = new TraceabilityMatrixEngine();
				matrix = matrixEngine.generateMatrix(selectedElements);

				String csv = matrix.generateCSV();
				System.out.println("Generated Matrix CSV:\n" + csv);
				// Stays "Not saved" in the final message when the save below fails.
				savedPath = "Not saved";
			} catch (Throwable t) {
				t.printStackTrace();
				StringWriter sw = new StringWriter();
				t.printStackTrace(new PrintWriter(sw));
				String trace = sw.toString();
				MessageDialog.openError(shell, "Coreqt Matrix Generation Failed",
						t.toString() + "\n\n" + trace.substring(0, Math.min(1500, trace.length())));
				return null;
			}

			// Save logic
			try {
				// A failed save is reported but does not stop the view update or the completion
				// message.
				if (coreqtFile == null) {
					throw new Exception("Could not determine live file path.");
				}
				saveMatrix(matrix, coreqtFile);
				savedPath = coreqtFile.getFullPath().toString();
				System.out.println("Saved live data to " + savedPath);
			} catch (Throwable t) {
				MessageDialog.openError(shell, "Save Error", 
					"Could not save model.coreqt:\n" + t.toString() + "\n" + 
					(t.getCause() != null ? t.getCause().toString() : ""));
				t.printStackTrace();
			}

			// UI Update
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage();
				IViewPart view = null;

				// Handle "Create separate Matrix" dynamic views (choice == 2)
				if (userChoice == 2 && coreqtFile != null) {
					// Post-increment: the first separate matrix gets id MatrixTab_1 and leaves
					// tabCounter at 2, so the title below uses tabCounter - 1 = 1.
					String secondaryId = "MatrixTab_" + (tabCounter++);
					view = page.showView(MatrixView.ID, secondaryId,
							IWorkbenchPage.VIEW_ACTIVATE);
				} else {
					// Default view showing for main model.coreqt (Overwrite or Append)
					view = page.showView(MatrixView.ID);
				}

				if (view instanceof MatrixView) {
					MatrixView mView = (MatrixView) view;
					// Elements and file are handed to the view before updateMatrix so the view has
					// its context when it renders the new matrix.
					mView.setLastSelectedElements(selectedElements);
					mView.setCurrentCoreqtFile(coreqtFile);
					mView.updateMatrix(matrix);
					
					if (userChoice == 2 && coreqtFile != null) {
						mView.setMatrixTitle("Traceability Matrix " + (tabCounter - 1));
					} else {
						mView.setMatrixTitle("Traceability Matrix");
					}
				}
			} catch (Exception e) {
				// View problems are only logged; the saved file is unaffected.
				System.err.println("Could not update Matrix View: " + e.getMessage());
			}

			MessageDialog.openInformation(shell, "Coreqt Matrix Generation",
					"Analysis complete.\n\nLive Data Saved to: " + savedPath);
		} else {
			MessageDialog.openWarning(shell, "Coreqt Matrix Generation",
					"Please select at least one component, requirement or test case."
							+ (rejectedTypes.length() > 0 ? "\n\nUnsupported selection:" + rejectedTypes : ""));
		}
		return null;
	}

	/**
	 * Follows at most five unwrapping steps through GEF edit parts, GMF notation views, Sirius
	 * decorators and adapters until a plain EObject is reached; for example EditPart to View to
	 * decorator to semantic element takes three steps. The View and decorator checks come before
	 * the EObject check because those wrappers are EObjects themselves. A null view element, an
	 * adapter that returns nothing or itself, or an unknown type yields null.
	 */
	private static EObject resolveSemanticElement(Object obj) {
		Object current = obj;
		for (int i = 0; i < 5 && current != null; i++) {
			if (current instanceof EditPart editPart) {
				current = editPart.getModel();
			} else if (current instanceof View view) {
				EObject element = view.getElement();
				if (element == null)
					return null;
				current = element;
			} else if (current instanceof DSemanticDecorator decorator) {
				current = decorator.getTarget();
			} else if (current instanceof EObject eObject) {
				return eObject;
			} else if (current instanceof IAdaptable adaptable) {
				Object adapted = adaptable.getAdapter(EObject.class);
				if (adapted == null) {
					adapted = Platform.getAdapterManager().getAdapter(current, EObject.class);
				}
				if (adapted == null || adapted == current)
					return null;
				current = adapted;
			} else {
				return null;
			}
		}
		// Reached only after five unwrapping steps; the chain's last result is returned if it is
		// an EObject.
		return (current instanceof EObject) ? (EObject) current : null;
	}

	/**
	 * Always writes into a new resource, so the file's previous contents are replaced entirely;
	 * the project refresh lets the workspace see the new file.
	 */
	public static void saveMatrix(TraceabilityMatrix matrix, IFile coreqtFile) throws Exception {
		// Convert to Dynamic EMF
		EObject dynamicMatrix = CoreqtDynamicEMF.convertToDynamicEMF(matrix);

		// Save to file
		ResourceSet saveRs = new ResourceSetImpl();
		saveRs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("coreqt", new XMIResourceFactoryImpl());
		Resource saveResource = saveRs
				.createResource(URI.createPlatformResourceURI(coreqtFile.getFullPath().toString(), true));
		saveResource.getContents().add(dynamicMatrix);
		saveResource.save(null);

		// Refresh resource in workspace
		coreqtFile.getProject().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
	}

	/**
	 * Updates all .coreqt files in the given project with the current set of
	 * suspect URIs.
	 */
	public static void updateSuspicionsInAllMatrices(IProject project) {
		// Files whose root has no "suspects" feature are left untouched and not saved;
		// approvedLinks is updated only when that feature exists too. An empty or null engine list
		// unsets the feature instead of storing an empty list. Each file is saved separately, so a
		// failing file is logged and the others are still written.
		if (project == null)
			return;

		try {
			CoreqtDynamicEMF.init();
			ResourceSet rs = new ResourceSetImpl();
			rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("coreqt", new XMIResourceFactoryImpl());

			List<String> currentSuspects = SuspicionEngine.getInstance().getWarnedElementUris();

			for (IResource res : project.members()) {
				if (res instanceof IFile && res.getName().endsWith(".coreqt")) {
					IFile cf = (IFile) res;
					try {
						Resource resource = rs.getResource(
								URI.createPlatformResourceURI(cf.getFullPath().toString(), true), true);
						if (!resource.getContents().isEmpty()) {
							EObject matrixRoot = resource.getContents().get(0);
							EStructuralFeature suspectsFeat = matrixRoot.eClass().getEStructuralFeature("suspects");
							if (suspectsFeat != null) {
								if (currentSuspects != null && !currentSuspects.isEmpty()) {
									@SuppressWarnings("unchecked")
									List<String> dynamicSuspects = (List<String>) matrixRoot.eGet(suspectsFeat);
									dynamicSuspects.clear();
									dynamicSuspects.addAll(currentSuspects);
								} else {
									// If no suspects, clear it by unsetting
									matrixRoot.eUnset(suspectsFeat);
								}

								EStructuralFeature approvedFeat = matrixRoot.eClass()
										.getEStructuralFeature("approvedLinks");
								if (approvedFeat != null) {
									List<String> currentApproved = SuspicionEngine.getInstance().getApprovedLinksUris();
									if (currentApproved != null && !currentApproved.isEmpty()) {
										@SuppressWarnings("unchecked")
										List<String> dynamicApproved = (List<String>) matrixRoot.eGet(approvedFeat);
										dynamicApproved.clear();
										dynamicApproved.addAll(currentApproved);
									} else {
										matrixRoot.eUnset(approvedFeat);
									}
								}

								resource.setModified(true);
								resource.save(null);
								// Refreshes the file so the workspace picks up the change made
								// outside its API.
								cf.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
