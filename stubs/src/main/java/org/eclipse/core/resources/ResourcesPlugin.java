/*
 * A stand-in for the resources plug-in: one workspace whose root is the folder named by the system
 * property coreqt.workspace (default: coreqt-workspace under java.io.tmpdir).
 */
package org.eclipse.core.resources;

import org.eclipse.core.internal.resources.Workspace;

public final class ResourcesPlugin {

    private static final Workspace WORKSPACE = new Workspace();

    private ResourcesPlugin() {
    }

    public static IWorkspace getWorkspace() {
        return WORKSPACE;
    }
}
