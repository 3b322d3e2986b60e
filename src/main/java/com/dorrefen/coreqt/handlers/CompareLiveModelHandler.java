/*
 * Compares one selected baseline file with the current model of the same project and lists the
 * element-level differences in a table dialog. The model's resources are taken from the first open
 * Sirius session that has a platform resource in that project. If there is none, the first
 * .capella or .melodymodeller file at the project's top level is loaded into a new ResourceSet.
 * The part of the file name before the first underscore selects a stored semantic baseline. The
 * live resources are then saved as a temporary semantic baseline, compared with the stored one,
 * and the temporary JSON file is deleted before the results are shown. The temporary baseline must
 * be created under its name before compareBaselines can refer to it.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.engine.BaselineManager;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler that compares a live Capella model against an existing traceability baseline.
 * Uses an open Sirius session for the project if there is one, otherwise loads the model file.
 */
public class CompareLiveModelHandler extends AbstractHandler {

	/**
	 * Acts only when exactly one selected element resolves to a workspace file; always returns
	 * null.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		if (selection instanceof IStructuredSelection ss && ss.size() == 1) {
			Object element = ss.getFirstElement();
			IFile baselineFile = null;
			
			if (element instanceof IFile) {
				baselineFile = (IFile) element;
			} else if (element instanceof IAdaptable) {
				IResource res = ((IAdaptable) element).getAdapter(IResource.class);
				if (res instanceof IFile) {
					baselineFile = (IFile) res;
				}
			}

			if (baselineFile != null) {
				// The baseline file's project is the only scope searched for the live model.
				IProject project = baselineFile.getProject();
				
				try {
					// Let's find the live model.
					// 1. Check open sessions for a model belonging to this project
					Collection<Resource> semanticResources = null;
					
					// In a platform resource URI such as platform:/resource/P/m.capella, segment 0
					// is "resource" and segment 1 is the project name "P". The first open session
					// with such a resource in this project supplies all of its semantic resources,
					// including any from other projects.
					for (Session s : SessionManager.INSTANCE.getSessions()) {
						if (s.isOpen()) {
							for (Resource res : s.getSemanticResources()) {
								if (res.getURI().isPlatformResource() && 
										res.getURI().segment(1).equals(project.getName())) {
									semanticResources = s.getSemanticResources();
									break;
								}
							}
						}
						// Exits the outer loop once the inner loop has found a session.
						if (semanticResources != null)
							break;
					}

					// 2. If no session, load the first model file found in the project
					if (semanticResources == null) {
						// members() lists only direct children, so model files in subfolders are
						// never found, and the first matching file in member order is the one
						// used.
						for (IResource member : project.members()) {
							if (member instanceof IFile) {
								String ext = member.getFileExtension();
								if ("capella".equals(ext) || "melodymodeller".equals(ext)) {
									// Load the live model into a fresh ResourceSet
									URI modelUri = URI.createPlatformResourceURI(
											member.getFullPath().toString(), true);
									// A new ResourceSet keeps this load separate from any session
									// and reads the model from its file.
									ResourceSet standaloneRS = new ResourceSetImpl();
									
									standaloneRS.getResourceFactoryRegistry().getExtensionToFactoryMap().put(
											"capella", new XMIResourceFactoryImpl());
									standaloneRS.getResourceFactoryRegistry().getExtensionToFactoryMap().put(
											"melodymodeller", new XMIResourceFactoryImpl());

									try {
										standaloneRS.getResource(modelUri, true);
										// Holds the ResourceSet's own resource list, which
										// includes the model and anything loaded along with it.
										semanticResources = standaloneRS.getResources();
										break;
									} catch (Throwable t) {
										System.err.println("[Coreqt] Fallback load failed: " + t.getMessage());
										break;
									}
								}
							}
						}
					}
					
					// Covers both cases: no matching session, and no model file or a failed load.
					if (semanticResources == null || semanticResources.isEmpty()) {
						MessageDialog.openError(shell, "No Live Model",
								"Could not find a live Capella model in the project.");
						return null;
					}

					// Compare the selected baseline against the live model
					String selectedName = baselineFile.getName();
					// "M3_trace.baseline" gives "M3"; with no underscore, or with one at index 0,
					// the whole file name including its extension is used as the tag.
					int idx = selectedName.indexOf('_');
					String milestoneTag = idx > 0 ? selectedName.substring(0, idx) : selectedName;
					
					// Find corresponding semantic baseline
					List<String> jsonBaselines = BaselineManager.getInstance().listBaselines();
					String semanticBaselineName = null;
					// The first name that starts with the tag and an underscore wins here.
					for (String bl : jsonBaselines) {
						if (bl.startsWith(milestoneTag + "_") && bl.contains("semantic")) {
							semanticBaselineName = bl;
							break;
						}
					}

					if (semanticBaselineName == null) {
						MessageDialog.openError(shell, "No Semantic Baseline",
								"Could not find a corresponding semantic baseline for " + milestoneTag +
								". Did you create it with the new Baseline Engine?");
						return null;
					}

					// Create a temporary baseline from the live model
					String tempLiveBaseline = "LIVE_TEMP_" + System.currentTimeMillis();
					BaselineManager.getInstance().createSemanticBaselineFromResources(
							tempLiveBaseline, semanticResources, null);

					// Compare the stored semantic baseline with the temporary live baseline
					List<BaselineManager.BaselineDelta> deltas = BaselineManager.getInstance()
							.compareBaselines(semanticBaselineName, tempLiveBaseline);

					// Clean up temp baseline file
					java.io.File tempFile = new java.io.File(
							BaselineManager.getInstance().getBaselinesDir(), 
							tempLiveBaseline + ".json");
					if (tempFile.exists()) {
						tempFile.setWritable(true);
						tempFile.delete();
					}

					// Show the results
					String title = String.format("Comparing %s vs Live Model", milestoneTag);
					LiveModelCompareDialog dialog = new LiveModelCompareDialog(
							shell, deltas, title);
					// The APPLICATION_MODAL style makes open() block until the dialog is closed.
					dialog.open();

				} catch (Exception e) {
					e.printStackTrace();
					MessageDialog.openError(shell, "Error", "Failed to compare with live model: " + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Modal, resizable dialog that shows the list of deltas as a colored table, with a one-line
	 * count of the statuses beneath it.
	 */
	private static class LiveModelCompareDialog extends TitleAreaDialog {
		private List<BaselineManager.BaselineDelta> deltas;
		private String titleStr;

