/*
 * A stand-in for the Requirements viewpoint's requirement: its ReqIF attributes and the relations
 * it owns.
 */
package org.polarsys.kitalpha.vp.requirements.Requirements;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Requirement extends EObject {

    String getReqIFIdentifier();

    String getReqIFForeignID();

    String getReqIFName();

    String getReqIFLongName();

    String getReqIFText();

    EList<AbstractRelation> getOwnedRelations();
}
