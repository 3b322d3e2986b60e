/*
 * Checks that ChangeHistoryService, reached through its singleton, records a logged change and
 * returns it by element id. Its history file is first redirected to a temporary file.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorrefen.coreqt.uac.ChangeHistoryService;

import java.io.File;

import org.junit.Test;

/**
 * Tests for ChangeHistoryService: singleton access, logging, and retrieval.
 */
public class ChangeHistoryTest {

    @Test
    public void testHistoryService() {
        try {
            ChangeHistoryService service = ChangeHistoryService.getInstance();
            assertNotNull(service);

            // Inject temp file so persistence does not touch the real history
            File temp = File.createTempFile("history_test", ".json");
            // setHistoryFileForTest must run before logChange so the write goes to the temp file;
            // the expected count of 1 assumes the singleton holds no earlier entries for E-1.
            service.setHistoryFileForTest(temp);

            // Log change
            service.logChange("E-1", "Req", "Status", "Old", "New");

            // Retrieve history
            assertEquals(1, service.getHistory("E-1").size());

            // Cleanup
            temp.delete();
        } catch (NoClassDefFoundError | Exception e) {
            throw new AssertionError(e);
        }
    }
}
