/*
 * A stand-in for a workbench page: the views it shows and its selection service.
 */
package org.eclipse.ui;

public interface IWorkbenchPage {

    int VIEW_ACTIVATE = 1;

    IViewPart showView(String viewId) throws PartInitException;

    IViewPart showView(String viewId, String secondaryId, int mode) throws PartInitException;

    IViewPart findView(String viewId);

    IViewReference[] getViewReferences();

    void addSelectionListener(ISelectionListener listener);

    void removeSelectionListener(ISelectionListener listener);
}
