/*
 * A stand-in for the workspace root: the folder that holds the projects.
 */
package org.eclipse.core.resources;

public interface IWorkspaceRoot extends IContainer {

    IProject[] getProjects();

    IProject getProject(String name);

    IFile[] findFilesForLocationURI(java.net.URI location);
}
