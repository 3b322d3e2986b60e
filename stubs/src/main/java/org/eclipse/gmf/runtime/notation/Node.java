/*
 * A stand-in for a GMF notation node: a view placed by its layout constraint.
 */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EObject;

public interface Node extends View {

    EObject getLayoutConstraint();
}
