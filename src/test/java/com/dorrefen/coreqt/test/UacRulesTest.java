/*
 * The rules the access and suspicion jobs rest on: approvals and their revocation, the edit guard
 * by role, the permission table and the encrypted user store.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.SuspicionEngine;
import com.dorrefen.coreqt.uac.ModelEditGuard;
import com.dorrefen.coreqt.uac.PermissionService;
import com.dorrefen.coreqt.uac.Role;
import com.dorrefen.coreqt.uac.UserRecord;
import com.dorrefen.coreqt.uac.UserSession;
import com.dorrefen.coreqt.uac.UserStoreManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.Session;
import org.junit.Test;

public class UacRulesTest {

    private static Object get(EObject element, String feature) {
        return element.eGet(element.eClass().getEStructuralFeature(feature));
    }

    @Test
    public void approvalsAreDirectionalAndAnEditRevokesThoseOfItsElement() throws Exception {
        Session session = TestWorkspace.openSample(TestWorkspace.newProject());
        EObject req1 = TestWorkspace.element(session, "req-1");
        EObject req2 = TestWorkspace.element(session, "req-2");
        EObject power = TestWorkspace.element(session, "lf-power");
        EObject battery = TestWorkspace.element(session, "lc-battery");
        SuspicionEngine engine = SuspicionEngine.getInstance();
        // After the reset, the engine watches this session, so the command-based edit below
        // reaches it.
        engine.reset();
        engine.monitorSession(session);
        engine.approveLink(req1, power);
        engine.approveLink(req2, battery);
        // Approvals are directional: req1→power does not approve power→req1.
        assertFalse(engine.isLinkApproved(power, req1));

        TestWorkspace.edit(req1, "ReqIFText", "The drone shall fly for 25 minutes.");
        // Editing req1 revokes the approval whose source is req1, keeps req2→battery, and marks
        // req1 suspected.
        assertFalse(engine.isLinkApproved(req1, power));
        assertTrue(engine.isLinkApproved(req2, battery));
        assertTrue(engine.isSuspected(req1));

        // Suspicions are kept as URIs and restored against the model
        engine.reset();
        // Only req-1's URI is restored, so req2 is not suspected.
        engine.restoreWarnedElements(java.util.Collections.singletonList(power.eResource().getURI() + "#req-1"),
                session.getTransactionalEditingDomain().getResourceSet());
        assertTrue(engine.isSuspected(req1));
        assertFalse(engine.isSuspected(req2));
    }

    @Test
    public void theEditGuardLetsEachRoleEditOnlyWhatItMay() throws Exception {
        Session session = TestWorkspace.openSample(TestWorkspace.newProject());
        TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
        // The guard listens to every transaction on this domain.
        domain.addResourceSetListener(new ModelEditGuard());
        EObject requirement = TestWorkspace.element(session, "req-1");
        EObject component = TestWorkspace.element(session, "lc-battery");

        // Insertion order follows Role.values() (READER, REVIEWER, REQUIREMENTS_ENGINEER,
        // APPROVER, ADMIN), so toString lists the roles in that order.
        Map<Role, String> kept = new LinkedHashMap<>();
        for (Role role : Role.values()) {
            UserSession.getCurrent().init("user", role);
            TestWorkspace.edit(requirement, "ReqIFText", "text " + role);
            TestWorkspace.edit(component, "name", "name " + role);
            kept.put(role, get(requirement, "ReqIFText") + " / " + get(component, "name"));
        }
        // READER and REVIEWER change nothing, REQUIREMENTS_ENGINEER and APPROVER change only the
        // requirement, and ADMIN changes both. ADMIN runs last, which leaves "text ADMIN" for the
        // check further down.
        assertEquals("{READER=The drone shall fly for 30 minutes. / Battery Pack, "
                + "REVIEWER=The drone shall fly for 30 minutes. / Battery Pack, "
                + "REQUIREMENTS_ENGINEER=text REQUIREMENTS_ENGINEER / Battery Pack, "
                + "APPROVER=text APPROVER / Battery Pack, ADMIN=text ADMIN / name ADMIN}", kept.toString());

        // A transaction that also touches a model element needs the ADMIN role as a whole
        UserSession.getCurrent().init("user", Role.APPROVER);
        // An APPROVER may edit the requirement alone, but this transaction also changes the
        // component, so neither change is kept.
        domain.getCommandStack().execute(new RecordingCommand(domain) {
            @Override
            protected void doExecute() {
                requirement.eSet(requirement.eClass().getEStructuralFeature("ReqIFText"), "both");
                component.eSet(component.eClass().getEStructuralFeature("name"), "both");
            }
        });
        assertEquals("text ADMIN", get(requirement, "ReqIFText"));
    }

    @Test
    public void eachActionNeedsItsMinimumRole() {
        Map<String, Role> minimum = new LinkedHashMap<>();
        minimum.put(PermissionService.READ_MODEL, Role.READER);
        minimum.put(PermissionService.ADD_REVIEW_COMMENT, Role.REVIEWER);
        minimum.put(PermissionService.EDIT_REQUIREMENT, Role.REQUIREMENTS_ENGINEER);
        minimum.put(PermissionService.ADD_REQUIREMENT, Role.REQUIREMENTS_ENGINEER);
        minimum.put(PermissionService.APPROVE_BASELINE, Role.APPROVER);
        minimum.put(PermissionService.EDIT_ELEMENT, Role.ADMIN);
        minimum.put(PermissionService.MANAGE_USERS, Role.ADMIN);
        // An action name not in the table needs ADMIN.
        minimum.put("DELETE_EVERYTHING", Role.ADMIN);
        for (Map.Entry<String, Role> action : minimum.entrySet()) {
            for (Role role : Role.values()) {
                UserSession.getCurrent().init("user", role);
                // Expects permission exactly when the role's ordinal is at least the minimum's;
                // for example, APPROVER (3) may EDIT_REQUIREMENT (2) but not EDIT_ELEMENT (4).
                assertEquals(action.getKey() + " as " + role, role.ordinal() >= action.getValue().ordinal(),
                        PermissionService.checkRole(action.getKey(), UserSession.getCurrent()));
            }
        }
    }

    @Test
    public void theUserStoreIsEncryptedAndRoundTrips() throws Exception {
        // Runs TestWorkspace's static setup, so user.home points at this JVM's folder before the
        // store resolves its file.
        TestWorkspace.init();
        UserStoreManager store = new UserStoreManager();
        Map<String, UserRecord> users = new HashMap<>();
        users.put("alice", new UserRecord("alice", Role.APPROVER));
        users.put("bob", new UserRecord("bob", Role.READER));
        store.saveUsers(users);
        Path file = Paths.get(System.getProperty("user.home"), ".coreqt", "coreqt-users.dat");
        // ISO-8859-1 maps each byte to one char, so this searches the raw bytes for the plain
        // name.
        assertFalse(new String(Files.readAllBytes(file), "ISO-8859-1").contains("alice"));

        Map<String, UserRecord> loaded = store.loadUsers();
        assertEquals(Role.APPROVER, loaded.get("alice").getRole());
        assertEquals(Role.READER, loaded.get("bob").getRole());
        // Seeding does nothing once users exist, so the count stays 2.
        store.seedFromDefaultsIfNeeded();
        assertEquals(2, store.loadUsers().size());

        byte[] bytes = Files.readAllBytes(file);
        // Flipping one bit of the last byte makes the file unreadable; loading then gives an empty
        // map rather than an error.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file, bytes);
        assertTrue(store.loadUsers().isEmpty());
    }
}
