/*
 * A stand-in for a workspace folder: a folder on disk, created by create().
 */
package org.eclipse.core.internal.resources;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class Folder extends Container implements IFolder {

    public Folder(Workspace workspace, java.io.File rootDir, IPath path) {
        super(workspace, rootDir, path);
    }

    @Override
    public void create(boolean force, boolean local, IProgressMonitor monitor) {
        file().mkdirs();
    }
}
