/*
 * The rules the impact jobs rest on: hop depths of the graph's BFS, DFS and two-way propagation,
 * the risk levels of the impact tree, and the tree's root shown once in the impact view.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.ImpactAnalysisEngine;
import com.dorrefen.coreqt.engine.ImpactAnalysisEngine.ImpactNode;
import com.dorrefen.coreqt.engine.ImpactAnalysisEngine.RiskLevel;
import com.dorrefen.coreqt.engine.ImpactGraph;
import com.dorrefen.coreqt.views.ImpactAnalysisView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/**
 * Builds graphs from dynamic EObjects and the sample model, then checks hop depths, risk levels
 * and how the view lays out the tree.
 */
public class ImpactRulesTest {

    /**
     * Writes one token per node in the given order: hop distance plus the severity's first letter
     * (e.g. "1C"), or "-" for a node not reached.
     */
    private static String depths(LinkedHashMap<EObject, ImpactGraph.ImpactNode> result, List<EObject> order) {
        StringBuilder text = new StringBuilder();
        for (EObject node : order) {
            ImpactGraph.ImpactNode impact = result.get(node);
            text.append(impact == null ? "-" : impact.getHopDistance() + impact.getSeverity().substring(0, 1)).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void graphTraversalsMeasureHopsTheirOwnWay() {
        // Five bare objects of one empty EClass, with edges a→b, b→c (no type), c→d, a→d and e→a.
        EClass type = EcoreFactory.eINSTANCE.createEClass();
        EObject a = new DynamicEObjectImpl(type), b = new DynamicEObjectImpl(type), c = new DynamicEObjectImpl(type),
                d = new DynamicEObjectImpl(type), e = new DynamicEObjectImpl(type);
        ImpactGraph graph = new ImpactGraph();
        graph.addEdge(a, b, "Trace");
        graph.addEdge(b, c, null);
        graph.addEdge(c, d, "Trace");
        graph.addEdge(a, d, "Trace");
        graph.addEdge(e, a, "Trace");
        List<EObject> order = Arrays.asList(a, b, c, d, e);

        // Depth letters: S(ource), C(ritical), H(igh), M(edium)
        assertEquals("0S 1C 2H 1C -", depths(graph.bfs(a, -1), order));
        // DFS goes a→b→c→d and keeps depth 3 for d, although a→d is one hop.
        assertEquals("0S 1C 2H 3M -", depths(graph.dfs(a, -1), order));
        // A limit of one hop drops c, which is two hops out.
        assertEquals("0S 1C - 1C -", depths(graph.bfs(a, 1), order));
        // From c, propagation goes both ways: to b against an edge and to d along one.
        assertEquals("- 1C 0S 1C -", depths(graph.getAffectedNodes(c, 1), order));
        assertEquals("Trace", graph.bfs(a, -1).get(c).getIncomingPath().get(1).getType());
        // A node with no edges gives an empty result, without even itself as the source.
        assertTrue(graph.bfs(new DynamicEObjectImpl(type), -1).isEmpty());
    }

    @Test
    public void riskRisesWithDescendantsAndUnverifiedRequirements() throws Exception {
        Session session = TestWorkspace.openSample(TestWorkspace.newProject());
        ImpactAnalysisEngine engine = new ImpactAnalysisEngine();
        EObject power = TestWorkspace.element(session, "lf-power");

        // In the sample model, lf-power's children are sf-fly and req-1, req-1 leads to req-2, and
        // req-2 leads to lc-battery.
        ImpactNode tree = engine.analyzeImpactTree(power, 5);
        // lf-power: sf-fly and req-1; req-1: req-2; req-2: lc-battery
        assertEquals(RiskLevel.MEDIUM, tree.risk);
        assertEquals(RiskLevel.LOW, tree.children.get(0).risk);
        assertEquals(RiskLevel.MEDIUM, tree.children.get(1).risk);
        assertEquals(RiskLevel.LOW, tree.children.get(1).children.get(0).risk);
        // A depth of zero stops at the root, with no children.
        assertEquals(0, engine.analyzeImpactTree(power, 0).children.size());

        // At depth one, the root stays MEDIUM.
        ImpactNode shallow = engine.analyzeImpactTree(power, 1);
        assertEquals(RiskLevel.MEDIUM, shallow.risk);
        // Once req-1's text contains UNVERIFIED, lf-power's risk at depth one rises to HIGH.
        TestWorkspace.edit(TestWorkspace.element(session, "req-1"), "ReqIFText", "Flight time is UNVERIFIED");
        assertEquals(RiskLevel.HIGH, engine.analyzeImpactTree(power, 1).risk);
    }

    @Test
    public void theImpactViewShowsTheRootOnceAboveItsChildren() throws Exception {
        Session session = TestWorkspace.openSample(TestWorkspace.newProject());
        ImpactNode root = new ImpactAnalysisEngine().analyzeImpactTree(TestWorkspace.element(session, "req-1"), 5);
        ImpactAnalysisView view = (ImpactAnalysisView) Ui.workbench().showView(ImpactAnalysisView.ID);
        view.updateImpact(root);
        Ui.flush(0);
        Tree tree = Ui.find(Ui.workbench().getShell(), Tree.class, t -> t.getColumnCount() == 4);
        // The root appears as the only top-level item, and its children are nested under it.
        assertEquals(1, tree.getItemCount());
        assertEquals("Flight time", tree.getItem(0).getText(0));
        List<String> children = new ArrayList<>();
        for (TreeItem child : tree.getItem(0).getItems()) {
            children.add(child.getText(0));
        }
        assertEquals(Arrays.asList("Provide Power", "Battery"), children);
    }
}
