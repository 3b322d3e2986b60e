/*
 * A stand-in for the host's start: creates the display and the workbench window, opens a session
 * on every .capella file of the workspace folder given as first argument, opens the window (which
 * runs the plug-in's start-up classes) and runs the event loop.
 */
package org.eclipse.ui.internal;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.swt.widgets.Display;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("coreqt.workspace", new File(args[0]).getAbsolutePath());
        }
        Display display = new Display();
        Workbench workbench = Workbench.create(display);
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            for (IResource member : project.members()) {
                if ("capella".equals(member.getFileExtension())) {
                    SessionManager.INSTANCE.openSession(URI.createPlatformResourceURI(member.getFullPath().toString(), true));
                }
            }
        }
        workbench.open();
        while (!workbench.getShell().isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
        System.exit(0);
    }
}
