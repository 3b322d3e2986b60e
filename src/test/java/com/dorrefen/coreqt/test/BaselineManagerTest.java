/*
 * Exercises the BaselineManager singleton against its baselines directory on disk. It builds
 * TraceabilityMatrix objects from dynamic EMF elements, saves them as named baselines, lists them
 * and compares pairs of them. Each persistence test adds a System.currentTimeMillis() suffix to
 * its baseline names so runs do not clash with files already present, then makes the written
 * <name>.json files writable and deletes them. Some bodies catch only NoClassDefFoundError, so they
 * pass quietly where platform classes are absent; the persistence tests turn any Exception into a
 * failure. The SnapshotEntry and BaselineDelta tests need no platform and have no such guard.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.BaselineManager;
import com.dorrefen.coreqt.model.TraceabilityMatrix;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.junit.Test;

/**
 * Tests for BaselineManager: persistence, snapshot creation
 * and delta comparison.
 */
public class BaselineManagerTest {

    /**
     * Passes when two getInstance calls return the identical object; assertSame compares
     * references, not equality.
     */
    @Test
    public void testBaselineManagerSingleton() {
        try {
            BaselineManager mgr = BaselineManager.getInstance();
            assertNotNull("BaselineManager instance should not be null", mgr);
            assertSame("getInstance should return same instance", mgr, BaselineManager.getInstance());
        } catch (NoClassDefFoundError e) {
            // Headless env — skip
        }
    }

    @Test
    public void testBaselinesDirectoryCreation() {
        try {
            BaselineManager mgr = BaselineManager.getInstance();
            // The test expects the directory to exist right after this call, even on a first run,
            // and an ordinary file at that path would fail the isDirectory check.
            java.io.File dir = mgr.getBaselinesDir();
            assertNotNull("Baselines dir should not be null", dir);
            assertTrue("Baselines dir should exist", dir.exists());
            assertTrue("Baselines dir should be a directory", dir.isDirectory());
        } catch (NoClassDefFoundError e) {
            // Headless env — skip
        }
    }

