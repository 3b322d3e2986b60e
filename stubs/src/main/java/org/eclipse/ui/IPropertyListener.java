/*
 * A stand-in for a listener to a part's properties, such as its name.
 */
package org.eclipse.ui;

public interface IPropertyListener {

    void propertyChanged(Object source, int propId);
}
