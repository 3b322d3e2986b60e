/*
 * A stand-in for the GMF notation package and factory: View, Node (element, containment
 * layoutConstraint) and Bounds (x, y, width, height) as EMF objects built in code, so diagram
 * moves are recorded and undone like any model change.
 */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class NotationFactory extends EFactoryImpl {

    public static final NotationFactory eINSTANCE = new NotationFactory();

    private final EClass viewClass;
    private final EClass nodeClass;
    private final EClass boundsClass;

    private NotationFactory() {
        EcoreFactory f = EcoreFactory.eINSTANCE;
        EPackage pkg = f.createEPackage();
        pkg.setName("notation");
        pkg.setNsPrefix("notation");
        pkg.setNsURI("http://stand-in/gmf/notation");
        viewClass = f.createEClass();
        viewClass.setName("View");
        EReference element = f.createEReference();
        element.setName("element");
        element.setEType(EcorePackage.Literals.EOBJECT);
        // View holds only its element reference here; GMF's View also has type, children, edges,
        // styles and more.
        viewClass.getEStructuralFeatures().add(element);
        boundsClass = f.createEClass();
        boundsClass.setName("Bounds");
        // Bounds is built directly from four ints here; in GMF it inherits x and y from Location
        // and width and height from Size.
        for (String name : new String[] { "x", "y", "width", "height" }) {
            EAttribute attribute = f.createEAttribute();
            attribute.setName(name);
            attribute.setEType(EcorePackage.Literals.EINT);
            boundsClass.getEStructuralFeatures().add(attribute);
        }
        nodeClass = f.createEClass();
        nodeClass.setName("Node");
        nodeClass.getESuperTypes().add(viewClass);
        EReference constraint = f.createEReference();
        constraint.setName("layoutConstraint");
        constraint.setEType(boundsClass);
        constraint.setContainment(true);
        nodeClass.getEStructuralFeatures().add(constraint);
        pkg.getEClassifiers().add(viewClass);
        pkg.getEClassifiers().add(nodeClass);
        pkg.getEClassifiers().add(boundsClass);
        pkg.setEFactoryInstance(this);
        EPackage.Registry.INSTANCE.put(pkg.getNsURI(), pkg);
    }

    @Override
    public EObject create(EClass eClass) {
        if (eClass == nodeClass) {
            return new NodeImpl(eClass);
        }
        // A class outside this package gets a plain dynamic object here, whereas a generated GMF
        // factory throws IllegalArgumentException for it.
        return eClass == boundsClass ? new BoundsImpl(eClass) : new DynamicEObjectImpl(eClass);
    }

    public Node createNode() {
        return (Node) create(nodeClass);
    }

    public Bounds createBounds() {
        return (Bounds) create(boundsClass);
    }

    private static Object get(EObject object, String feature) {
        return object.eGet(object.eClass().getEStructuralFeature(feature));
    }

    private static class NodeImpl extends DynamicEObjectImpl implements Node {

        NodeImpl(EClass eClass) {
            super(eClass);
        }

        @Override
        public EObject getElement() {
            return (EObject) get(this, "element");
        }

        @Override
        public EObject getLayoutConstraint() {
            return (EObject) get(this, "layoutConstraint");
        }
    }

    private static class BoundsImpl extends DynamicEObjectImpl implements Bounds {

        BoundsImpl(EClass eClass) {
            super(eClass);
        }

        @Override
        public int getX() {
            return (Integer) get(this, "x");
        }

        @Override
        public void setX(int value) {
            eSet(eClass().getEStructuralFeature("x"), value);
        }

        @Override
        public int getY() {
            return (Integer) get(this, "y");
        }

        @Override
        public void setY(int value) {
            eSet(eClass().getEStructuralFeature("y"), value);
        }

        @Override
        public int getWidth() {
            return (Integer) get(this, "width");
        }

        @Override
        public int getHeight() {
            return (Integer) get(this, "height");
        }
    }
}
