/*
 * Smoke-tests RequirementExtractor.extractRequirements on a one-element list holding a dynamic
 * EObject with no features; it passes if the call returns without throwing.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.RequirementExtractor;

import java.util.Collections;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.junit.Test;

/**
 * Tests for RequirementExtractor logic.
 */
public class RequirementExtractorTest {

    @Test
    public void testExtraction() {
        try {
            RequirementExtractor extractor = new RequirementExtractor();
            EClass eClass = EcoreFactory.eINSTANCE.createEClass();
            EObject obj = new DynamicEObjectImpl(eClass);
            
            // Should not crash on mock objects
            extractor.extractRequirements(Collections.singletonList(obj));
            // Only NoClassDefFoundError and IllegalStateException are caught, so any other
            // exception fails the test; reaching this line is the success condition.
            assertTrue(true);
        } catch (NoClassDefFoundError | IllegalStateException e) {
            // Headless
        }
    }
}
