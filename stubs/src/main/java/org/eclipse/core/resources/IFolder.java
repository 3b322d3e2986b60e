/*
 * A stand-in for a workspace folder, a folder on disk under a project folder.
 */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFolder extends IContainer {

    IFile getFile(String name);

    void create(boolean force, boolean local, IProgressMonitor monitor) throws CoreException;
}
