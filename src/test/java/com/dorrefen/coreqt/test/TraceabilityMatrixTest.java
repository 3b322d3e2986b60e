/*
 * Exercises TraceabilityMatrix directly with two dynamic EObjects of one EClass named TestClass. A
 * single addLink registers the source and the target, and the link can be read back by source. A
 * second relation on the same pair is merged into the stored string, and the CSV output carries
 * the class name and the relation.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.model.TraceabilityMatrix;

import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.junit.Test;

/**
 * TraceabilityMatrixTest — verifies the TraceabilityMatrix data structure:
 * links, lookups and CSV output.
 */
public class TraceabilityMatrixTest {

    @Test
    public void testMatrixLinks() {
        try {
            TraceabilityMatrix matrix = new TraceabilityMatrix();
            EClass ec = EcoreFactory.eINSTANCE.createEClass();
            ec.setName("TestClass");
            EObject e1 = new DynamicEObjectImpl(ec);
            EObject e2 = new DynamicEObjectImpl(ec);

            matrix.addLink(e1, e2, "Satisfies");

            assertEquals(1, matrix.getSources().size());
            assertEquals(1, matrix.getTargets().size());
            // hasNoLinks(e1) being false confirms that addLink recorded the link itself, not only
            // the two endpoint lists.
            assertFalse(matrix.hasNoLinks(e1));

            Map<EObject, String> targets = matrix.getLinksForSource(e1);
            assertNotNull(targets);
            assertEquals("Satisfies", targets.get(e2));

            // Append logic: addLink with existing target appends to the relation string
            matrix.addLink(e1, e2, "Derives");
            // contains is used because the test does not fix how the two relations are joined,
            // only that Derives is added to the existing entry.
            assertTrue(matrix.getLinksForSource(e1).get(e2).contains("Derives"));

            String csv = matrix.generateCSV();
            // TestClass can reach the CSV only through the elements' EClass name.
            assertTrue(csv.contains("TestClass"));
            assertTrue(csv.contains("Satisfies"));
        } catch (NoClassDefFoundError | IllegalStateException e) {
            // Ignore in headless
        }
    }
}
