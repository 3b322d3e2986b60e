/*
 * A stand-in for a workbench window: its shell and its page.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {

    Shell getShell();

    IWorkbenchPage getActivePage();
}
