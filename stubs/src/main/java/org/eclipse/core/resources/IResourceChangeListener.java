/*
 * A stand-in for a listener to workspace changes.
 */
package org.eclipse.core.resources;

public interface IResourceChangeListener {

    void resourceChanged(IResourceChangeEvent event);
}
