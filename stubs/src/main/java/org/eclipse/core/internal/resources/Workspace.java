/*
 * A stand-in for the workspace: the root folder comes from the system property coreqt.workspace,
 * and a refresh sends POST_CHANGE to the registered listeners.
 */
package org.eclipse.core.internal.resources;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;

public class Workspace implements IWorkspace {

    private final List<IResourceChangeListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public IWorkspaceRoot getRoot() {
        File dir = new File(System.getProperty("coreqt.workspace",
                new File(System.getProperty("java.io.tmpdir"), "coreqt-workspace").getPath()));
        dir.mkdirs();
        return new WorkspaceRoot(this, dir.getAbsoluteFile());
    }

    @Override
    public void addResourceChangeListener(IResourceChangeListener listener, int eventMask) {
        // The event mask is ignored, so every listener hears every refresh, unlike Eclipse, which
        // sends only the event types in the mask.
        listeners.add(listener);
    }

    void fireChanged() {
        IResourceChangeEvent event = new IResourceChangeEvent() {
        };
        for (IResourceChangeListener listener : listeners) {
            listener.resourceChanged(event);
        }
    }
}
