/*
 * A stand-in for the exception by which a pre-commit listener rolls a transaction back.
 */
package org.eclipse.emf.transaction;

import org.eclipse.core.runtime.IStatus;

public class RollbackException extends Exception {

    private static final long serialVersionUID = 1L;

    public RollbackException(IStatus status) {
        super(status.getMessage());
    }
}
