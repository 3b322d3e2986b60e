/*
 * EMF transaction listener that inspects each pending commit and vetoes it when the session's role
 * may not make the change. Each notification that is not a touch is sorted by the namespace URI of
 * its notifier's EPackage: diagram and ecore namespaces are skipped, a requirements namespace or a
 * requirements object among the old or new values counts as a requirement change, and anything
 * else counts as a general model change. General changes need EDIT_ELEMENT, and changes made only
 * to requirements need EDIT_REQUIREMENT. A failed check queues an error dialog and throws
 * RollbackException, which aborts the transaction.
 */
package com.dorrefen.coreqt.uac;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ModelEditGuard extends ResourceSetListenerImpl {

    @Override
    public boolean isPrecommitOnly() {
        return true; // Need to intercept before commit to roll back using transactionAboutToCommit
    }

    @Override
    public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
        List<Notification> notifications = event.getNotifications();
        if (notifications == null || notifications.isEmpty()) {
            // An empty or missing notification list has nothing to check, so the commit goes
            // ahead.
            return null;
        }

        UserSession session = UserSession.getCurrent();
        
        boolean hasRequirementChanges = false;
        boolean hasGeneralModelChanges = false;
        
        for (Notification n : notifications) {
            // Touch notifications do not change any value, so they never count toward a permission
            // check.
            if (n.isTouch()) {
                continue;
            }
            
            Object notifier = n.getNotifier();
            // Notifiers that are not EObjects, such as resources, are not sorted into either
            // group.
            if (notifier instanceof EObject) {
                EObject eObj = (EObject) notifier;
                EPackage pkg = eObj.eClass().getEPackage();
                if (pkg == null) continue;
                
                String nsURI = pkg.getNsURI();
                if (nsURI == null) continue;
                
                String nsURILower = nsURI.toLowerCase();
                
                // Matching uses a lowercase substring, so any namespace URI containing either word
                // is skipped.
                if (nsURILower.contains("sirius") || nsURILower.contains("ecore")) {
                    continue; // Ignore diagrams and formal ecore changes
                }

                if (nsURILower.contains("requirements")) {
                    hasRequirementChanges = true;
                    continue;
                } else if (isRequirementAllocation(n)) {
                    hasRequirementChanges = true;
                    continue;
                }

                // Any other change is a general Capella model change (e.g. org.polarsys.capella.core.data.cs)
                hasGeneralModelChanges = true;
            }
        }

        // Throwing a RollbackException vetoes the transaction
        if (hasGeneralModelChanges) {
            // A mixed transaction is checked only here; for example a function rename together
            // with a requirement edit sets both flags and needs only EDIT_ELEMENT.
            if (!PermissionService.checkRole(PermissionService.EDIT_ELEMENT, session)) {
                showAccessDenied(session, "model elements (components, functions, etc.)",
                    "Only users with ADMIN role can modify general Capella model elements.");
                // The dialog was only queued, so throwing here aborts the commit straight away
                // without waiting for the user.
                throw createRollback(session, "model elements");
            }
        }

        if (hasRequirementChanges && !hasGeneralModelChanges) {
            // If they edited only requirements (and no other part of model concurrently)
            if (!PermissionService.checkRole(PermissionService.EDIT_REQUIREMENT, session)) {
                showAccessDenied(session, "requirements",
                    "Only users with REQUIREMENTS_ENGINEER, APPROVER, or ADMIN role can modify requirements.");
                throw createRollback(session, "requirements");
            }
        }

        return null;
    }

    /**
     * Checks both single values and collection values, which covers notifications that add or
     * remove many objects at once.
     */
    private boolean isRequirementAllocation(Notification n) {
        if (isRequirementsElement(n.getNewValue())) return true;
        if (isRequirementsElement(n.getOldValue())) return true;
        if (n.getNewValue() instanceof Collection) {
            for (Object obj : (Collection<?>) n.getNewValue()) {
                if (isRequirementsElement(obj)) return true;
            }
        }
        if (n.getOldValue() instanceof Collection) {
            for (Object obj : (Collection<?>) n.getOldValue()) {
                if (isRequirementsElement(obj)) return true;
            }
        }
        return false;
    }

    private boolean isRequirementsElement(Object notifier) {
        if (notifier instanceof EObject) {
            EObject eObj = (EObject) notifier;
            EPackage pkg = eObj.eClass().getEPackage();
            if (pkg == null) return false;
            String nsURI = pkg.getNsURI();
            if (nsURI != null && nsURI.toLowerCase().contains("requirements")) {
                return true;
            }
        }
        return false;
    }

    private void showAccessDenied(UserSession session, String scope, String hint) {
        UserRecord user = session.getUser();
        String roleName = user != null ? user.getRole().name() : "READER";
        String userName = user != null ? user.getUsername() : "guest";

        // Queued with asyncExec so the dialog opens after the listener returns, on the UI thread,
        // whichever thread the commit runs on.
        Display.getDefault().asyncExec(() -> {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                "CoreQT — Access Denied",
                String.format("User '%s' (role: %s) is not authorized to modify %s.%n%n"
                            + "%s%nContact your project administrator to request elevated access.",
                    userName, roleName, scope, hint));
        });
    }

    private RollbackException createRollback(UserSession session, String scope) {
        UserRecord user = session.getUser();
        String roleName = user != null ? user.getRole().name() : "READER";
        // The status message repeats the role, falling back to READER when the session has no
        // user.
        return new RollbackException(new Status(
            IStatus.ERROR,
            "com.dorrefen.coreqt.matrix",
            "Access denied: role " + roleName + " cannot edit " + scope + "."
        ));
    }
}
