/*
 * A stand-in for the workspace resource API: a file, folder, project or the root, mapped onto a
 * folder on disk (see ResourcesPlugin).
 */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IResource extends IAdaptable {

    int DEPTH_ONE = 1;
    int DEPTH_INFINITE = 2;

    String getName();

    IPath getFullPath();

    IPath getLocation();

    IProject getProject();

    String getFileExtension();

    boolean exists();

    void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException;
}
