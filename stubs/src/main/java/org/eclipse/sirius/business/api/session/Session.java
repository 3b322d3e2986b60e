/*
 * A stand-in for a Sirius session: one model file loaded into a resource set with a transactional
 * editing domain and a semantic cross-referencer (an ECrossReferenceAdapter on the resource set).
 * Sessions are opened through SessionManager.openSession.
 */
package org.eclipse.sirius.business.api.session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.polarsys.capella.core.data.capellacore.CapellaMetamodel;

public class Session {

    private final TransactionalEditingDomain domain;
    private final ECrossReferenceAdapter crossReferencer = new ECrossReferenceAdapter();

    Session(URI modelUri) {
        CapellaMetamodel.init();
        ResourceSet resourceSet = new ResourceSetImpl();
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("capella", new XMIResourceFactoryImpl());
        resourceSet.eAdapters().add(crossReferencer);
        domain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain(resourceSet);
        resourceSet.getResource(modelUri, true);
    }

    public TransactionalEditingDomain getTransactionalEditingDomain() {
        return domain;
    }

    public Collection<Resource> getSemanticResources() {
        return new ArrayList<>(domain.getResourceSet().getResources());
    }

    public ECrossReferenceAdapter getSemanticCrossReferencer() {
        return crossReferencer;
    }

    public boolean isOpen() {
        return true;
    }

    public void save() throws IOException {
        for (Resource resource : getSemanticResources()) {
            resource.save(null);
        }
    }
}
