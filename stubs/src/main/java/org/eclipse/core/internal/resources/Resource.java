/*
 * A stand-in base of the workspace resources: a workspace path mapped onto the disk under the
 * workspace root folder. Resources with the same kind and path are equal.
 */
package org.eclipse.core.internal.resources;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public abstract class Resource implements IResource {

    protected final Workspace workspace;
    protected final File rootDir;
    protected final IPath path;

    protected Resource(Workspace workspace, File rootDir, IPath path) {
        this.workspace = workspace;
        this.rootDir = rootDir;
        this.path = path.makeAbsolute();
    }

    protected File file() {
        return new File(rootDir, path.toString());
    }

    protected Resource child(File child) {
        IPath childPath = path.append(child.getName());
        return child.isDirectory() ? new Folder(workspace, rootDir, childPath) : new org.eclipse.core.internal.resources.File(workspace, rootDir, childPath);
    }

    @Override
    public String getName() {
        return path.lastSegment();
    }

    @Override
    public IPath getFullPath() {
        return path;
    }

    @Override
    public IPath getLocation() {
        return new Path(file().getAbsolutePath());
    }

    @Override
    public IProject getProject() {
        return path.segmentCount() == 0 ? null : new Project(workspace, rootDir, path.uptoSegment(1));
    }

    @Override
    public String getFileExtension() {
        return path.getFileExtension();
    }

    @Override
    public boolean exists() {
        // Checks the disk directly, unlike Eclipse, which answers from its workspace tree.
        return file().exists();
    }

    @Override
    public void refreshLocal(int depth, IProgressMonitor monitor) {
        // Depth is ignored and listeners hear a change on every call, unlike Eclipse, which
        // refreshes to the depth and reports real changes only.
        workspace.fireChanged();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(this)) {
            return adapter.cast(this);
        }
        if (adapter == IProject.class) {
            return adapter.cast(getProject());
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((Resource) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
