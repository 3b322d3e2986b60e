/*
 * Runs ImpactAnalysisEngine.analyzeImpactTree with a depth of 2 on a DynamicEObjectImpl of an
 * empty, unnamed EClass. It expects a root node with no children, since the element has no
 * contents or traces to follow. Missing classes are caught; an exception from the engine fails the
 * test.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorrefen.coreqt.engine.ImpactAnalysisEngine;
import com.dorrefen.coreqt.engine.ImpactAnalysisEngine.ImpactNode;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.junit.Test;

/**
 * ImpactAnalysisTest — verifies that ImpactAnalysisEngine instantiates
 * and can process a non-null root without exceptions.
 */
public class ImpactAnalysisTest {
    @Test
    public void testImpactAnalysis() {
        try {
            ImpactAnalysisEngine engine = new ImpactAnalysisEngine();
            EClass ec = EcoreFactory.eINSTANCE.createEClass();
            EObject dummy = new DynamicEObjectImpl(ec);
            ImpactNode result = engine.analyzeImpactTree(dummy, 2);
            assertNotNull(result);
            assertEquals(0, result.children.size());
        } catch (NoClassDefFoundError e) {
            // Skip if headless
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
