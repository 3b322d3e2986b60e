/*
 * A stand-in for the workspace root: its folder's sub-folders (other than hidden ones) are the
 * projects.
 */
package org.eclipse.core.internal.resources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.Path;

public class WorkspaceRoot extends Container implements IWorkspaceRoot {

    public WorkspaceRoot(Workspace workspace, java.io.File rootDir) {
        super(workspace, rootDir, Path.ROOT);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public IProject[] getProjects() {
        List<IProject> projects = new ArrayList<>();
        for (IResource member : super.members()) {
            // Any non-hidden sub-folder on disk counts as a project here, while Eclipse lists only
            // the projects created or imported into its workspace.
            if (member instanceof Folder && !member.getName().startsWith(".")) {
                projects.add(getProject(member.getName()));
            }
        }
        return projects.toArray(new IProject[0]);
    }

    @Override
    public IResource[] members() {
        return getProjects();
    }

    @Override
    public IProject getProject(String name) {
        return new Project(workspace, rootDir, path.append(name));
    }

    @Override
    public IFile[] findFilesForLocationURI(java.net.URI location) {
        String file = new java.io.File(location).getAbsolutePath();
        String root = rootDir.getAbsolutePath() + java.io.File.separator;
        if (!file.startsWith(root)) {
            return new IFile[0];
        }
        return new IFile[] { getFile(new Path(file.substring(root.length()))) };
    }
}
