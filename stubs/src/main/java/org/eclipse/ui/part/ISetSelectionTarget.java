/*
 * A stand-in for a part that can select and reveal given elements.
 */
package org.eclipse.ui.part;

import org.eclipse.jface.viewers.ISelection;

public interface ISetSelectionTarget {

    void selectReveal(ISelection selection);
}
