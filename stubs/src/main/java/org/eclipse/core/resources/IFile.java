/*
 * A stand-in for a workspace file, a file on disk under a project folder.
 */
package org.eclipse.core.resources;

public interface IFile extends IResource {
}
