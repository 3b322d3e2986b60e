/*
 * A stand-in for the Eclipse runtime's Platform outside OSGi: the platform does not run, logs go
 * to standard error, and adapters come from equinox.common's adapter manager.
 */
package org.eclipse.core.runtime;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.resources.ResourcesPlugin;
import org.osgi.framework.Bundle;

public final class Platform {

    private static final ILog LOG = status -> {
        System.err.println("[" + status.getPlugin() + "] " + status.getMessage());
        if (status.getException() != null) {
            status.getException().printStackTrace();
        }
    };

    private Platform() {
    }

    public static boolean isRunning() {
        return false;
    }

    public static ILog getLog(Class<?> clazz) {
        return LOG;
    }

    public static ILog getLog(Bundle bundle) {
        return LOG;
    }

    public static IAdapterManager getAdapterManager() {
        return AdapterManager.getDefault();
    }

    public static IPath getStateLocation(Bundle bundle) {
        return ResourcesPlugin.getWorkspace().getRoot().getLocation()
                .append(".metadata/.plugins").append(bundle.getSymbolicName());
    }
}
