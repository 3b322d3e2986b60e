/*
 * A stand-in for a GMF notation view: the diagram element that shows a semantic element.
 */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EObject;

public interface View extends EObject {

    EObject getElement();
}