    @Test
    public void testCreateBaselineFromMatrix() {
        try {
            BaselineManager mgr = BaselineManager.getInstance();
            TraceabilityMatrix matrix = new TraceabilityMatrix();

            // Create a mock source element
            EClass eClass = EcoreFactory.eINSTANCE.createEClass();
            eClass.setName("MockComponent");
            EcoreFactory.eINSTANCE.createEPackage().getEClassifiers().add(eClass);

            // The attribute is added to the EClass before any DynamicEObjectImpl is built from it,
            // so the eSet below finds nameAttr among the class's features.
            EAttribute nameAttr = EcoreFactory.eINSTANCE.createEAttribute();
            nameAttr.setName("name");
            nameAttr.setEType(EcorePackage.eINSTANCE.getEString());
            eClass.getEStructuralFeatures().add(nameAttr);

            EObject source = new DynamicEObjectImpl(eClass);
            source.eSet(nameAttr, "FlightControlUnit");

            // Only a source is added, with no targets or links, so the baseline records a single
            // element that has no links.
            matrix.addSource(source);

            // The millisecond suffix keeps the name unique per run; a suffix of 1234, for example,
            // gives TEST_BASELINE_1234 and a file TEST_BASELINE_1234.json.
            String baselineName = "TEST_BASELINE_" + System.currentTimeMillis();
            mgr.createBaseline(baselineName, matrix);

            // The baseline file should now exist
            java.io.File baselineFile = new java.io.File(mgr.getBaselinesDir(), baselineName + ".json");
            // The path is rebuilt here as baselinesDir/<name>.json, so the test depends on
            // createBaseline writing exactly that file name.
            assertTrue("Baseline JSON file should exist", baselineFile.exists());

            // It should appear in the list
            List<String> baselines = mgr.listBaselines();
            // The bare baselineName is looked up, so listBaselines is expected to return names
            // without the .json extension.
            assertTrue("Baseline should be listed", baselines.contains(baselineName));

            // Clean up test baseline
            baselineFile.setWritable(true);
            // Write permission is restored first so that the delete also works where a read-only
            // file cannot be removed, as on Windows.
            baselineFile.delete();
        } catch (NoClassDefFoundError | Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void testCompareBaselinesDetectsModification() {
        try {
            BaselineManager mgr = BaselineManager.getInstance();

            // Build a shared EClass for the synthetic elements
            EClass eClass = EcoreFactory.eINSTANCE.createEClass();
            eClass.setName("LogicalComponent");
            EcoreFactory.eINSTANCE.createEPackage().getEClassifiers().add(eClass);
            EAttribute nameAttr = EcoreFactory.eINSTANCE.createEAttribute();
            nameAttr.setName("name");
            nameAttr.setEType(EcorePackage.eINSTANCE.getEString());
            eClass.getEStructuralFeatures().add(nameAttr);

            // Baseline A: source element with name "SensorModule_v1"
            EObject el1 = new DynamicEObjectImpl(eClass);
            el1.eSet(nameAttr, "SensorModule_v1");

            TraceabilityMatrix matrixA = new TraceabilityMatrix();
            matrixA.addSource(el1);

            // Baseline B: source element with a different name (simulating modification)
            EObject el2 = new DynamicEObjectImpl(eClass);
            el2.eSet(nameAttr, "SensorModule_v2");

            TraceabilityMatrix matrixB = new TraceabilityMatrix();
            matrixB.addSource(el2);

            String nameA = "TEST_A_" + System.currentTimeMillis();
            // Both names can get the same millisecond, but the TEST_A_ and TEST_B_ prefixes keep
            // the two file names apart.
            String nameB = "TEST_B_" + System.currentTimeMillis();
            mgr.createBaseline(nameA, matrixA);
            mgr.createBaseline(nameB, matrixB);

            // Only a non-empty result is required; the status, count and content of the deltas are
            // not checked.
            List<BaselineManager.BaselineDelta> deltas = mgr.compareBaselines(nameA, nameB);
            assertNotNull("Deltas should not be null", deltas);
            assertFalse("Deltas should not be empty", deltas.isEmpty());

            // Clean up
            new java.io.File(mgr.getBaselinesDir(), nameA + ".json").setWritable(true);
            new java.io.File(mgr.getBaselinesDir(), nameA + ".json").delete();
            new java.io.File(mgr.getBaselinesDir(), nameB + ".json").setWritable(true);
            new java.io.File(mgr.getBaselinesDir(), nameB + ".json").delete();
        } catch (NoClassDefFoundError | Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void testCompareBaselinesSummaryByType() {
        try {
            BaselineManager mgr = BaselineManager.getInstance();

            EClass eClass = EcoreFactory.eINSTANCE.createEClass();
            eClass.setName("PhysicalComponent");
            EcoreFactory.eINSTANCE.createEPackage().getEClassifiers().add(eClass);
            EAttribute nameAttr = EcoreFactory.eINSTANCE.createEAttribute();
            nameAttr.setName("name");
            nameAttr.setEType(EcorePackage.eINSTANCE.getEString());
            eClass.getEStructuralFeatures().add(nameAttr);

            EObject el = new DynamicEObjectImpl(eClass);
            el.eSet(nameAttr, "Processor");

            TraceabilityMatrix matrixA = new TraceabilityMatrix();
            matrixA.addSource(el);

            // Baseline B: empty
            TraceabilityMatrix matrixB = new TraceabilityMatrix();

            String nameA = "TEST_SUMM_A_" + System.currentTimeMillis();
            String nameB = "TEST_SUMM_B_" + System.currentTimeMillis();
            // Baseline A holds one source and B holds none, so the element is present on one side
            // only.
            mgr.createBaseline(nameA, matrixA);
            mgr.createBaseline(nameB, matrixB);

            // Only a non-null result is asserted; the map's keys and the meaning of each int[] are
            // not checked here.
            Map<String, int[]> summary = mgr.compareBaselinesSummaryByType(nameA, nameB);
            assertNotNull("Summary should not be null", summary);

            // Clean up
            new java.io.File(mgr.getBaselinesDir(), nameA + ".json").setWritable(true);
            new java.io.File(mgr.getBaselinesDir(), nameA + ".json").delete();
            new java.io.File(mgr.getBaselinesDir(), nameB + ".json").setWritable(true);
            new java.io.File(mgr.getBaselinesDir(), nameB + ".json").delete();
        } catch (NoClassDefFoundError | Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void testSnapshotEntryFields() {
        // Verify the snapshot entry collections are initialized and empty
        BaselineManager.SnapshotEntry entry = new BaselineManager.SnapshotEntry();
        // The no-argument constructor must leave both collections non-null and empty, so code can
        // add to them without a null check.
        assertNotNull("linkedTargets should be initialized", entry.linkedTargets);
        assertNotNull("linkedTargetTypes should be initialized", entry.linkedTargetTypes);
        assertTrue("linkedTargets should start empty", entry.linkedTargets.isEmpty());
        assertTrue("linkedTargetTypes should start empty", entry.linkedTargetTypes.isEmpty());
    }

    @Test
    public void testBaselineDeltaConstructors() {
        // Test both constructors of BaselineDelta
        BaselineManager.BaselineDelta shortDelta =
            new BaselineManager.BaselineDelta("MODIFIED", "MyElement", "Attributes changed");
        // The three-argument constructor fills status, elementLabel and details; elementId and
        // elementType are not checked for it.
        assertEquals("MODIFIED", shortDelta.status);
        assertEquals("MyElement", shortDelta.elementLabel);
        assertEquals("Attributes changed", shortDelta.details);

        BaselineManager.BaselineDelta fullDelta =
            new BaselineManager.BaselineDelta(
                "ADDED", "uri://123", "LogicalComponent", "FlightController", "Added in CDR");
        // The five-argument form takes the id and the type between status and label, in that
        // order.
        assertEquals("ADDED", fullDelta.status);
        assertEquals("uri://123", fullDelta.elementId);
        assertEquals("LogicalComponent", fullDelta.elementType);
        assertEquals("FlightController", fullDelta.elementLabel);
        assertEquals("Added in CDR", fullDelta.details);
    }

    @Test
    public void testListBaselines() {
        try {
            BaselineManager mgr = BaselineManager.getInstance();
            List<String> baselines = mgr.listBaselines();
            // Should never return null, even if directory is empty
            assertNotNull("listBaselines should never return null", baselines);
        } catch (NoClassDefFoundError e) {
            // Headless env — skip
        }
    }
}
