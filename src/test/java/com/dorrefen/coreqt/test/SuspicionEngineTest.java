/*
 * Drives the SuspicionEngine singleton through one cycle of monitoring, change and clearing on an
 * element of the sample model. The change is a RecordingCommand committed on the editing domain of
 * a session handed to monitorSession. reset is called at the start and at the end because the
 * singleton's state carries over between tests in the same JVM.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.SuspicionEngine;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.Session;
import org.junit.Test;

/**
 * Tests for SuspicionEngine logic.
 */
public class SuspicionEngineTest {

    @Test
    public void testSuspicionTracking() throws Exception {
        SuspicionEngine engine = SuspicionEngine.getInstance();
        engine.reset(); // Clear state

        Session session = TestWorkspace.openSample(TestWorkspace.newProject());
        EObject obj = TestWorkspace.element(session, "sf-fly");
        engine.monitorSession(session);

        // 1. Monitor object
        engine.monitor(obj);

        // 2. Initially not suspected
        assertFalse(engine.isSuspected(obj));

        // 3. Commit a change of a relevant attribute through the session's editing domain
        TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
        domain.getCommandStack().execute(new RecordingCommand(domain) {
            @Override
            protected void doExecute() {
                obj.eSet(obj.eClass().getEStructuralFeature("name"), "new_value");
            }
        });

        // 4. Verify suspicion is flagged in memory
        assertTrue(engine.isSuspected(obj));

        // 5. Clear suspicion
        engine.clearSuspicion(obj);
        assertFalse(engine.isSuspected(obj));

        engine.reset();
    }
}
