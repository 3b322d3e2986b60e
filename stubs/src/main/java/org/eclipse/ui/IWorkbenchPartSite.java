/*
 * A stand-in for a part's site: its page, shell, selection provider and context menus.
 */
package org.eclipse.ui;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchPartSite {

    IWorkbenchPage getPage();

    Shell getShell();

    ISelectionProvider getSelectionProvider();

    void setSelectionProvider(ISelectionProvider provider);

    void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider);
}
