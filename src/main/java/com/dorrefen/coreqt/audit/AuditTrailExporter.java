/*
 * Writes every entry returned by AuditTrailService.readAll for a project to a CSV file: a header
 * row, then one row per entry in log order. Each field passes through csvEsc. FileWriter is opened
 * without append, so an existing output file is overwritten.
 */
package com.dorrefen.coreqt.audit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Exports the audit trail to a CSV file.
 *
 * CSV format: Timestamp, User, Role, Action, Element ID, Element Label, Detail, Session ID
 *
 * Uses standard CSV escaping (fields containing commas, quotes, or newlines are wrapped in quotes).
 */
public class AuditTrailExporter {

    /**
     * Export all audit entries as CSV to the given file.
     */
    public static void exportToCsv(IProject project, File outputFile) throws IOException {
        // A missing or unreadable log gives an empty list here, so the export still writes a
        // header-only file.
        List<AuditEntry> entries = AuditTrailService.getInstance().readAll(project);

        try (FileWriter writer = new FileWriter(outputFile)) {
            // Header row
            writer.write("Timestamp,User,Role,Action,Element ID,Element Label,Detail,Session ID\n");

            // Data rows
            for (AuditEntry e : entries) {
                writer.write(csvEsc(e.timestamp) + ","
                        + csvEsc(e.user) + ","
                        + csvEsc(e.role) + ","
                        + csvEsc(e.action) + ","
                        + csvEsc(e.elementId) + ","
                        + csvEsc(e.elementLabel) + ","
                        + csvEsc(e.detail) + ","
                        + csvEsc(e.sessionId) + "\n");
            }
        }
    }

    /**
     * CSV-escape a field value: wrap in quotes if it contains commas, quotes, or newlines.
     * A null value becomes an empty quoted field.
     */
    public static String csvEsc(String val) {
        if (val == null) return "\"\"";
        // Example: a,"b becomes "a,""b", wrapped in quotes with the inner quote doubled; values
        // without these characters are written unchanged.
        if (val.contains(",") || val.contains("\"") || val.contains("\n")) {
            return "\"" + val.replace("\"", "\"\"") + "\"";
        }
        return val;
    }
}
