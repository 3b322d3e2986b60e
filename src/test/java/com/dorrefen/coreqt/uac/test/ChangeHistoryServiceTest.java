/*
 * Checks that the change-history service records attribute changes and returns them filtered by
 * element id and by time range. Before each test, the shared singleton is pointed at a new empty
 * temporary file, and that file is removed afterwards. Each test therefore starts from an empty
 * file, even though every test uses the same `getInstance()` object.
 */
package com.dorrefen.coreqt.uac.test;

import com.dorrefen.coreqt.uac.ChangeHistoryService;
import com.dorrefen.coreqt.uac.ChangeHistoryService.ChangeEntry;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ChangeHistoryServiceTest {

    /**
     * Temporary file the service is redirected to. It is created anew for each test and deleted in
     * `tearDown`.
     */
    private File tempFile;

    @Before
    public void setUp() throws IOException {
        tempFile = File.createTempFile("coreqt-test-history", ".json");
        // This redirection has to happen before any `logChange` call in a test, so that the test's
        // entries are written to this temporary file.
        ChangeHistoryService.getInstance().setHistoryFileForTest(tempFile);
    }

    @After
    public void tearDown() {
        if (tempFile != null && tempFile.exists()) {
            // The boolean result of `delete` is ignored, so a file that cannot be removed does not
            // fail the test.
            tempFile.delete();
        }
    }

    @Test
    public void testLogAndGetHistory() {
        ChangeHistoryService service = ChangeHistoryService.getInstance();
        service.logChange("REQ-123", "Requirement", "Status", "DRAFT", "REVIEW");

        List<ChangeEntry> history = service.getHistory("REQ-123");
        Assert.assertEquals(1, history.size());
        
        ChangeEntry entry = history.get(0);
        // The entry's public fields must come back in the same order as the `logChange` arguments:
        // id, type, attribute, old value, new value.
        Assert.assertEquals("REQ-123", entry.elementId);
        Assert.assertEquals("Requirement", entry.elementType);
        Assert.assertEquals("Status", entry.attributeName);
        Assert.assertEquals("DRAFT", entry.oldValue);
        Assert.assertEquals("REVIEW", entry.newValue);
    }

    @Test
    public void testGetHistoryFiltersByElementId() {
        ChangeHistoryService service = ChangeHistoryService.getInstance();
        // Two different ids are logged, so each lookup must exclude the other id's entry, not just
        // return everything.
        service.logChange("REQ-1", "Requirement", "Text", "A", "B");
        service.logChange("REQ-2", "Requirement", "Text", "X", "Y");

        List<ChangeEntry> history1 = service.getHistory("REQ-1");
        Assert.assertEquals(1, history1.size());
        Assert.assertEquals("REQ-1", history1.get(0).elementId);

        List<ChangeEntry> history2 = service.getHistory("REQ-2");
        Assert.assertEquals(1, history2.size());
        Assert.assertEquals("REQ-2", history2.get(0).elementId);
    }

    @Test
    public void testGetHistoryBetween() throws InterruptedException {
        ChangeHistoryService service = ChangeHistoryService.getInstance();
        
        service.logChange("REQ-TIME", "Requirement", "Val", "1", "2");
        // The pauses put real time on both sides of `midTime`, so the first change falls strictly
        // before it and the second strictly after it.
        Thread.sleep(10); 
        
        // `Instant.toString()` gives an ISO-8601 UTC string, and this string is passed as the
        // lower bound of the range.
        String midTime = Instant.now().toString();
        Thread.sleep(10); 
        
        service.logChange("REQ-TIME", "Requirement", "Val", "2", "3");
        
        // Get all history for REQ-TIME
        List<ChangeEntry> all = service.getHistory("REQ-TIME");
        Assert.assertEquals(2, all.size());

        // Only the change logged after midTime is in the range
        List<ChangeEntry> recent = service.getHistoryBetween("REQ-TIME", midTime, "9999-12-31T23:59:59Z");
        Assert.assertEquals(1, recent.size());
        Assert.assertEquals("3", recent.get(0).newValue);
    }
}
