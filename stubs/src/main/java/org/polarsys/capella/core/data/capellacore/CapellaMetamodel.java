/*
 * A stand-in for the Capella and Requirements metamodels: two EPackages built in code, whose
 * factories make objects that implement the interfaces the project imports, so .capella XMI files
 * load as typed objects. Every element has the ID attribute id.
 *   capella:      CapellaElement (id, ownedElements, outgoingTraces, incomingTraces), NamedElement
 *                 (name), SystemAnalysis, LogicalArchitecture, SystemFunction, LogicalFunction,
 *                 LogicalComponent, FunctionRealization (sourceElement, targetElement)
 *   requirements: Requirement (ReqIF attributes, ownedRelations), AbstractRelation (target,
 *                 relationType), InternalRelation, CapellaIncomingRelation,
 *                 CapellaOutgoingRelation, RelationType (ReqIFLongName)
 */
package org.polarsys.capella.core.data.capellacore;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.polarsys.capella.common.data.modellingcore.AbstractTrace;
import org.polarsys.capella.common.data.modellingcore.TraceableElement;
import org.polarsys.capella.vp.requirements.CapellaRequirements.CapellaIncomingRelation;
import org.polarsys.capella.vp.requirements.CapellaRequirements.CapellaOutgoingRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.AbstractRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.InternalRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

/**
 * Builds two dynamic EPackages on the first call to init and registers them under their namespace
 * URIs, so XMI files using those URIs resolve to these classes. Each package's Factory picks a
 * Java wrapper by EClass name, and each wrapper implements a stub interface by reading its feature
 * by name through get. Any class the switch does not name, including RelationType's siblings in
 * the capella package, becomes a Named object.
 */
public final class CapellaMetamodel {

    public static final String CAPELLA_NS_URI = "http://stand-in/capella/1.0";
    public static final String REQUIREMENTS_NS_URI = "http://stand-in/requirements/1.0";

    private static EPackage capella;
    private static EPackage requirements;

    private CapellaMetamodel() {
    }

    /** Builds and registers both packages once. */
    public static synchronized void init() {
        // Later calls return at once, so create can call init every time without rebuilding or
        // re-registering the packages.
        if (capella != null) {
            return;
        }
        capella = newPackage("capella", CAPELLA_NS_URI);
        requirements = newPackage("requirements", REQUIREMENTS_NS_URI);

        EClass element = newClass(capella, "CapellaElement", true);
        attribute(element, "id").setID(true);
        reference(element, "ownedElements", EcorePackage.Literals.EOBJECT, true, true);
        EClass named = newClass(capella, "NamedElement", true, element);
        attribute(named, "name");
        for (String name : new String[] { "SystemAnalysis", "LogicalArchitecture", "SystemFunction", "LogicalFunction", "LogicalComponent" }) {
            newClass(capella, name, false, named);
        }
        EClass realization = newClass(capella, "FunctionRealization", false, element);
        EReference outgoing = reference(element, "outgoingTraces", realization, true, false);
        EReference incoming = reference(element, "incomingTraces", realization, true, false);
        EReference source = reference(realization, "sourceElement", element, false, false);
        EReference target = reference(realization, "targetElement", element, false, false);
        // With these opposites, loading a FunctionRealization whose sourceElement is A also adds
        // it to A's outgoingTraces. Because the element-side list is transient, only the trace
        // side is written to or read from XMI.
        opposites(outgoing, source);
        opposites(incoming, target);

        EClass requirement = newClass(requirements, "Requirement", false);
        for (String name : new String[] { "id", "ReqIFIdentifier", "ReqIFForeignID", "ReqIFName", "ReqIFLongName", "ReqIFText" }) {
            attribute(requirement, name).setID("id".equals(name));
        }
        EClass relationType = newClass(requirements, "RelationType", false);
        attribute(relationType, "id").setID(true);
        attribute(relationType, "ReqIFLongName");
        EClass relation = newClass(requirements, "AbstractRelation", true);
        attribute(relation, "id").setID(true);
        reference(relation, "target", EcorePackage.Literals.EOBJECT, false, false);
        reference(relation, "relationType", relationType, false, false);
        reference(requirement, "ownedRelations", relation, true, true);
        for (String name : new String[] { "InternalRelation", "CapellaIncomingRelation", "CapellaOutgoingRelation" }) {
            newClass(requirements, name, false, relation);
        }
        EPackage.Registry.INSTANCE.put(CAPELLA_NS_URI, capella);
        EPackage.Registry.INSTANCE.put(REQUIREMENTS_NS_URI, requirements);
    }

    /** Creates an object of the named class of either package. */
    public static EObject create(String className) {
        init();
        EClassifier c = capella.getEClassifier(className);
        // A name found in neither package leaves eClass null, so the next line throws a
        // NullPointerException.
        EClass eClass = (EClass) (c != null ? c : requirements.getEClassifier(className));
        return eClass.getEPackage().getEFactoryInstance().create(eClass);
    }

