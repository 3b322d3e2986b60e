/*
 * A stand-in for a listener to the transactions of an editing domain: pre-commit listeners may veto
 * with RollbackException, post-commit listeners see the committed notifications.
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.Command;

public interface ResourceSetListener {

    Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException;

    void resourceSetChanged(ResourceSetChangeEvent event);

    boolean isPrecommitOnly();

    boolean isPostcommitOnly();
}
