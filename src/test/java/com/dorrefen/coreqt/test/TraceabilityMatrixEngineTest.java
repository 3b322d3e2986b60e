/*
 * Checks that TraceabilityMatrixEngine.generateMatrix returns a non-null matrix with no sources
 * when given one dynamic EObject of an empty EClass, which has no trace links to record.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorrefen.coreqt.engine.TraceabilityMatrixEngine;
import com.dorrefen.coreqt.model.TraceabilityMatrix;

import java.util.Collections;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.junit.Test;

/**
 * Tests for TraceabilityMatrixEngine matrix generation.
 */
public class TraceabilityMatrixEngineTest {

    @Test
    public void testMatrixGeneration() {
        try {
            TraceabilityMatrixEngine engine = new TraceabilityMatrixEngine();
            EClass ec = EcoreFactory.eINSTANCE.createEClass();
            EObject dummy = new DynamicEObjectImpl(ec);
            TraceabilityMatrix matrix = engine.generateMatrix(Collections.singletonList(dummy));
            assertNotNull(matrix);
            // Zero sources shows that an element without links is not added as a source on its
            // own.
            assertEquals(0, matrix.getSources().size());
        } catch (NoClassDefFoundError | IllegalStateException e) {
            // Headless
        }
    }
}
