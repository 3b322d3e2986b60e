/*
 * A stand-in for a relation between requirements.
 */
package org.polarsys.kitalpha.vp.requirements.Requirements;

import org.eclipse.emf.ecore.EObject;

public interface InternalRelation extends AbstractRelation {

    EObject getTarget();
}
