/*
 * The login at start-up, run as Eclipse runs a start-up class: the user store is seeded, the
 * login dialog sets the session user and role, the login is audited, and every session, also one
 * opened later, gets the edit guard and suspicion monitoring.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.audit.AuditAction;
import com.dorrefen.coreqt.audit.AuditEntry;
import com.dorrefen.coreqt.audit.AuditTrailService;
import com.dorrefen.coreqt.engine.SuspicionEngine;
import com.dorrefen.coreqt.uac.CapellaUACStartup;
import com.dorrefen.coreqt.uac.Role;
import com.dorrefen.coreqt.uac.UserSession;
import com.dorrefen.coreqt.uac.UserStoreManager;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * Drives the start-up class through the login dialog, then checks the session user, the audit
 * trail and the guards placed on sessions.
 */
public class LoginStartupTest {

    /**
     * Answers the login dialog by typing the name into its first Text field and pressing OK. It
     * then runs the start-up and waits 200 ms so the dialog can run.
     */
    private static Ui.Answer login(String user) {
        Ui.Answer answer = Ui.answer("CoreQT Login", "OK", shell -> Ui.find(shell, Text.class, t -> true).setText(user));
        new CapellaUACStartup().earlyStartup();
        Ui.flush(200);
        return answer;
    }

    @Test
    public void loginSetsTheUserAuditsItAndGuardsEverySession() throws Exception {
        Ui.workbench();
        Session first = TestWorkspace.openSample(TestWorkspace.newProject());
        assertTrue(login("engineer").shown);
        assertEquals("engineer", UserSession.getCurrent().getUser().getUsername());
        assertEquals(Role.REQUIREMENTS_ENGINEER, UserSession.getCurrent().getUser().getRole());
        // The seeded user store holds an admin account with the ADMIN role.
        assertEquals(Role.ADMIN, new UserStoreManager().loadUsers().get("admin").getRole());
        boolean audited = false;
        // Audit entries may come from earlier sessions, so only a login entry with this session's
        // id and role detail counts.
        for (AuditEntry entry : AuditTrailService.getInstance().readByAction(null, AuditAction.USER_LOGIN)) {
            audited |= entry.sessionId.equals(AuditTrailService.getInstance().getSessionId())
                    && entry.detail.equals("User logged in with role: REQUIREMENTS_ENGINEER");
        }
        assertTrue(audited);

        // A session opened after login is guarded as well. The engineer's rename of lc-battery is
        // refused and the name stays "Battery Pack".
        Session later = TestWorkspace.openSample(TestWorkspace.newProject());
        Ui.Answer denied = Ui.answer("CoreQT", "OK");
        EObject component = TestWorkspace.element(later, "lc-battery");
        TestWorkspace.edit(component, "name", "Power Pack");
        Ui.flush(0);
        assertTrue(denied.shown);
        assertEquals("Battery Pack", component.eGet(component.eClass().getEStructuralFeature("name")));

        // Answering Yes to the impact prompt lets the edit go through, and req-1 is then marked as
        // suspected.
        Ui.answer("Coreqt – Impact Analysis", "Yes");
        EObject requirement = TestWorkspace.element(first, "req-1");
        TestWorkspace.edit(requirement, "ReqIFText", "The drone shall fly for 25 minutes.");
        Ui.flush(0);
        assertTrue(SuspicionEngine.getInstance().isSuspected(requirement));

        // A name the store does not know logs in as a reader
        login("nobody");
        assertEquals("nobody", UserSession.getCurrent().getUser().getUsername());
        assertEquals(Role.READER, UserSession.getCurrent().getUser().getRole());
    }
}
