/*
 * A stand-in for a workspace project: a sub-folder of the workspace root. Each project is entered
 * in EMF's platform resource map, so platform:/resource/<project>/... URIs load and save on disk.
 */
package org.eclipse.core.internal.resources;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class Project extends Container implements IProject {

    public Project(Workspace workspace, java.io.File rootDir, IPath path) {
        super(workspace, rootDir, path);
        EcorePlugin.getPlatformResourceMap().put(getName(), URI.createFileURI(file().getAbsolutePath() + "/"));
    }

    @Override
    public IProject getProject() {
        return this;
    }

    @Override
    public IFolder getFolder(String name) {
        return new Folder(workspace, rootDir, path.append(name));
    }

    @Override
    public boolean isOpen() {
        return exists();
    }
}
