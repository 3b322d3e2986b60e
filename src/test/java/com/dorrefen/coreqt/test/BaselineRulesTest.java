/*
 * The rules the baseline jobs rest on: each kind of delta between two semantic snapshots, their
 * count per element type, the elements one link away from a change, one link per owned relation,
 * and the older file layout.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.BaselineManager;
import com.dorrefen.coreqt.engine.BaselineManager.BaselineDelta;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.Session;
import org.junit.Test;
import org.polarsys.capella.core.data.capellacore.CapellaMetamodel;

public class BaselineRulesTest {

    /**
     * Sorting the lines makes the assertions independent of the order in which the deltas are
     * returned.
     */
    private static List<String> describe(List<BaselineDelta> deltas) {
        List<String> text = new ArrayList<>();
        for (BaselineDelta delta : deltas) {
            text.add(delta.status + " " + delta.elementId + " " + delta.details);
        }
        Collections.sort(text);
        return text;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void snapshotsCompareCountAndPropagateOneLink() throws Exception {
        Session session = TestWorkspace.openSample(TestWorkspace.newProject());
        ResourceSet model = session.getTransactionalEditingDomain().getResourceSet();
        BaselineManager manager = BaselineManager.getInstance();
        String before = "RULES_A_" + System.nanoTime();
        String after = "RULES_B_" + System.nanoTime();
        manager.createSemanticBaseline(before, model, null);

        // Three changes between the snapshots: lf-power is renamed, a new function lf-new is added
        // under la, and req-3 gains a relation targeting lf-power. The additions run in a
        // RecordingCommand because the editing domain is transactional.
        TestWorkspace.edit(TestWorkspace.element(session, "lf-power"), "name", "Supply Power");
        EObject architecture = TestWorkspace.element(session, "la");
        EObject requirement = TestWorkspace.element(session, "req-3");
        EObject function = CapellaMetamodel.create("LogicalFunction");
        function.eSet(function.eClass().getEStructuralFeature("id"), "lf-new");
        EObject relation = CapellaMetamodel.create("CapellaOutgoingRelation");
        relation.eSet(relation.eClass().getEStructuralFeature("target"), TestWorkspace.element(session, "lf-power"));
        TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
        domain.getCommandStack().execute(new RecordingCommand(domain) {
            @Override
            protected void doExecute() {
                ((List<EObject>) architecture.eGet(architecture.eClass().getEStructuralFeature("ownedElements"))).add(function);
                ((List<EObject>) requirement.eGet(requirement.eClass().getEStructuralFeature("ownedRelations"))).add(relation);
            }
        });
        manager.createSemanticBaseline(after, model, null);

        List<BaselineDelta> deltas = manager.compareBaselines(before, after);
        // Each change appears once with its own status: the new function as ADDED, the new
        // relation as a link change on its owner req-3 rather than on lf-power, and the rename as
        // MODIFIED with the old and new names.
        assertEquals(Arrays.asList("ADDED lf-new Added in " + after, "LINK_CHANGED req-3 Links: +1 / -0",
                "MODIFIED lf-power Attributes changed (renamed: \"Provide Power\" \u00e2\u2020\u2019 \"Supply Power\")"), describe(deltas));
        // Swapping the arguments turns the addition into a removal, named after the baseline
        // passed second.
        assertTrue(describe(manager.compareBaselines(after, before)).contains("REMOVED lf-new Removed in " + before));

        // Each type maps to counts in the order added, removed, modified, link changed:
        // LogicalFunction has lf-new added and lf-power modified, giving [1, 0, 1, 0], and
        // Requirement has only req-3's link change, giving [0, 0, 0, 1].
        Map<String, int[]> byType = manager.compareBaselinesSummaryByType(before, after);
        assertEquals("[1, 0, 1, 0]", Arrays.toString(byType.get("LogicalFunction")));
        assertEquals("[0, 0, 0, 1]", Arrays.toString(byType.get("Requirement")));

        // One hop from each changed element; changed elements themselves are not listed
        Map<String, String> impacted = manager.computeImpactedElements(after, deltas);
        // Exactly two elements are impacted, listed in descending key order: sf-fly, reached from
        // the renamed lf-power through a FunctionRealization, and lf-telemetry, reached from req-3
        // through an incoming relation; each value names the changed element by its current label.
        assertEquals(Arrays.asList("sf-fly", "lf-telemetry"), new ArrayList<>(new java.util.TreeMap<>(impacted).descendingKeySet()));
        assertTrue(impacted.get("sf-fly").endsWith(" impacted by Supply Power (MODIFIED) via FunctionRealization"));
        assertTrue(impacted.get("lf-telemetry").endsWith(" impacted by The drone shall send telemetry every second. (LINK_CHANGED) via CapellaIncomingRelation"));
    }

    @Test
    public void aRequirementsOwnedRelationsAreEachOneLink() throws Exception {
        Session session = TestWorkspace.openSample(TestWorkspace.newProject());
        String name = "LINKS_" + System.nanoTime();
        BaselineManager.getInstance().createSemanticBaseline(name, session.getTransactionalEditingDomain().getResourceSet(), null);
        String index = BaselineManager.getInstance().generateConfigurationIndex(name);
        // The (?s) flag lets .* cross newlines, so the pattern finds req-1's block anywhere in the
        // index and requires its Links line, right after the hash, to read 2.
        assertTrue(index, index.matches("(?s).*\\[req-1\\]\n      Hash: [^\n]*\n      Links: 2\n.*"));
    }

    @Test
    public void theOlderLayoutLoadsWithoutLayersOrLinkTypes() throws Exception {
        BaselineManager manager = BaselineManager.getInstance();
        String name = "LEGACY_" + System.nanoTime();
        // The older layout has no layer or link type fields, and one id carries a resource prefix
        // before '#' while its neighbour does not.
        Files.writeString(new File(manager.getBaselinesDir(), name + ".json").toPath(), "{\n"
                + "  \"name\": \"" + name + "\",\n  \"timestamp\": \"1700000000000\",\n  \"entries\": [\n"
                + "    {\"elementId\": \"m.capella#x\", \"elementType\": \"LogicalFunction\", \"label\": \"Pump\","
                + " \"attributeHash\": \"h1\", \"linkedTargets\": [\"m.capella#y\"]},\n"
                + "    {\"elementId\": \"y\", \"elementType\": \"LogicalComponent\", \"label\": \"Motor\","
                + " \"attributeHash\": \"h2\", \"linkedTargets\": []}\n  ]\n}\n");

        // The delta names x by its short id and the result keys y the same way, so the prefixed
        // ids are matched by the part after '#'; a link with no recorded type is reported as
        // Trace.
        Map<String, String> impacted = manager.computeImpactedElements(name,
                Collections.singletonList(new BaselineDelta("MODIFIED", "x", "LogicalFunction", "Pump", "")));
        assertTrue(impacted.get("y").endsWith(" impacted by Pump (MODIFIED) via Trace"));
        String index = manager.generateConfigurationIndex(name);
        // Missing layers print as N/A, and x's single linked target counts as one link.
        assertTrue(index, index.contains(" Layer: N/A "));
        assertTrue(index.contains("Total Elements: 2"));
        assertTrue(index.contains("Pump  [x]\n      Hash: h1\n      Links: 1\n"));
    }
}
