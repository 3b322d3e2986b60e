/*
 * Builds an Ecore metamodel in code, once per JVM: a manifest that contains one matrix, and a
 * matrix that contains many links plus two string lists. convertToDynamicEMF flattens a
 * TraceabilityMatrix into that model. Each source/target pair becomes a link object that names
 * both ends by URI string and label, and the suspicion and approved-link URI lists are copied out
 * of the SuspicionEngine singleton. convertFromDynamicEMF does the reverse: it resolves each URI
 * string against a ResourceSet and pushes the stored lists back into the engine. The static class
 * fields are shared state that init fills; convertToDynamicEMF calls init itself before using
 * them.
 */
package com.dorrefen.coreqt.model;

import com.dorrefen.coreqt.engine.SuspicionEngine;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class CoreqtDynamicEMF {

    /**
     * These static fields hold the package and its classes after the first init call and stay null
     * until then, so other code that reads them directly must call init first.
     */
    public static EPackage ePackage;
    public static EClass baselineManifestClass;
    public static EClass traceabilityMatrixClass;
    public static EClass matrixLinkClass;

    public static void init() {
        // Returning early makes init idempotent: the package is built and registered once, and
        // later callers reuse the same EClass objects.
        if (ePackage != null) return;

        EcoreFactory factory = EcoreFactory.eINSTANCE;
        EcorePackage ecorePackage = EcorePackage.eINSTANCE;

        ePackage = factory.createEPackage();
        ePackage.setName("coreqt");
        ePackage.setNsPrefix("coreqt");
        // The namespace URI is also the key used for the registry entry at the end of init.
        ePackage.setNsURI("http://www.dorrefen.com/coreqt/1.0");

        // --- BaselineManifest ---
        baselineManifestClass = factory.createEClass();
        baselineManifestClass.setName("BaselineManifest");
        
        EAttribute authorAttr = factory.createEAttribute();
        authorAttr.setName("author");
        authorAttr.setEType(ecorePackage.getEString());
        baselineManifestClass.getEStructuralFeatures().add(authorAttr);

        EAttribute dateAttr = factory.createEAttribute();
        dateAttr.setName("date");
        dateAttr.setEType(ecorePackage.getEString());
        baselineManifestClass.getEStructuralFeatures().add(dateAttr);

        EAttribute milestoneTagAttr = factory.createEAttribute();
        milestoneTagAttr.setName("milestoneTag");
        milestoneTagAttr.setEType(ecorePackage.getEString());
        baselineManifestClass.getEStructuralFeatures().add(milestoneTagAttr);
        
        EAttribute manifestNameAttr = factory.createEAttribute();
        manifestNameAttr.setName("name");
        manifestNameAttr.setEType(ecorePackage.getEString());
        baselineManifestClass.getEStructuralFeatures().add(manifestNameAttr);

        // --- TraceabilityMatrix ---
        traceabilityMatrixClass = factory.createEClass();
        traceabilityMatrixClass.setName("TraceabilityMatrix");
        
        EAttribute matrixNameAttr = factory.createEAttribute();
        matrixNameAttr.setName("name");
        matrixNameAttr.setEType(ecorePackage.getEString());
        traceabilityMatrixClass.getEStructuralFeatures().add(matrixNameAttr);

        EAttribute suspectsAttr = factory.createEAttribute();
        suspectsAttr.setName("suspects");
        suspectsAttr.setEType(ecorePackage.getEString());
        // An upper bound of -1 means unbounded, so eGet on this feature yields a list of strings
        // that convertToDynamicEMF appends to.
        suspectsAttr.setUpperBound(-1);
        traceabilityMatrixClass.getEStructuralFeatures().add(suspectsAttr);

        EAttribute approvedLinksAttr = factory.createEAttribute();
        approvedLinksAttr.setName("approvedLinks");
        approvedLinksAttr.setEType(ecorePackage.getEString());
        approvedLinksAttr.setUpperBound(-1);
        traceabilityMatrixClass.getEStructuralFeatures().add(approvedLinksAttr);

        // --- MatrixLink ---
        matrixLinkClass = factory.createEClass();
        matrixLinkClass.setName("MatrixLink");

        EAttribute idAttr = factory.createEAttribute();
        idAttr.setName("id");
        idAttr.setEType(ecorePackage.getEString());
        // As the class's ID attribute, this is the value EcoreUtil.getID returns for a link;
        // convertToDynamicEMF fills it with the source and target URIs joined by three
        // underscores.
        idAttr.setID(true); // Mark as ID for DynamicEMF
        matrixLinkClass.getEStructuralFeatures().add(idAttr);

        EAttribute sourceUriAttr = factory.createEAttribute();
        sourceUriAttr.setName("sourceUri");
        sourceUriAttr.setEType(ecorePackage.getEString());
        matrixLinkClass.getEStructuralFeatures().add(sourceUriAttr);
        
        EAttribute sourceNameAttr = factory.createEAttribute();
        sourceNameAttr.setName("sourceName");
        sourceNameAttr.setEType(ecorePackage.getEString());
        matrixLinkClass.getEStructuralFeatures().add(sourceNameAttr);

        EAttribute targetUriAttr = factory.createEAttribute();
        targetUriAttr.setName("targetUri");
        targetUriAttr.setEType(ecorePackage.getEString());
        matrixLinkClass.getEStructuralFeatures().add(targetUriAttr);

        EAttribute targetNameAttr = factory.createEAttribute();
        targetNameAttr.setName("targetName");
        targetNameAttr.setEType(ecorePackage.getEString());
        matrixLinkClass.getEStructuralFeatures().add(targetNameAttr);

        EAttribute relationTypeAttr = factory.createEAttribute();
        relationTypeAttr.setName("relationType");
        relationTypeAttr.setEType(ecorePackage.getEString());
        matrixLinkClass.getEStructuralFeatures().add(relationTypeAttr);

        // --- References ---
        EReference matrixRef = factory.createEReference();
        matrixRef.setName("matrix");
        matrixRef.setEType(traceabilityMatrixClass);
        // Containment means the matrix is owned by the manifest object and saved inside it.
        matrixRef.setContainment(true);
        baselineManifestClass.getEStructuralFeatures().add(matrixRef);

        EReference linksRef = factory.createEReference();
        linksRef.setName("links");
        linksRef.setEType(matrixLinkClass);
        linksRef.setContainment(true);
        // The reference is both unbounded and containing, so every link lives inside its matrix
        // and is saved with it.
        linksRef.setUpperBound(-1);
        traceabilityMatrixClass.getEStructuralFeatures().add(linksRef);

        // Classifiers are added only after all features and references exist, so the package is
        // complete before it is registered.
        ePackage.getEClassifiers().add(baselineManifestClass);
        ePackage.getEClassifiers().add(traceabilityMatrixClass);
        ePackage.getEClassifiers().add(matrixLinkClass);

        // Registering under the namespace URI lets resources that refer to this URI find the
        // package when a saved model is loaded.
        EPackage.Registry.INSTANCE.put(ePackage.getNsURI(), ePackage);
    }

    /**
     * Helper to extract a readable label from an EObject.
     */
    public static String getLabel(EObject eObject) {
        // Null input yields the literal text null rather than an exception.
        if (eObject == null) return "null";
        try {
            // Impl is removed anywhere in the class name, not only at the end.
            String typeName = eObject.eClass().getName().replace("Impl", "");
            String id = "";
            
            // Features are looked up by name on the object's own EClass, so any model with these
            // attribute names works, and missing features are simply skipped.
            EStructuralFeature idFeat = eObject.eClass().getEStructuralFeature("ReqIFIdentifier");
            if (idFeat != null) {
                Object val = eObject.eGet(idFeat);
                if (val instanceof String && !((String)val).isEmpty()) {
                    // The identifier gets a colon and space so it can prefix the name: a class
                    // named Req with identifier R1 and name Pump gives [Req] R1: Pump.
                    id = ((String)val) + ": ";
                }
            }
            
            // Try multiple common attributes for the title/name
            String[] attrs = {"ReqIFLongName", "ReqIFName", "ReqIFText", "ReqIFChapterName", "name"};
            for (String attr : attrs) {
                EStructuralFeature nameFeat = eObject.eClass().getEStructuralFeature(attr);
                if (nameFeat != null) {
                    Object val = eObject.eGet(nameFeat);
                    if (val instanceof String && !((String)val).isEmpty()) {
                        return "[" + typeName + "] " + id + val;
                    }
                }
            }
            if (!id.isEmpty()) {
                // With an identifier but no name attribute set, the two-character suffix is cut
                // off again, so R1: becomes [Req] R1.
                return "[" + typeName + "] " + id.substring(0, id.length() - 2);
            }
        } catch (Throwable t) {
            // ignore
        }
        // Ultimate Fallback
        return "[" + eObject.eClass().getName() + "]";
    }

    public static EObject convertToDynamicEMF(TraceabilityMatrix matrix) {
        init();
        // init must run first because the static EClasses are null before it; a null matrix yields
        // an empty matrix object with no links and empty lists.
        EObject matrixObj = EcoreUtil.create(traceabilityMatrixClass);
        if (matrix == null) return matrixObj;

        EStructuralFeature linksFeature = traceabilityMatrixClass.getEStructuralFeature("links");
        // The containment reference returns a live list, so adding to it attaches each link to
        // matrixObj directly.
        List<EObject> linksList = (List<EObject>) matrixObj.eGet(linksFeature);

        // Only objects in the matrix's sources list are walked, so link entries stored under an
        // element that was never added as a source are not written.
        for (EObject source : matrix.getSources()) {
            Map<EObject, String> targets = matrix.getLinksForSource(source);
            // A source without any link map produces no link objects.
            if (targets == null) continue;

            for (Map.Entry<EObject, String> entry : targets.entrySet()) {
                EObject target = entry.getKey();
                String relationType = entry.getValue();

                EObject linkObj = EcoreUtil.create(matrixLinkClass);
                
                URI sourceURI = EcoreUtil.getURI(source);
                // EcoreUtil.getURI combines the resource URI with the object's fragment; when it
                // yields null, a fixed placeholder string is stored instead, and that placeholder
                // has no fragment for the fallback search in findEObjectRobustly.
                String sourceUriStr = sourceURI != null ? sourceURI.toString() : "unknown_src";
                linkObj.eSet(matrixLinkClass.getEStructuralFeature("sourceUri"), sourceUriStr);
                // Labels are stored as plain strings for each end; convertFromDynamicEMF never
                // reads them back.
                linkObj.eSet(matrixLinkClass.getEStructuralFeature("sourceName"), getLabel(source));

                URI targetURI = EcoreUtil.getURI(target);
                String targetUriStr = targetURI != null ? targetURI.toString() : "unknown_tgt";
                linkObj.eSet(matrixLinkClass.getEStructuralFeature("targetUri"), targetUriStr);
                linkObj.eSet(matrixLinkClass.getEStructuralFeature("targetName"), getLabel(target));
                
                // The id joins both URIs, so a.xmi#s1 and b.xmi#t1 give a.xmi#s1___b.xmi#t1; each
                // target appears once per source map, so each pair produces one link object.
                linkObj.eSet(matrixLinkClass.getEStructuralFeature("id"), sourceUriStr + "___" + targetUriStr);
                // The relation type is copied as stored, which may be several types already
                // joined, such as X, Trace.
                linkObj.eSet(matrixLinkClass.getEStructuralFeature("relationType"), relationType);

                linksList.add(linkObj);
            }
        }
        
        // Persist the active suspicions
        List<String> warned = SuspicionEngine.getInstance().getWarnedElementUris();
        System.out.println("[Coreqt] Saving Matrix. Active suspicions in memory: " + (warned != null ? warned.size() : 0));
        if (warned != null && !warned.isEmpty()) {
            EStructuralFeature suspectsFeature = traceabilityMatrixClass.getEStructuralFeature("suspects");
            if (suspectsFeature != null) {
                List<String> suspectsList = (List<String>) matrixObj.eGet(suspectsFeature);
                suspectsList.addAll(warned);
                System.out.println("[Coreqt] Successfully serialized " + warned.size() + " suspicions to DynamicEMF.");
            } else {
                System.err.println("[Coreqt] ERROR: suspectsFeat is null in DynamicEMF schema!");
            }
        }

        // Persist approved links
        List<String> approvedLinks = SuspicionEngine.getInstance().getApprovedLinksUris();
        if (approvedLinks != null && !approvedLinks.isEmpty()) {
            EStructuralFeature approvedFeat = traceabilityMatrixClass.getEStructuralFeature("approvedLinks");
            if (approvedFeat != null) {
                List<String> approvedList = (List<String>) matrixObj.eGet(approvedFeat);
                approvedList.addAll(approvedLinks);
            }
        }

        return matrixObj;
    }

    /**
     * Tries to find an EObject in the ResourceSet using multiple strategies.
     */
    private static EObject findEObjectRobustly(ResourceSet resourceSet, String uriStr) {
        // Null or empty strings resolve to nothing without touching the ResourceSet.
        if (uriStr == null || uriStr.isEmpty()) return null;
        try {
            URI uri = URI.createURI(uriStr);
            EObject obj = null;
            
            try {
                // Passing true lets the ResourceSet load the referenced resource on demand; a
                // failed load throws, and the exception is swallowed so the fragment fallback
                // still runs.
                obj = resourceSet.getEObject(uri, true);
            } catch (Exception e) {
                // Ignore and try the fragment lookup
            }

            if (obj != null) return obj;

            // Fallback: search by fragment in all resources
            String fragment = uri.fragment();
            if (fragment != null && !fragment.isEmpty()) {
                for (Resource res : resourceSet.getResources()) {
                    try {
                        EObject found = res.getEObject(fragment);
                        if (found != null) {
                            return found;
                        }
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
            }
        } catch (Exception e) {
            // URI.createURI rejects malformed text with an exception, and that case ends here as
            // null.
            return null;
        }
        return null;
    }

    public static TraceabilityMatrix convertFromDynamicEMF(EObject matrixObj, ResourceSet resourceSet) {
        TraceabilityMatrix matrix = new TraceabilityMatrix();
        // The class is checked by name rather than identity, so a model loaded with its own copy
        // of the package is still accepted; anything else yields an empty matrix.
        if (matrixObj == null || !matrixObj.eClass().getName().equals("TraceabilityMatrix")) return matrix;

        EStructuralFeature linksFeature = matrixObj.eClass().getEStructuralFeature("links");
        // All features are looked up through the loaded object's own EClass, so this method does
        // not depend on init having run.
        List<EObject> linksList = (List<EObject>) matrixObj.eGet(linksFeature);
        for (EObject linkObj : linksList) {
            String sourceUriStr = (String) linkObj.eGet(linkObj.eClass().getEStructuralFeature("sourceUri"));
            String targetUriStr = (String) linkObj.eGet(linkObj.eClass().getEStructuralFeature("targetUri"));
            String relationType = (String) linkObj.eGet(linkObj.eClass().getEStructuralFeature("relationType"));

            EObject source = null;
            EObject target = null;

            if (sourceUriStr != null && !sourceUriStr.isEmpty()) {
                source = findEObjectRobustly(resourceSet, sourceUriStr);
            }

            if (targetUriStr != null && !targetUriStr.isEmpty()) {
                target = findEObjectRobustly(resourceSet, targetUriStr);
            }

            // A link is kept only when both ends resolve and a type is present; links that fail
            // any of these checks are dropped without a message.
            if (source != null && target != null && relationType != null) {
                matrix.addLink(source, target, relationType);
            }
        }
        
        // Restore ACTIVE suspicions into the engine
        EStructuralFeature suspectsFeature = matrixObj.eClass().getEStructuralFeature("suspects");
        // The null checks let a model whose class lacks these features load with its links only.
        if (suspectsFeature != null) {
            List<String> suspectsList = (List<String>) matrixObj.eGet(suspectsFeature);
            if (suspectsList != null && !suspectsList.isEmpty()) {
                // Suspicions are handed the ResourceSet so the engine can resolve them itself,
                // while approved links below are passed as plain strings.
                SuspicionEngine.getInstance().restoreWarnedElements(suspectsList, resourceSet);
            }
        }

        // Restore approved links
        EStructuralFeature approvedFeat = matrixObj.eClass().getEStructuralFeature("approvedLinks");
        if (approvedFeat != null) {
            List<String> approvedList = (List<String>) matrixObj.eGet(approvedFeat);
            if (approvedList != null && !approvedList.isEmpty()) {
                SuspicionEngine.getInstance().restoreApprovedLinks(approvedList);
            }
        }

        return matrix;
    }
}
