/*
 * Opens the license dialog on the event's active shell without reading any selection. All further
 * work is left to the dialog, and the command result is always null.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.license.LicenseDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class LicenseHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        LicenseDialog dialog = new LicenseDialog(shell);
        dialog.open();
        return null;
    }
}
