/*
 * Holds one audit record as eight public string fields, converted to and from a flat JSON object
 * of string values by hand. toJsonLine escapes each field through esc, and fromJsonLine reverses
 * that through extractVal. AuditTrailService writes one such line per entry and parses them back
 * on read. The parser only understands the exact "key":"value" layout that toJsonLine produces,
 * with no whitespace around the colon.
 */
package com.dorrefen.coreqt.audit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single audit trail record.
 *
 * Serialised as a single JSON line in coreqt-audit.jsonl.
 */
public class AuditEntry {

    public String timestamp;
    public String user;
    public String role;
    public String action;
    public String elementId;
    public String elementLabel;
    public String detail;
    public String sessionId;

    /** A backslash and the character it escapes. */
    private static final Pattern ESCAPE = Pattern.compile("\\\\(.)");

    /**
     * Leaves all fields null; fromJsonLine then fills every field, so parsed entries never hold
     * null.
     */
    public AuditEntry() {}

    public AuditEntry(String timestamp, String user, String role, String action,
                       String elementId, String elementLabel, String detail, String sessionId) {
        this.timestamp = timestamp;
        this.user = user;
        this.role = role;
        this.action = action;
        this.elementId = elementId;
        this.elementLabel = elementLabel;
        this.detail = detail;
        this.sessionId = sessionId;
    }

    /**
     * Serialise to a single JSON line (no external library).
     */
    public String toJsonLine() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"timestamp\":\"").append(esc(timestamp)).append("\",");
        sb.append("\"user\":\"").append(esc(user)).append("\",");
        sb.append("\"role\":\"").append(esc(role)).append("\",");
        sb.append("\"action\":\"").append(esc(action)).append("\",");
        sb.append("\"elementId\":\"").append(esc(elementId)).append("\",");
        sb.append("\"elementLabel\":\"").append(esc(elementLabel)).append("\",");
        sb.append("\"detail\":\"").append(esc(detail)).append("\",");
        sb.append("\"sessionId\":\"").append(esc(sessionId)).append("\"");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Parse a simple single-level JSON line back into an AuditEntry.
     */
    public static AuditEntry fromJsonLine(String json) {
        AuditEntry e = new AuditEntry();
        e.timestamp = extractVal(json, "timestamp");
        e.user      = extractVal(json, "user");
        e.role       = extractVal(json, "role");
        e.action     = extractVal(json, "action");
        e.elementId  = extractVal(json, "elementId");
        e.elementLabel = extractVal(json, "elementLabel");
        e.detail     = extractVal(json, "detail");
        e.sessionId  = extractVal(json, "sessionId");
        return e;
    }

    // ── Helpers ────────────────────────────────────────────────

    private static String esc(String v) {
        // Null fields are written as empty strings, so a null does not survive a round trip.
        if (v == null) return "";
        // Backslashes are doubled first so that the backslashes added for quotes and newlines are
        // not doubled again; carriage returns are dropped rather than escaped.
        return v.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "");
    }

    /** Also reads the change-history records, which use the same "key":"value" layout. */
    public static String extractVal(String json, String key) {
        String pattern = "\"" + key + "\":\"";
        int start = json.indexOf(pattern);
        // A missing key yields "" rather than null.
        if (start == -1) return "";
        start += pattern.length();
        // find the closing quote that is not escaped; a backslash escapes the character after it
        int end = start;
        while (end < json.length()) {
            if (json.charAt(end) == '\\') {
                end += 2;
                continue;
            }
            if (json.charAt(end) == '"') {
                break;
            }
            end++;
        }
        // No closing quote found, as in a truncated line, makes the field "" instead of throwing.
        if (end >= json.length()) return "";
        // Carriage returns removed by esc are not restored.
        return unescape(json.substring(start, end));
    }

    /**
     * Reverses backslash escapes in one pass, so a backslash that the text holds before an n, r or
     * t stays a backslash; \n, \r and \t become line feed, carriage return and tab.
     */
    public static String unescape(String s) {
        return ESCAPE.matcher(s).replaceAll(m -> Matcher.quoteReplacement(switch (m.group(1)) {
            case "n" -> "\n";
            case "r" -> "\r";
            case "t" -> "\t";
            default -> m.group(1);
        }));
    }
}
