/*
 * A stand-in for a view's site: a part site with action bars.
 */
package org.eclipse.ui;

public interface IViewSite extends IWorkbenchPartSite {

    IActionBars getActionBars();
}
