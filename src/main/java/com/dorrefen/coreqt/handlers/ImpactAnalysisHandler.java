/*
 * Runs impact analysis on a selected model element and shows the resulting tree in the Impact
 * Analysis view. The selection is resolved to an EObject, and a trace link is replaced by the
 * element its target feature points to. The license is checked next, then ImpactAnalysisEngine
 * builds the tree that the view receives.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.engine.ImpactAnalysisEngine;
import com.dorrefen.coreqt.license.LicenseFeature;
import com.dorrefen.coreqt.license.LicenseManager;
import com.dorrefen.coreqt.views.ImpactAnalysisView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ImpactAnalysisHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		EObject selectedObj = null;

		if (selection instanceof IStructuredSelection) {
			// Only the first selected element is used; anything that is neither an EObject nor
			// adaptable to one gets the information message.
			Object first = ((IStructuredSelection) selection).getFirstElement();
			if (first instanceof EObject) {
				selectedObj = (EObject) first;
			} else if (first instanceof org.eclipse.core.runtime.IAdaptable) {
				// Try to adapt IAdaptable to EObject
				selectedObj = ((org.eclipse.core.runtime.IAdaptable) first).getAdapter(EObject.class);
			}
		}

		if (selectedObj == null) {
			MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "Coreqt Impact Analysis",
					"No Capella element or requirement selected.");
			return null;
		}

		// Follow a trace link's "target" feature to the element it points to
		org.eclipse.emf.ecore.EStructuralFeature targetFeature = selectedObj.eClass()
				.getEStructuralFeature("target");
		// Any object whose class has a feature named target is treated as a link; if the target is
		// unset or not an EObject, the selection itself is analysed.
		if (targetFeature != null) {
			Object targetObj = selectedObj.eGet(targetFeature);
			if (targetObj instanceof EObject) {
				selectedObj = (EObject) targetObj;
			}
		}

		// Check license
		Shell activeShell = HandlerUtil.getActiveShell(event);
		// The license is checked after the selection is resolved, so an empty selection gets the
		// message without a license prompt.
		if (!LicenseManager.getInstance().checkFeatureWithPrompt(
				LicenseFeature.IMPACT_ANALYSIS, activeShell)) {
			return null;
		}

		// Run Analysis
		ImpactAnalysisEngine engine = new ImpactAnalysisEngine();
		ImpactAnalysisEngine.ImpactNode result = engine.analyzeImpactTree(selectedObj, 5);

		// Display Result
		try {
			// Any failure while showing the view, including having no active window or page, is
			// only printed, and the result is dropped.
			org.eclipse.ui.IWorkbenchPage page = org.eclipse.ui.PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage();
			org.eclipse.ui.IViewPart view = page
					.showView(ImpactAnalysisView.ID);
			// The result is passed only when the returned part is an ImpactAnalysisView.
			if (view instanceof ImpactAnalysisView) {
				((ImpactAnalysisView) view).updateImpact(result);
			}
		} catch (Exception e) {
			System.err.println("Could not update Impact Analysis View: " + e.getMessage());
		}

		return null;
	}
}
