/*
 * A stand-in for a GEF edit part: the controller of one diagram model element.
 */
package org.eclipse.gef;

public interface EditPart {

    Object getModel();
}
