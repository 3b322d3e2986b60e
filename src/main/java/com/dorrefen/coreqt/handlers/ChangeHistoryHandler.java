/*
 * Opens a revision diff dialog for the first selected element, which is identified by its EMF URI
 * string. The dialog also gets a display label, taken from a requirement's ReqIF text or a named
 * element's name, with fallbacks. If no EObject can be resolved, an information message is shown
 * instead.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.views.RevisionDiffDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.polarsys.capella.core.data.capellacore.NamedElement;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

public class ChangeHistoryHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		ISelection selection = HandlerUtil.getCurrentSelection(event);
		String elementId = null;
		String elementLabel = "Element";

		if (selection instanceof IStructuredSelection) {
			// Only the first selected item is used, and there is no adapter manager fallback.
			Object first = ((IStructuredSelection) selection).getFirstElement();
			EObject eObj = null;
			if (first instanceof EObject) {
				eObj = (EObject) first;
			} else if (first instanceof IAdaptable) {
				eObj = ((IAdaptable) first).getAdapter(EObject.class);
			}

			if (eObj != null) {
				try {
					elementId = EcoreUtil.getURI(eObj).toString();
				} catch (Exception e) {
					// If building the URI fails, the hash code string is used as the id instead,
					// so the id no longer reflects the element's location in the model.
					elementId = String.valueOf(eObj.hashCode());
				}
				if (eObj instanceof Requirement) {
					Requirement req = (Requirement) eObj;
					// Null ReqIF text falls back to the id. A NamedElement's name is used as it
					// is, even when null, and any other type keeps "Element".
					elementLabel = req.getReqIFText() != null ? req.getReqIFText() : elementId;
				} else if (eObj instanceof NamedElement) {
					elementLabel = ((NamedElement) eObj).getName();
				}
			}
		}

		// elementId is null only when no EObject could be resolved from the selection.
		if (elementId == null) {
			MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "Coreqt Change History",
					"No element selected.");
			return null;
		}

		RevisionDiffDialog dialog = new RevisionDiffDialog(HandlerUtil.getActiveShell(event), elementId, elementLabel);
		dialog.open();
		return null;
	}
}
