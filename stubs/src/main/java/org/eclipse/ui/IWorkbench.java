/*
 * A stand-in for the workbench: its window, display and shared images.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

public interface IWorkbench {

    IWorkbenchWindow getActiveWorkbenchWindow();

    Display getDisplay();

    ISharedImages getSharedImages();
}
