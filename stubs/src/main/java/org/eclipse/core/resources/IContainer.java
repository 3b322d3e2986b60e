/*
 * A stand-in for a workspace container: a resource that holds other resources on disk.
 */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public interface IContainer extends IResource {

    IResource[] members() throws CoreException;

    IFile getFile(IPath path);
}
