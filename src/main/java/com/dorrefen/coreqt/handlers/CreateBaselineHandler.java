/*
 * Snapshots a project's traceability matrices and its semantic model under a milestone tag the
 * user enters. After a license check and a project check, the handler collects the top-level
 * model*.coreqt files and asks for the tag. It wraps a deep copy of each matrix in a manifest
 * holding author, date and tag, and saves it as a uniquely named read-only XMI file under
 * coreqt-baselines. It then gathers the project's semantic resources, from an open Sirius session
 * or else a top-level Capella file, and passes them to BaselineManager. Finally it refreshes the
 * folder, reports the counts and writes an audit entry.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.license.LicenseFeature;
import com.dorrefen.coreqt.license.LicenseManager;
import com.dorrefen.coreqt.model.CoreqtDynamicEMF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class CreateBaselineHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		IProject selectedProject = null;

		if (selection instanceof IStructuredSelection) {
			// Only the first selected element decides the project; any other element is asked for
			// an IProject adapter, which may give null.
			Object first = ((IStructuredSelection) selection).getFirstElement();
			if (first instanceof IProject) {
				selectedProject = (IProject) first;
			} else if (first instanceof IAdaptable) {
				selectedProject = ((IAdaptable) first).getAdapter(IProject.class);
			}
		}

		Shell shell = HandlerUtil.getActiveShell(event);

		// Check license
		if (!LicenseManager.getInstance().checkFeatureWithPrompt(LicenseFeature.BASELINES, shell)) {
			return null;
		}

		// The license prompt runs before this check, so an unlicensed user is stopped even with
		// nothing selected.
		if (selectedProject == null) {
			MessageDialog.openError(shell, "Error", "Please select a Project to create a baseline.");
			return null;
		}

		// 1. Scan for model*.coreqt files
		List<IFile> modelFiles = new ArrayList<>();
		try {
			// Only direct members are scanned, so a matching file in a subfolder is not picked up;
			// model.coreqt and model_ops.coreqt both match.
			for (IResource member : selectedProject.members()) {
				if (member instanceof IFile && member.getName().startsWith("model")
						&& member.getName().endsWith(".coreqt")) {
					modelFiles.add((IFile) member);
				}
			}
		} catch (CoreException e) {
			// A failed scan leaves the list partial or empty, but the tag is still asked for and a
			// semantic baseline is still made.
			e.printStackTrace();
		}

		// 2. Ask for Milestone Tag
		InputDialog dialog = new InputDialog(shell, "Create Baseline",
				"Enter Milestone Tag (e.g. SRR, PDR, CDR):", "SRR", null);

		// Cancelling stops here, before any folder or file is created.
		if (dialog.open() != InputDialog.OK)
			return null;

		String tag = dialog.getValue();
		String author = System.getProperty("user.name");
		String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		try {
			CoreqtDynamicEMF.init();
			// Create ResourceSet and register handlers
			ResourceSet resSet = new ResourceSetImpl();
			// EMF picks the factory by the last extension, so mapping both coreqt and baseline to
			// XMI lets this one resource set load the live files and save the .coreqt.baseline
			// files.
			resSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("coreqt", new XMIResourceFactoryImpl());
			resSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("baseline",
					new XMIResourceFactoryImpl());

			// Create "coreqt-baselines" folder if not exists
			IFolder baselineFolder = selectedProject.getFolder("coreqt-baselines");
			if (!baselineFolder.exists()) {
				baselineFolder.create(true, true, new NullProgressMonitor());
			}

			// Counts saved matrix baselines only; models with no root are skipped and not counted.
			int matrixCount = 0;

			// 3. Process each Model Matrix
			if (!modelFiles.isEmpty()) {
				for (IFile modelFile : modelFiles) {
					// Load Live Matrix
					URI uri = URI.createPlatformResourceURI(modelFile.getFullPath().toString(), true);
					Resource liveRes = resSet.getResource(uri, true);
					if (liveRes.getContents().isEmpty())
						continue;

					// Only the first root object is baselined.
					EObject liveMatrix = liveRes.getContents().get(0);

					// Create Manifest Wrapper
					EObject manifest = EcoreUtil.create(CoreqtDynamicEMF.baselineManifestClass);
					manifest.eSet(CoreqtDynamicEMF.baselineManifestClass.getEStructuralFeature("author"), author);
					manifest.eSet(CoreqtDynamicEMF.baselineManifestClass.getEStructuralFeature("date"), dateStr);
					manifest.eSet(CoreqtDynamicEMF.baselineManifestClass.getEStructuralFeature("milestoneTag"), tag);

					// Deep Copy Matrix
					EObject matrixCopy = EcoreUtil.copy(liveMatrix);
					manifest.eSet(CoreqtDynamicEMF.baselineManifestClass.getEStructuralFeature("matrix"), matrixCopy);

					// Determine suffix (e.g., "main" from "model_main.coreqt")
					String suffix = "main";
					// For model_ops.coreqt (length 16) this is substring(6, 9), giving ops;
					// model.coreqt does not start with model_ and keeps main.
					if (modelFile.getName().startsWith("model_")) {
						suffix = modelFile.getName().substring("model_".length(),
								modelFile.getName().length() - ".coreqt".length());
					}

					// File name: TAG_YYYY-MM-DD_suffix.coreqt.baseline
					String fileName = tag + "_" + dateStr + "_" + suffix + ".coreqt.baseline";
					IFile file = baselineFolder.getFile(fileName);

					// Handle duplication (append number if needed)
					int counter = 2;
					while (file.exists()) {
						fileName = tag + "_" + dateStr + "_" + suffix + "_v" + counter + ".coreqt.baseline";
						file = baselineFolder.getFile(fileName);
						counter++;
					}

					// Save Resource
					Resource baselineRes = resSet
							.createResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
					baselineRes.getContents().add(manifest);
					baselineRes.save(null);

					// Mark file as read-only at filesystem level
					java.io.File javaFile = new java.io.File(file.getLocation().toOSString());
					if (javaFile.exists()) {
						javaFile.setReadOnly();
					}

					matrixCount++;
				}
			}

			// 4. SEMANTIC BASELINE: Capture Capella semantic resources from open sessions
			Collection<Resource> semanticResources = null;
			try {
				// Try to get resources from active Sirius sessions
				org.eclipse.sirius.business.api.session.SessionManager sm = org.eclipse.sirius.business.api.session.SessionManager.INSTANCE;
				for (org.eclipse.sirius.business.api.session.Session session : sm.getSessions()) {
					// A session is taken if any of its semantic resources has this project's name
					// as the second segment of a platform:/resource URI; the first match wins and
					// all of that session's semantic resources are used.
					if (session.isOpen()) {
						for (Resource res : session.getSemanticResources()) {
							if (res.getURI().isPlatformResource()
									&& res.getURI().segment(1).equals(selectedProject.getName())) {
								semanticResources = session.getSemanticResources();
								break;
							}
						}
					}
					if (semanticResources != null)
						break;
				}

				// Fallback: try loading the Capella model file directly
				if (semanticResources == null) {
					// Only the first top-level .capella or .melodymodeller file is tried; the
					// break follows even a failed load, which leaves semanticResources null.
					for (IResource member : selectedProject.members()) {
						if (member instanceof IFile) {
							String ext = member.getFileExtension();
							if ("capella".equals(ext) || "melodymodeller".equals(ext)) {
								URI modelUri = URI.createPlatformResourceURI(member.getFullPath().toString(), true);
								ResourceSet capellaRS = new ResourceSetImpl();
								capellaRS.getResourceFactoryRegistry().getExtensionToFactoryMap().put("capella",
										new XMIResourceFactoryImpl());
								capellaRS.getResourceFactoryRegistry().getExtensionToFactoryMap().put("melodymodeller",
										new XMIResourceFactoryImpl());
								try {
									capellaRS.getResource(modelUri, true);
									semanticResources = capellaRS.getResources();
								} catch (Throwable ex) {
									System.err.println("[Coreqt] Could not load model: " + ex.getMessage());
								}
								break;
							}
						}
					}
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}

			// Create the semantic snapshot
			String semanticFileName = tag + "_" + dateStr + "_semantic";
			// The semantic name gets no _v counter, unlike the matrix files.
			com.dorrefen.coreqt.engine.BaselineManager
					.getInstance().createSemanticBaselineFromResources(semanticFileName, semanticResources, null);
			System.out.println("[Coreqt] Semantic baseline created: " + semanticFileName);

			// Refresh the workspace folder to show new baselines
			baselineFolder.refreshLocal(IResource.DEPTH_INFINITE,
					new NullProgressMonitor());

			String successMsg = "Successfully created " + matrixCount
					+ " matrix baseline(s) + 1 semantic model baseline in coreqt-baselines folder!";
			if (semanticResources == null) {
				successMsg += "\n\nNote: No active Capella model session found. "
						+ "The semantic baseline was created from matrix data only. "
						+ "Open the model in Capella for full model coverage.";
			}
			MessageDialog.openInformation(shell, "Baselines Created", successMsg);

			try {
				// Any Throwable from auditing is swallowed, because the baselines and the message
				// are already done.
				com.dorrefen.coreqt.audit.AuditTrailService.getInstance().log(
						com.dorrefen.coreqt.audit.AuditAction.BASELINE_CREATED, selectedProject, tag, tag,
						"Created " + matrixCount + " matrix baselines + 1 semantic baseline for milestone " + tag);
			} catch (Throwable ignored) {
			}

		} catch (Exception e) {
			e.printStackTrace();
			// An exception here stops the remaining matrices and the semantic step; files already
			// written stay on disk.
			MessageDialog.openError(shell, "Error", "Failed to create baseline: " + e.getMessage());
		}

		return null;
	}
}
