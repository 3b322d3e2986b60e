/*
 * A stand-in for a workspace project: a sub-folder of the workspace root, open while it exists.
 */
package org.eclipse.core.resources;

public interface IProject extends IContainer {

    IFile getFile(String name);

    IFolder getFolder(String name);

    boolean isOpen();
}
