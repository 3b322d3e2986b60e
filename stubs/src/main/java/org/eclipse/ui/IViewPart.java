/*
 * A stand-in for a view: a part that lives on a view site.
 */
package org.eclipse.ui;

public interface IViewPart extends IWorkbenchPart {

    void init(IViewSite site);

    IViewSite getViewSite();
}
