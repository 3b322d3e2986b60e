/*
 * A stand-in for GMF notation bounds: a node's position and size.
 */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EObject;

public interface Bounds extends EObject {

    int getX();

    void setX(int value);

    int getY();

    void setY(int value);

    int getWidth();

    int getHeight();
}
