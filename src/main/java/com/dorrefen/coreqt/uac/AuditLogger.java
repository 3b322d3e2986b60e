/*
 * Appends one pipe-separated line per access decision to an audit log file in the workspace root,
 * for example "<instant> | alice | READER | <action> | DENIED". The workspace path is looked up on
 * every call.
 */
package com.dorrefen.coreqt.uac;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;

public class AuditLogger {
    private static final String LOG_FILE = "coreqt-audit.log";

    public static void log(String username, Role role, String action, boolean allowed) {
        try {
            // The path is resolved per call; a failure only drops the log line.
            String workspacePath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
            Path logPath = Paths.get(workspacePath, LOG_FILE);

            String logLine = String.format("%s | %s | %s | %s | %s%n",
                    Instant.now().toString(),
                    username,
                    role.name(),
                    action,
                    allowed ? "ALLOWED" : "DENIED");

            // CREATE together with APPEND creates the file on the first write and adds to its end
            // afterwards.
            Files.writeString(logPath, logLine, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        } catch (IOException | IllegalStateException e) {
            // IllegalStateException covers a workspace that cannot be reached. Failures go only to
            // the platform log, and the caller is not told.
            Platform.getLog(AuditLogger.class).error("Failed to append audit log line to " + LOG_FILE, e);
        }
    }
}
