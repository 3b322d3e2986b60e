/*
 * A stand-in for the workbench access point: the workbench the host created (see
 * org.eclipse.ui.internal.Workbench), or IllegalStateException before it exists.
 */
package org.eclipse.ui;

import org.eclipse.ui.internal.Workbench;

public final class PlatformUI {

    private PlatformUI() {
    }

    public static IWorkbench getWorkbench() {
        if (Workbench.getInstance() == null) {
            throw new IllegalStateException("Workbench has not been created yet.");
        }
        return Workbench.getInstance();
    }
}
