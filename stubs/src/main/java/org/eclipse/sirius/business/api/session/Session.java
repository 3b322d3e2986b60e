/*
 * A stand-in for a Sirius session: one model file loaded into a resource set with a transactional
 * editing domain and a semantic cross-referencer (an ECrossReferenceAdapter on the resource set).
 * The model's diagram file (same name, extension aird), if there is one, is loaded into the same
 * resource set but is not a semantic resource. Sessions are opened through SessionManager.openSession.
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
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.polarsys.capella.core.data.capellacore.CapellaMetamodel;

public class Session {

    private final TransactionalEditingDomain domain;
    private final ECrossReferenceAdapter crossReferencer = new ECrossReferenceAdapter();

    Session(URI modelUri) {
        CapellaMetamodel.init();
        ResourceSet resourceSet = new ResourceSetImpl();
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("capella", new XMIResourceFactoryImpl());
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("aird", new XMIResourceFactoryImpl());
        resourceSet.eAdapters().add(crossReferencer);
        domain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain(resourceSet);
        resourceSet.getResource(modelUri, true);
        URI diagramUri = modelUri.trimFileExtension().appendFileExtension("aird");
        if (resourceSet.getURIConverter().exists(diagramUri, null)) {
            NotationFactory.eINSTANCE.getEPackage(); // registers the notation package
            resourceSet.getResource(diagramUri, true);
        }
    }

    public TransactionalEditingDomain getTransactionalEditingDomain() {
        return domain;
    }

    public Collection<Resource> getSemanticResources() {
        Collection<Resource> semantic = new ArrayList<>();
        for (Resource resource : domain.getResourceSet().getResources()) {
            if (!"aird".equals(resource.getURI().fileExtension())) {
                semantic.add(resource);
            }
        }
        return semantic;
    }

    public ECrossReferenceAdapter getSemanticCrossReferencer() {
        return crossReferencer;
    }

    public boolean isOpen() {
        return true;
    }

    public void save() throws IOException {
        for (Resource resource : domain.getResourceSet().getResources()) {
            resource.save(null);
        }
    }
}
