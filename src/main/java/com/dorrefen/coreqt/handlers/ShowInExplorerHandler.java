/*
 * Forwards the command to the active matrix view's showSelectedInExplorer, and does nothing when
 * the active part is anything other than a MatrixView.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.views.MatrixView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowInExplorerHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part instanceof MatrixView) {
			((MatrixView) part).showSelectedInExplorer();
		}
		return null;
	}
}
