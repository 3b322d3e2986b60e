/*
 * Opens the baseline dialog on the event's active shell without reading any selection. The dialog
 * gets the matrix of the open matrix view, so Freeze Baseline snapshots it; with no matrix view
 * open it gets none. All further work is left to the dialog, and the command result is always
 * null.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.views.BaselineDialog;
import com.dorrefen.coreqt.views.MatrixView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class BaselineHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(MatrixView.ID);
        BaselineDialog dialog = view instanceof MatrixView
                ? new BaselineDialog(shell, ((MatrixView) view).getCurrentMatrix())
                : new BaselineDialog(shell);
        dialog.open();
        return null;
    }
}
