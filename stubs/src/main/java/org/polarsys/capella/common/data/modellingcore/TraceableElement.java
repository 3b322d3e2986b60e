/*
 * A stand-in for Capella's traceable element: the traces that leave and reach it.
 */
package org.polarsys.capella.common.data.modellingcore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface TraceableElement extends EObject {

    EList<AbstractTrace> getOutgoingTraces();

    EList<AbstractTrace> getIncomingTraces();
}
