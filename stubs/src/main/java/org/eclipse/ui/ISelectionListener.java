/*
 * A stand-in for a listener to the page's selection.
 */
package org.eclipse.ui;

import org.eclipse.jface.viewers.ISelection;

public interface ISelectionListener {

    void selectionChanged(IWorkbenchPart part, ISelection selection);
}