    private static EPackage newPackage(String name, String nsURI) {
        EPackage pkg = EcoreFactory.eINSTANCE.createEPackage();
        pkg.setName(name);
        pkg.setNsPrefix(name);
        pkg.setNsURI(nsURI);
        pkg.setEFactoryInstance(new Factory());
        return pkg;
    }

    private static EClass newClass(EPackage pkg, String name, boolean isAbstract, EClass... superTypes) {
        EClass eClass = EcoreFactory.eINSTANCE.createEClass();
        eClass.setName(name);
        eClass.setAbstract(isAbstract);
        for (EClass superType : superTypes) {
            eClass.getESuperTypes().add(superType);
        }
        pkg.getEClassifiers().add(eClass);
        return eClass;
    }

    private static EAttribute attribute(EClass owner, String name) {
        EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
        attribute.setName(name);
        attribute.setEType(EcorePackage.Literals.ESTRING);
        owner.getEStructuralFeatures().add(attribute);
        return attribute;
    }

    private static EReference reference(EClass owner, String name, EClass type, boolean many, boolean containment) {
        EReference reference = EcoreFactory.eINSTANCE.createEReference();
        reference.setName(name);
        reference.setEType(type);
        reference.setUpperBound(many ? -1 : 1);
        reference.setContainment(containment);
        owner.getEStructuralFeatures().add(reference);
        return reference;
    }

    private static void opposites(EReference derived, EReference stored) {
        derived.setEOpposite(stored);
        stored.setEOpposite(derived);
        derived.setTransient(true);
    }

    private static Object get(EObject object, String feature) {
        return object.eGet(object.eClass().getEStructuralFeature(feature));
    }

    private static class Factory extends EFactoryImpl {

        @Override
        public EObject create(EClass eClass) {
            switch (eClass.getName()) {
            case "FunctionRealization":
                return new Trace(eClass);
            case "Requirement":
                return new Req(eClass);
            case "InternalRelation":
                return new Internal(eClass);
            case "CapellaIncomingRelation":
                return new Incoming(eClass);
            case "CapellaOutgoingRelation":
                return new Outgoing(eClass);
            case "RelationType":
                return new DynamicEObjectImpl(eClass);
            default:
                return new Named(eClass);
            }
        }
    }

    private static class Element extends DynamicEObjectImpl implements CapellaElement {

        Element(EClass eClass) {
            super(eClass);
        }

        @Override
        @SuppressWarnings("unchecked")
        public EList<AbstractTrace> getOutgoingTraces() {
            return (EList<AbstractTrace>) get(this, "outgoingTraces");
        }

        @Override
        @SuppressWarnings("unchecked")
        public EList<AbstractTrace> getIncomingTraces() {
            return (EList<AbstractTrace>) get(this, "incomingTraces");
        }
    }

    private static class Named extends Element implements NamedElement {

        Named(EClass eClass) {
            super(eClass);
        }

        @Override
        public String getName() {
            return (String) get(this, "name");
        }
    }

    private static class Trace extends Element implements AbstractTrace {

        Trace(EClass eClass) {
            super(eClass);
        }

        @Override
        public TraceableElement getSourceElement() {
            return (TraceableElement) get(this, "sourceElement");
        }

        @Override
        public TraceableElement getTargetElement() {
            return (TraceableElement) get(this, "targetElement");
        }
    }

    private static class Req extends DynamicEObjectImpl implements Requirement {

        Req(EClass eClass) {
            super(eClass);
        }

        @Override
        public String getReqIFIdentifier() {
            return (String) get(this, "ReqIFIdentifier");
        }

        @Override
        public String getReqIFForeignID() {
            return (String) get(this, "ReqIFForeignID");
        }

        @Override
        public String getReqIFName() {
            return (String) get(this, "ReqIFName");
        }

        @Override
        public String getReqIFLongName() {
            return (String) get(this, "ReqIFLongName");
        }

        @Override
        public String getReqIFText() {
            return (String) get(this, "ReqIFText");
        }

        @Override
        @SuppressWarnings("unchecked")
        public EList<AbstractRelation> getOwnedRelations() {
            return (EList<AbstractRelation>) get(this, "ownedRelations");
        }
    }

    private static class Relation extends DynamicEObjectImpl {

        Relation(EClass eClass) {
            super(eClass);
        }

        public EObject getTarget() {
            return (EObject) get(this, "target");
        }
    }

    private static class Internal extends Relation implements InternalRelation {

        Internal(EClass eClass) {
            super(eClass);
        }
    }

    private static class Incoming extends Relation implements CapellaIncomingRelation {

        Incoming(EClass eClass) {
            super(eClass);
        }
    }

    private static class Outgoing extends Relation implements CapellaOutgoingRelation {

        Outgoing(EClass eClass) {
            super(eClass);
        }
    }
}
