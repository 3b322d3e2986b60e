/*
 * A stand-in for a view's action bars: the tool bar shown above the view.
 */
package org.eclipse.ui;

import org.eclipse.jface.action.IToolBarManager;

public interface IActionBars {

    IToolBarManager getToolBarManager();
}
