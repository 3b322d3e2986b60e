/*
 * Registers every open Sirius session with the SuspicionEngine once Eclipse has started, then
 * repeats the registration every 2000 ms so sessions opened later are picked up too. earlyStartup
 * only queues startPolling onto the UI thread. startPolling does one immediate pass and then
 * schedules a timer Runnable that reschedules itself. Sessions already handed over are handed over
 * again on every pass.
 */
package com.dorrefen.coreqt;

import com.dorrefen.coreqt.engine.SuspicionEngine;

import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;

/**
 * Eclipse startup hook that activates the Impact Analysis Engine.
 *
 * Hands every open Sirius session to the SuspicionEngine and keeps
 * re-checking the sessions periodically on the UI thread.
 */
public class ImpactAnalysisStartup implements IStartup {

    @Override
    public void earlyStartup() {
        // earlyStartup() is called on a worker thread by Eclipse RCP.
        // All UI and JFace calls must run on the UI thread.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                startPolling();
            }
        });
    }

    private void startPolling() {
        try {
            for (Session s : SessionManager.INSTANCE.getSessions()) {
                SuspicionEngine.getInstance().monitorSession(s);
            }
            // Re-check active sessions every 2 seconds
            Display.getDefault().timerExec(2000, new Runnable() {
                public void run() {
                    try {
                        for (Session s : SessionManager.INSTANCE.getSessions()) {
                            SuspicionEngine.getInstance().monitorSession(s);
                        }
                    } catch (Throwable t) {
                        System.err.println("[Coreqt] ImpactAnalysisStartup: polling pass failed: " + t.getMessage());
                    }
                    // Rescheduling sits outside the try, so a failing pass never stops the
                    // polling; timerExec runs a Runnable once per call, hence registering this
                    // again each time.
                    Display.getDefault().timerExec(2000, this);
                }
            });
            System.out.println("[Coreqt] ImpactAnalysisStartup: Impact Analysis Engine polling active.");
        } catch (Throwable t) {
            // If the first pass throws, the timer at the next step was never scheduled, so no
            // polling happens for the rest of the run and the failure is only printed.
            System.err.println("[Coreqt] ImpactAnalysisStartup failed: " + t.getMessage());
        }
    }
}
