/*
 * A stand-in for a workspace change event; the workspace sends POST_CHANGE after a refresh.
 */
package org.eclipse.core.resources;

public interface IResourceChangeEvent {

    int POST_CHANGE = 1;
}
