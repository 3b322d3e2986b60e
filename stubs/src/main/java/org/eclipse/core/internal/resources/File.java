/*
 * A stand-in for a workspace file: a file on disk.
 */
package org.eclipse.core.internal.resources;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class File extends Resource implements IFile {

    public File(Workspace workspace, java.io.File rootDir, IPath path) {
        super(workspace, rootDir, path);
    }
}
