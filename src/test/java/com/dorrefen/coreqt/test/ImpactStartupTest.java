/*
 * The impact start-up, run as Eclipse runs a start-up class: the open sessions are handed to the
 * SuspicionEngine at once, and sessions opened later on the next pass two seconds on.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.ImpactAnalysisStartup;
import com.dorrefen.coreqt.engine.SuspicionEngine;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.business.api.session.Session;
import org.junit.Test;

public class ImpactStartupTest {

    @Test
    public void openSessionsAndLaterOnesAreMonitored() throws Exception {
        Ui.workbench();
        Session first = TestWorkspace.openSample(TestWorkspace.newProject());
        new ImpactAnalysisStartup().earlyStartup();
        Ui.flush(100);
        Session later = TestWorkspace.openSample(TestWorkspace.newProject());
        Ui.flush(2300);

        for (Session session : new Session[] { first, later }) {
            Ui.Answer warning = Ui.answer("Coreqt – Impact Analysis", "Yes");
            EObject requirement = TestWorkspace.element(session, "req-2");
            TestWorkspace.edit(requirement, "ReqIFText", "The battery shall hold 6000 mAh.");
            Ui.flush(0);
            assertTrue(warning.shown);
            assertTrue(SuspicionEngine.getInstance().isSuspected(requirement));
        }
    }
}
