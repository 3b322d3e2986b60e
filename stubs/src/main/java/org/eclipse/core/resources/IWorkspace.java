/*
 * A stand-in for the workspace: its root and its resource change listeners.
 */
package org.eclipse.core.resources;

public interface IWorkspace {

    IWorkspaceRoot getRoot();

    void addResourceChangeListener(IResourceChangeListener listener, int eventMask);
}
