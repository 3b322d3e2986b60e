/*
 * A stand-in base of the workspace containers: members() lists the folder on disk, sorted by name.
 */
package org.eclipse.core.internal.resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public abstract class Container extends Resource implements IContainer {

    protected Container(Workspace workspace, File rootDir, IPath path) {
        super(workspace, rootDir, path);
    }

    @Override
    public IResource[] members() {
        File[] files = file().listFiles();
        List<IResource> members = new ArrayList<>();
        // A missing folder gives an empty array here, unlike Eclipse, where members() throws
        // CoreException for a resource that does not exist.
        if (files != null) {
            Arrays.sort(files);
            for (File child : files) {
                members.add(child(child));
            }
        }
        return members.toArray(new IResource[0]);
    }

    @Override
    public IFile getFile(IPath relative) {
        return new org.eclipse.core.internal.resources.File(workspace, rootDir, path.append(relative));
    }

    public IFile getFile(String name) {
        return getFile(new org.eclipse.core.runtime.Path(name));
    }
}
