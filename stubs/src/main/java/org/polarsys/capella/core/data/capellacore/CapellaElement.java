/*
 * A stand-in for Capella's model element.
 */
package org.polarsys.capella.core.data.capellacore;

import org.polarsys.capella.common.data.modellingcore.TraceableElement;

public interface CapellaElement extends TraceableElement {
}
