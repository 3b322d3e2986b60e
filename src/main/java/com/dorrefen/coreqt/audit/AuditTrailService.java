/*
 * Appends audit entries as JSON lines to a per-project file and reads them back. log fills in the
 * current user and role, a timestamp and this instance's session id, resolves the file location,
 * and appends under an exclusive file lock. readAll and readByAction parse the whole file on each
 * call. Writing and reading share resolveAuditFile, so a null project reads and writes the same
 * workspace-level file. I/O failures are printed rather than thrown.
 */
package com.dorrefen.coreqt.audit;

import com.dorrefen.coreqt.uac.UserRecord;
import com.dorrefen.coreqt.uac.UserSession;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;

/**
 * Core service for appending and reading audit trail entries.
 *
 * Storage: {@code coreqt-audit.jsonl} (JSON Lines format) in the project location,
 * the workspace root, or the temp directory.
 * Appends use file-level locking (RandomAccessFile + FileChannel).
 */
public class AuditTrailService {

    /**
     * Created eagerly, so the session id stays fixed for as long as the class stays loaded.
     */
    private static final AuditTrailService INSTANCE = new AuditTrailService();
    private static final String AUDIT_FILE_NAME = "coreqt-audit.jsonl";

    private final String sessionId;

    private AuditTrailService() {
        // Takes the first 12 characters of a random UUID string, for example 8 hex digits, a
        // hyphen and 3 more; every entry written through this instance carries it.
        this.sessionId = UUID.randomUUID().toString().substring(0, 12);
    }

    public static AuditTrailService getInstance() {
        return INSTANCE;
    }

    public String getSessionId() {
        return sessionId;
    }

    // ── Writing ───────────────────────────────────────────────

    /**
     * Append a new audit entry to the audit log.
     *
     * @param action       the audit action type
     * @param project      the Eclipse project (for the log location), may be null
     * @param elementId    element identifier (may be empty)
     * @param elementLabel element display name (may be empty)
     * @param detail       free-text detail
     */
    public void log(AuditAction action, IProject project,
                     String elementId, String elementLabel, String detail) {
        // Used when no user is logged in or the session lookup throws.
        String user = "system";
        String role = "system";
        try {
            UserRecord ur = UserSession.getCurrent().getUser();
            if (ur != null) {
                user = ur.getUsername();
                role = ur.getRole().name();
            }
        } catch (Throwable t) { /* ignore */ }

        // Null ids, labels and details become "", and the action is stored by constant name, for
        // example LINK_CREATED rather than "Link Created".
        AuditEntry entry = new AuditEntry(
            Instant.now().toString(),
            user,
            role,
            action.name(),
            elementId != null ? elementId : "",
            elementLabel != null ? elementLabel : "",
            detail != null ? detail : "",
            sessionId
        );

        File auditFile = resolveAuditFile(project);
        if (auditFile == null) return;

        // The newline is added here, not in toJsonLine; esc turns embedded newlines into \n, so
        // each entry occupies exactly one line.
        String line = entry.toJsonLine() + "\n";
        appendWithLock(auditFile, line);
    }

    /**
     * Log without a project; the entry goes to the workspace-level audit log.
     */
    public void log(AuditAction action, String elementId, String elementLabel, String detail) {
        log(action, null, elementId, elementLabel, detail);
    }

    // ── Reading ───────────────────────────────────────────────

    /**
     * Read all audit entries from the given project's audit log.
     */
    public List<AuditEntry> readAll(IProject project) {
        List<AuditEntry> result = new ArrayList<>();
        File auditFile = resolveAuditFile(project);
        if (auditFile == null || !auditFile.exists()) return result;

        try {
            List<String> lines = Files.readAllLines(auditFile.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                line = line.trim();
                // Blank lines and lines not starting with { are skipped; a half-written line is
                // still parsed, with its missing fields as "".
                if (line.isEmpty() || !line.startsWith("{")) continue;
                try {
                    result.add(AuditEntry.fromJsonLine(line));
                } catch (Exception e) {
                    // Skip malformed lines
                }
            }
        } catch (IOException e) {
            // A read error returns an empty list, which looks the same as an empty log.
            System.err.println("[Coreqt Audit] Failed to read audit trail: " + e.getMessage());
        }
        return result;
    }

    /**
     * Read all entries filtered by action type.
     */
    public List<AuditEntry> readByAction(IProject project, AuditAction action) {
        List<AuditEntry> all = readAll(project);
        List<AuditEntry> filtered = new ArrayList<>();
        for (AuditEntry e : all) {
            if (action.name().equals(e.action)) {
                filtered.add(e);
            }
        }
        return filtered;
    }

    // ── Internals ─────────────────────────────────────────────

    /**
     * Resolve the audit log file path from a project.
     * Falls back to the workspace root if project is null.
     */
    private File resolveAuditFile(IProject project) {
        try {
            // Order of preference is the project location, then the workspace root when the
            // platform is running, then java.io.tmpdir; any exception while resolving falls
            // through to tmpdir.
            if (project != null && project.getLocation() != null) {
                return new File(new File(project.getLocation().toOSString()), AUDIT_FILE_NAME);
            }
            // Fallback: try workspace root
            if (Platform.isRunning()) {
                String wsRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
                return new File(new File(wsRoot), AUDIT_FILE_NAME);
            }
        } catch (Throwable t) { /* ignore */ }
        // Last resort: temp directory
        return new File(System.getProperty("java.io.tmpdir"), AUDIT_FILE_NAME);
    }

    /**
     * Append a line to the audit file while holding a FileChannel lock.
     */
    private synchronized void appendWithLock(File file, String line) {
        try {
            // Its result is ignored because mkdirs also returns false when the directory already
            // exists.
            file.getParentFile().mkdirs();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
                 FileChannel channel = raf.getChannel()) {
                // Blocks until an exclusive lock on the whole file is held, so processes that take
                // the same lock do not interleave lines.
                try (FileLock lock = channel.lock()) {
                    // Seeks to the current end only after locking, so the length includes lines
                    // appended by others while this call waited.
                    raf.seek(raf.length());
                    raf.write(line.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            System.err.println("[Coreqt Audit] Failed to append audit entry: " + e.getMessage());
        }
    }
}
