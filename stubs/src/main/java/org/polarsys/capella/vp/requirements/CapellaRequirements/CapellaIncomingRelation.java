/*
 * A stand-in for a relation from a Capella element to a requirement.
 */
package org.polarsys.capella.vp.requirements.CapellaRequirements;

import org.eclipse.emf.ecore.EObject;
import org.polarsys.kitalpha.vp.requirements.Requirements.AbstractRelation;

public interface CapellaIncomingRelation extends AbstractRelation {

    EObject getTarget();
}
