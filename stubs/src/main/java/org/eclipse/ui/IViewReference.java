/*
 * A stand-in for a reference to an open view.
 */
package org.eclipse.ui;

public interface IViewReference {

    String getId();

    IViewPart getView(boolean restore);
}
