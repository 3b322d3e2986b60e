/*
 * A stand-in for a relation from a requirement to a Capella element.
 */
package org.polarsys.capella.vp.requirements.CapellaRequirements;

import org.eclipse.emf.ecore.EObject;
import org.polarsys.kitalpha.vp.requirements.Requirements.AbstractRelation;

public interface CapellaOutgoingRelation extends AbstractRelation {

    EObject getTarget();
}
