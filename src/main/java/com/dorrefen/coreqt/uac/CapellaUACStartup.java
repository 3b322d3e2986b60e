/*
 * Runs once at workbench startup to ask for a username, set up the session, log the login and then
 * install the session guard. The work is scheduled on the UI thread because earlyStartup is called
 * off it and dialogs need the display thread. Stored defaults are seeded before the users are
 * loaded, so a first run already has accounts to match. A name that is known gets its stored role,
 * an unknown name gets READER, and cancelling gives a "guest" READER session.
 */
package com.dorrefen.coreqt.uac;

import com.dorrefen.coreqt.audit.AuditAction;
import com.dorrefen.coreqt.audit.AuditTrailService;

import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CapellaUACStartup implements IStartup {

    @Override
    public void earlyStartup() {
        Display.getDefault().asyncExec(() -> {
            UserStoreManager storeManager = new UserStoreManager();
            storeManager.seedFromDefaultsIfNeeded();

            Map<String, UserRecord> validUsers = storeManager.loadUsers();

            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // Falls back to the display's active shell when no workbench window is active yet.
            Shell shell = window != null
                    ? window.getShell()
                    : Display.getDefault().getActiveShell();

            UsernameDialog dialog = new UsernameDialog(shell, validUsers);
            if (dialog.open() == Window.OK) {
                String username = dialog.getValue().trim();
                UserRecord record = validUsers.get(username);
                if (record != null) {
                    UserSession.getCurrent().init(record.getUsername(), record.getRole());
                } else {
                    // Unknown names still get a session, under the name as typed but with the
                    // lowest role.
                    UserSession.getCurrent().init(username, Role.READER);
                }
            } else {
                // User pressed Cancel / Escape → guest access
                UserSession.getCurrent().init("guest", Role.READER);
            }

            // Log user login to audit trail
            try {
                // Any failure in the audit trail is swallowed so that the guard installation below
                // still runs.
                AuditTrailService.getInstance().log(
                    AuditAction.USER_LOGIN,
                    null,
                    UserSession.getCurrent().getUser().getUsername(),
                    "User logged in with role: " + UserSession.getCurrent().getUser().getRole().name()
                );
            } catch (Throwable ignored) {}

            // Installed only after init has run on every branch above, so the session holds a user
            // by this point.
            SessionGuardInstaller.install();
        });
    }
}
