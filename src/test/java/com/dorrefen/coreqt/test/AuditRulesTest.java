/*
 * The rules the audit jobs rest on: the escaping of audit and change-history records, and the
 * audit trail's reading and filtering of its file.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorrefen.coreqt.audit.AuditAction;
import com.dorrefen.coreqt.audit.AuditEntry;
import com.dorrefen.coreqt.audit.AuditTrailService;
import com.dorrefen.coreqt.uac.ChangeHistoryService;
import com.dorrefen.coreqt.uac.ChangeHistoryService.ChangeEntry;
import com.dorrefen.coreqt.uac.Role;
import com.dorrefen.coreqt.uac.UserSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

public class AuditRulesTest {

    @Test
    public void recordsEscapeAndParseBack() throws Exception {
        // The values mix backslashes, quotes and a CRLF pair, and the session id is null. The
        // record must stay on one line, backslashes and quotes must come back unchanged, the CRLF
        // comes back as a single newline, and a null or missing field reads back as an empty
        // string.
        AuditEntry entry = new AuditEntry("t", "u", "r", "LINK_CREATED", "C:\\new\\",
                "Pump \"A\" \\ B", "line 1\r\nline 2", null);
        String json = entry.toJsonLine();
        assertFalse(json.contains("\n"));
        AuditEntry parsed = AuditEntry.fromJsonLine(json);
        assertEquals("C:\\new\\", parsed.elementId);
        assertEquals("Pump \"A\" \\ B", parsed.elementLabel);
        assertEquals("line 1\nline 2", parsed.detail);
        assertEquals("", parsed.sessionId);
        assertEquals("", AuditEntry.fromJsonLine("{\"user\":\"x\"}").timestamp);

        ChangeHistoryService history = ChangeHistoryService.getInstance();
        // Pointing the singleton at a temp file keeps the test's entries out of the real history;
        // the old and new values carry a quote, a newline and a backslash that must survive the
        // round trip.
        history.setHistoryFileForTest(File.createTempFile("coreqt-history", ".json"));
        history.logChange("Q-1", "Requirement", "ReqIFText", "say \"hi\"\nbye", "a\\b");
        List<ChangeEntry> changes = history.getHistory("Q-1");
        assertEquals("say \"hi\"\nbye", changes.get(0).oldValue);
        assertEquals("a\\b", changes.get(0).newValue);
    }

    @Test
    public void theTrailIsReadByActionSkippingMalformedLines() throws Exception {
        IProject project = TestWorkspace.newProject();
        UserSession.getCurrent().init("ann", Role.APPROVER);
        AuditTrailService audit = AuditTrailService.getInstance();
        audit.log(AuditAction.LINK_CREATED, project, "a", "A", "first");
        audit.log(AuditAction.BASELINE_CREATED, project, "SRR", "SRR", "baseline");
        // A malformed line and a blank line are appended straight to the project's trail file,
        // between logged entries.
        Files.writeString(Paths.get(project.getLocation().toOSString(), "coreqt-audit.jsonl"), "garbage\n\n",
                StandardOpenOption.APPEND);
        audit.log(AuditAction.LINK_CREATED, project, "b", "B", "second");

        // Only the three logged entries are read, so both bad lines are skipped; filtering by
        // action keeps file order, and the later LINK_CREATED entry carries the user and role set
        // on the session.
        assertEquals(3, audit.readAll(project).size());
        List<AuditEntry> links = audit.readByAction(project, AuditAction.LINK_CREATED);
        assertEquals(2, links.size());
        assertEquals("second", links.get(1).detail);
        assertEquals("ann", links.get(1).user);
        assertEquals("APPROVER", links.get(1).role);

        // Two threads logging at once both append every entry
        Thread other = new Thread(() -> {
            for (int i = 0; i < 50; i++) {
                audit.log(AuditAction.LINK_CREATED, project, "c", "C", "third");
            }
        });
        other.start();
        for (int i = 0; i < 50; i++) {
            audit.log(AuditAction.LINK_CREATED, project, "d", "D", "fourth");
        }
        other.join();
        // Three earlier entries plus 50 from each thread give 103, so no append from either thread
        // was lost.
        assertEquals(103, audit.readAll(project).size());
    }
}
