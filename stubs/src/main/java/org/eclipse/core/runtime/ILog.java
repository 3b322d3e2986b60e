/*
 * A stand-in for the Eclipse runtime's ILog: a log that takes a status, with the shorthand calls
 * the project uses. Platform hands out one that prints to standard error.
 */
package org.eclipse.core.runtime;

public interface ILog {

    void log(IStatus status);

    default void info(String message) {
        log(new Status(IStatus.INFO, "org.eclipse.core.runtime", message));
    }

    default void warn(String message) {
        log(new Status(IStatus.WARNING, "org.eclipse.core.runtime", message));
    }

    default void error(String message, Throwable exception) {
        log(new Status(IStatus.ERROR, "org.eclipse.core.runtime", message, exception));
    }
}
