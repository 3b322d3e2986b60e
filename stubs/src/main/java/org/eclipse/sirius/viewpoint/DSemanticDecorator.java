/*
 * A stand-in for a Sirius diagram element that decorates a semantic element.
 */
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.ecore.EObject;

public interface DSemanticDecorator extends EObject {

    EObject getTarget();
}
