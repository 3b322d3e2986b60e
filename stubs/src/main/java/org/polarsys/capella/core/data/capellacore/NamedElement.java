/*
 * A stand-in for Capella's named model element.
 */
package org.polarsys.capella.core.data.capellacore;

public interface NamedElement extends CapellaElement {

    String getName();
}
