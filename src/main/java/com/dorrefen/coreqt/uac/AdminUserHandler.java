/*
 * Command handler that opens the user-management dialog only when the current session passes the
 * MANAGE_USERS check. Otherwise it shows an access-denied error naming the user and role and
 * returns without opening anything.
 */
package com.dorrefen.coreqt.uac;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class AdminUserHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        UserSession session = UserSession.getCurrent();

        // Reject users without the user-management permission
        if (!PermissionService.checkRole(PermissionService.MANAGE_USERS, session)) {
            UserRecord user = session.getUser();
            // When the session has no user, the message falls back to "guest" and READER.
            String roleName = user != null ? user.getRole().name() : "READER";
            String userName = user != null ? user.getUsername() : "guest";

            MessageDialog.openError(HandlerUtil.getActiveShell(event),
                "CoreQT — Access Denied",
                String.format("User '%s' (role: %s) is not authorized to manage users.%n%n"
                            + "Only users with ADMIN role can access this feature.",
                    userName, roleName));
            return null;
        }

        // The dialog is parented to the shell that was active when the command ran.
        AdminUserDialog dialog = new AdminUserDialog(HandlerUtil.getActiveShell(event));
        dialog.open();
        return null;
    }
}
