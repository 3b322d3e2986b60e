/*
 * A stand-in for EMF Transaction's editing domain: every command executed on its command stack is
 * a transaction, recorded and checked by the pre-commit listeners before the post-commit
 * listeners see it (see TransactionalEditingDomainImpl).
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;

public interface TransactionalEditingDomain extends EditingDomain {

    void addResourceSetListener(ResourceSetListener listener);

    interface Factory {

        Factory INSTANCE = TransactionalEditingDomainImpl::new;

        TransactionalEditingDomain createEditingDomain(ResourceSet resourceSet);
    }
}
