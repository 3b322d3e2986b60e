/*
 * Records attribute changes as one JSON object per line in a history file and reads them back
 * filtered by element id. A lazily created singleton picks the file when it is constructed: the
 * workspace root when the platform is running, and the temp directory otherwise. Each logChange
 * appends a line stamped with the current session user, or "system", and mirrors the change to
 * AuditTrailService. getHistory scans the whole file, and getHistoryBetween narrows that result by
 * time. The file is opened again on every read or write.
 */
package com.dorrefen.coreqt.uac;

import com.dorrefen.coreqt.audit.AuditAction;
import com.dorrefen.coreqt.audit.AuditEntry;
import com.dorrefen.coreqt.audit.AuditTrailService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ChangeHistoryService {

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static ChangeHistoryService instance;
    /**
     * Chosen once in the constructor; setHistoryFileForTest can redirect it.
     */
    private File historyFile;

    /**
     * Plain holder filled by parseLine; every value is kept as a string, the role included.
     */
    public static class ChangeEntry {
        public String timestamp;
        public String username;
        public String role;
        public String elementId;
        public String elementType;
        public String attributeName;
        public String oldValue;
        public String newValue;
    }

    private ChangeHistoryService() {
        try {
            // Outside a running platform the workspace cannot be used, so the same file name is
            // placed in the temp directory.
            if (Platform.isRunning()) {
                String workspacePath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
                this.historyFile = new File(workspacePath, "coreqt-history.json");
            } else {
                this.historyFile = new File(System.getProperty("java.io.tmpdir"), "coreqt-history.json");
            }
        } catch (NoClassDefFoundError | IllegalStateException e) {
            // Missing platform classes or a workspace that is not ready also fall back to the temp
            // directory.
            this.historyFile = new File(System.getProperty("java.io.tmpdir"), "coreqt-history.json");
        }
    }

    /** Allows unit tests to inject a temporary file */
    public void setHistoryFileForTest(File file) {
        this.historyFile = file;
    }

    public static synchronized ChangeHistoryService getInstance() {
        if (instance == null) {
            instance = new ChangeHistoryService();
        }
        return instance;
    }

    public void logChange(String elementId, String elementType, String attributeName, String oldValue, String newValue) {
        // No project is passed, so the audit trail receives a null project.
        logChange(null, elementId, elementType, attributeName, oldValue, newValue);
    }

    public void logChange(IProject project, String elementId, String elementType, String attributeName, String oldValue, String newValue) {
        String timestamp = Instant.now().toString();
        // These defaults stay when there is no session, no user, or when looking up the session
        // throws.
        String username = "system";
        String role = "system";

        try {
            UserSession session = UserSession.getCurrent();
            if (session != null) {
                UserRecord user = session.getUser();
                if (user != null) {
                    username = user.getUsername();
                    role = user.getRole().name();
                }
            }
        } catch (NoClassDefFoundError | Exception ignored) {
            // Fallback for tests outside Eclipse
        }

        // Every value is escaped and a null becomes an empty string. The trailing newline,
        // together with escaping newlines inside values, keeps each record on exactly one line,
        // which getHistory needs because it reads line by line.
        StringBuilder sb = new StringBuilder();
        sb.append("{")
          .append("\"timestamp\":\"").append(escapeJson(timestamp)).append("\",")
          .append("\"username\":\"").append(escapeJson(username)).append("\",")
          .append("\"role\":\"").append(escapeJson(role)).append("\",")
          .append("\"elementId\":\"").append(escapeJson(elementId)).append("\",")
          .append("\"elementType\":\"").append(escapeJson(elementType)).append("\",")
          .append("\"attributeName\":\"").append(escapeJson(attributeName)).append("\",")
          .append("\"oldValue\":\"").append(escapeJson(oldValue)).append("\",")
          .append("\"newValue\":\"").append(escapeJson(newValue)).append("\"")
          .append("}\n");

        // FileWriter with append set to true adds to the end of the file. An IOException is only
        // logged, and the audit call below still runs.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(this.historyFile, true))) {
            writer.write(sb.toString());
        } catch (IOException e) {
            logError("Failed to write change history", e);
        }

        // Also log to the centralized Audit Trail
        try {
            // The audit message is built from the raw, unescaped values, and any Throwable from
            // the audit service is swallowed.
            AuditTrailService.getInstance().log(
                AuditAction.ATTRIBUTE_CHANGED,
                project,
                elementId,
                elementType,
                "Attribute '" + attributeName + "' changed from '" + oldValue + "' to '" + newValue + "'"
            );
        } catch (Throwable ignored) {}
    }

    public List<ChangeEntry> getHistory(String elementId) {
        List<ChangeEntry> result = new ArrayList<>();
        // A file that does not exist yet means no history, so an empty list is returned.
        if (!this.historyFile.exists()) {
            return result;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(this.historyFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A cheap substring check on the escaped id comes first; only matching lines are
                // parsed, and the exact comparison after parsing confirms the id. Lines that fail
                // to parse come back as null and are skipped.
                if (line.contains("\"elementId\":\"" + escapeJson(elementId) + "\"")) {
                    ChangeEntry entry = parseLine(line);
                    if (entry != null && elementId.equals(entry.elementId)) {
                        result.add(entry);
                    }
                }
            }
        } catch (IOException e) {
            logError("Failed to read change history", e);
        }
        return result;
    }

    /**
     * Retrieve all changes to a specific element between two timestamps.
     * Timestamps should be ISO-8601 strings (from Instant.now().toString()).
     */
    public List<ChangeEntry> getHistoryBetween(String elementId, String timestampA, String timestampB) {
        // Both bounds are inclusive, so an entry stamped exactly at timestampA or timestampB is
        // kept. A bound or stored timestamp that Instant.parse cannot read throws
        // DateTimeParseException to the caller.
        List<ChangeEntry> all = getHistory(elementId);
        List<ChangeEntry> result = new ArrayList<>();
        for (ChangeEntry entry : all) {
            Instant at = Instant.parse(entry.timestamp);
            if (at.compareTo(Instant.parse(timestampA)) >= 0 && at.compareTo(Instant.parse(timestampB)) <= 0) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Any exception during extraction turns into null, so one damaged line is skipped instead of
     * ending the whole scan.
     */
    private ChangeEntry parseLine(String line) {
        try {
            ChangeEntry entry = new ChangeEntry();
            entry.timestamp = extractJsonValue(line, "timestamp");
            entry.username = extractJsonValue(line, "username");
            entry.role = extractJsonValue(line, "role");
            entry.elementId = extractJsonValue(line, "elementId");
            entry.elementType = extractJsonValue(line, "elementType");
            entry.attributeName = extractJsonValue(line, "attributeName");
            entry.oldValue = extractJsonValue(line, "oldValue");
            entry.newValue = extractJsonValue(line, "newValue");
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    private String extractJsonValue(String json, String key) {
        // The records share the audit entries' layout and escapes
        return AuditEntry.extractVal(json, key);
    }

    private String escapeJson(String text) {
        if (text == null) return "";
        // Backslashes are replaced first so the backslashes added for quotes and newlines are not
        // doubled again; for example a"b is written as a\"b.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }

    private void logError(String message, Throwable e) {
        // When the platform is running the error goes to this bundle's log, and to nothing if no
        // bundle is found; otherwise it goes to stderr.
        try {
            if (Platform.isRunning()) {
                Bundle bundle = FrameworkUtil.getBundle(this.getClass());
                if (bundle != null) {
                    ILog log = Platform.getLog(bundle);
                    log.log(new Status(
                        IStatus.ERROR,
                        bundle.getSymbolicName(),
                        message,
                        e
                    ));
                }
            } else {
                System.err.println(message);
                e.printStackTrace();
            }
        } catch (NoClassDefFoundError | IllegalStateException ex) {
            // Fallback for tests outside OSGi
            System.err.println(message);
            e.printStackTrace();
        }
    }
}
