/*
 * A stand-in for the Requirements viewpoint's relation, owned by a requirement.
 */
package org.polarsys.kitalpha.vp.requirements.Requirements;

import org.eclipse.emf.ecore.EObject;

public interface AbstractRelation extends EObject {
}