		public LiveModelCompareDialog(Shell parentShell, List<BaselineManager.BaselineDelta> deltas, String titleStr) {
			super(parentShell);
			// Replaces the default shell style so the dialog can be maximized and resized as well
			// as closed.
			setShellStyle(
					org.eclipse.swt.SWT.CLOSE | org.eclipse.swt.SWT.TITLE | org.eclipse.swt.SWT.MAX | org.eclipse.swt.SWT.RESIZE
							| org.eclipse.swt.SWT.APPLICATION_MODAL);
			this.deltas = deltas;
			this.titleStr = titleStr;
		}

		@Override
		public void create() {
			// The title and message areas exist only once super.create() has built the contents,
			// so they are set afterwards.
			super.create();
			setTitle("Live Model Impact Analysis");
			setMessage(titleStr);
		}

		/**
		 * Builds a four-column table with one row per delta. Rows are colored by status and the
		 * four known statuses are counted for the summary label below the table.
		 */
		@Override
		protected org.eclipse.swt.widgets.Control createDialogArea(org.eclipse.swt.widgets.Composite parent) {
			org.eclipse.swt.widgets.Composite area = (org.eclipse.swt.widgets.Composite) super.createDialogArea(parent);
			org.eclipse.swt.widgets.Composite container = new org.eclipse.swt.widgets.Composite(area, org.eclipse.swt.SWT.NONE);
			container.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_BOTH));
			container.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));

			org.eclipse.swt.widgets.Table resultTable = new org.eclipse.swt.widgets.Table(container, org.eclipse.swt.SWT.BORDER | org.eclipse.swt.SWT.V_SCROLL | org.eclipse.swt.SWT.FULL_SELECTION);
			org.eclipse.swt.layout.GridData gd = new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_BOTH);
			// These hints set the starting size of the table, which then fills the dialog as it is
			// resized.
			gd.heightHint = 400;
			gd.widthHint = 800;
			resultTable.setLayoutData(gd);
			resultTable.setHeaderVisible(true);
			resultTable.setLinesVisible(true);

			String[] headers = { "Status", "Type", "Element", "Details" };
			int[] widths = { 100, 150, 250, 300 };
			for (int i = 0; i < headers.length; i++) {
				org.eclipse.swt.widgets.TableColumn col = new org.eclipse.swt.widgets.TableColumn(resultTable, org.eclipse.swt.SWT.LEFT);
				col.setText(headers[i]);
				col.setWidth(widths[i]);
			}

			int added = 0, removed = 0, modified = 0, linkChanged = 0;

			org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getCurrent();
			org.eclipse.swt.graphics.Color green = new org.eclipse.swt.graphics.Color(display, 220, 255, 220);
			org.eclipse.swt.graphics.Color red = new org.eclipse.swt.graphics.Color(display, 255, 220, 220);
			org.eclipse.swt.graphics.Color yellow = new org.eclipse.swt.graphics.Color(display, 255, 255, 200);
			org.eclipse.swt.graphics.Color blue = new org.eclipse.swt.graphics.Color(display, 220, 230, 255);

			for (BaselineManager.BaselineDelta d : deltas) {
				org.eclipse.swt.widgets.TableItem item = new org.eclipse.swt.widgets.TableItem(resultTable,
						org.eclipse.swt.SWT.NONE);
				// Only elementType is guarded against null; status, elementLabel and details are
				// passed as they are, so they are expected to be non-null.
				item.setText(0, d.status);
				item.setText(1, d.elementType != null ? d.elementType : "");
				item.setText(2, d.elementLabel);
				item.setText(3, d.details);

				// A status other than the four cases is still shown as a row but gets no color and
				// is not counted in the summary.
				switch (d.status) {
					case "ADDED":
						item.setBackground(green);
						added++;
						break;
					case "REMOVED":
						item.setBackground(red);
						removed++;
						break;
					case "MODIFIED":
						item.setBackground(yellow);
						modified++;
						break;
					case "LINK_CHANGED":
						item.setBackground(blue);
						linkChanged++;
						break;
				}
			}

			org.eclipse.swt.widgets.Label summaryLabel = new org.eclipse.swt.widgets.Label(container, org.eclipse.swt.SWT.NONE);
			summaryLabel.setText(String.format("Summary: %d added, %d removed, %d modified, %d link changes.", added, removed, modified, linkChanged));

			return area;
		}

		@Override
		protected boolean isResizable() {
			// Lets the user resize the dialog, which the FILL_BOTH layout of the table follows.
			return true;
		}
	}
}
