/*
 * The impact jobs run as the host runs them: the impact graph of a selected element with its hop
 * limit and traversal mode, and the impact tree at its licence gate and behind it.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.ImpactAnalysisEngine;
import com.dorrefen.coreqt.engine.ImpactAnalysisEngine.ImpactNode;
import com.dorrefen.coreqt.engine.ImpactAnalysisEngine.RiskLevel;
import com.dorrefen.coreqt.handlers.AnalyzeImpactHandler;
import com.dorrefen.coreqt.handlers.ImpactAnalysisHandler;
import com.dorrefen.coreqt.views.ImpactAnalysisView;
import com.dorrefen.coreqt.views.ImpactGraphView;

import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Tree;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test opens the sample model in a new project and drives the impact handlers and views
 * through the workbench.
 */
public class ImpactJobsTest {

    private Session session;

    @Before
    public void setUp() throws Exception {
        session = Ui.openSample(TestWorkspace.newProject());
    }

    private EObject element(String id) {
        return TestWorkspace.element(session, id);
    }

    /**
     * Reads the status label of the impact graph view, which begins with "Impact Analysis:".
     */
    private String status() {
        return Ui.find(Ui.workbench().getShell(), Label.class, l -> l.getText().startsWith("Impact Analysis:")).getText();
    }

    @Test
    public void impactGraphFollowsTheHopLimitAndMode() throws Exception {
        // With no selection, the handler only shows a prompt (in German) asking for a model
        // element.
        Ui.Answer none = Ui.answer("Coreqt – Impact Analysis", "OK");
        new AnalyzeImpactHandler().execute(Ui.event());
        assertTrue(none.all().contains("Bitte wählen Sie ein Modellelement aus"));

        // Two elements are selected. The status line counts five affected elements around req-1,
        // within the default limit of three hops, in BFS mode.
        new AnalyzeImpactHandler().execute(Ui.event(element("req-1"), element("lf-power")));
        assertTrue(Ui.workbench().findView(ImpactGraphView.ID) != null);
        // req-1, then lf-power and req-2, then sf-fly and lc-battery
        assertEquals("Impact Analysis: 5 affected elements | Nodes: 8 | Edges: 10 | Max Hops: 3 | Mode: BFS", status());
        // The legend shows the light orange that a node two hops away is filled with
        Label high = Ui.find(Ui.workbench().getShell(), Label.class, l -> l.getText().equals("High (Hop 2)"));
        // Each legend colour swatch sits just before its text label among the parent's children.
        List<Control> legend = Arrays.asList(high.getParent().getChildren());
        assertEquals(new RGB(255, 180, 80), legend.get(legend.indexOf(high) - 1).getBackground().getRGB());

        // SWT does not fire a Selection event on setSelection, so the listener is notified by hand
        // to rerun the analysis.
        Spinner hops = Ui.find(Ui.workbench().getShell(), Spinner.class, s -> true);
        hops.setSelection(1);
        hops.notifyListeners(SWT.Selection, new Event());
        // With a limit of one hop, three elements remain, and the node and edge counts no longer
        // appear in the status.
        assertEquals("Impact Analysis: 3 affected elements | Max Hops: 1 | Mode: BFS", status());

        Button dfs = Ui.find(Ui.workbench().getShell(), Button.class, b -> b.getText().equals("DFS"));
        dfs.setSelection(true);
        // Switching the traversal to DFS keeps the count at one hop and changes only the mode
        // shown.
        dfs.notifyListeners(SWT.Selection, new Event());
        assertEquals("Impact Analysis: 3 affected elements | Max Hops: 1 | Mode: DFS", status());
    }

    @Test
    public void impactTreeStopsAtTheLicenceGate() throws Exception {
        // The community tier locks the tree, so the prompt names the feature and the tier, and the
        // view is never opened.
        Ui.Answer prompt = Ui.answer("Coreqt License Required", "OK");
        new ImpactAnalysisHandler().execute(Ui.event(element("lf-power")));
        assertTrue(prompt.all().contains("Multi-Hop Impact Analysis Tree"));
        assertTrue(prompt.all().contains("Community (Free)"));
        assertNull(Ui.workbench().findView(ImpactAnalysisView.ID));

        // Behind the gate: the tree the handler builds, shown in the view
        ImpactNode root = new ImpactAnalysisEngine().analyzeImpactTree(element("lf-power"), 5);
        assertEquals(2, root.children.size());
        assertEquals(RiskLevel.MEDIUM, root.risk);
        ImpactAnalysisView view = (ImpactAnalysisView) Ui.workbench().showView(ImpactAnalysisView.ID);
        // Flushing the display queue lets the view fill its tree before it is read.
        view.updateImpact(root);
        Ui.flush(0);
        // The impact tree is the one with four columns; column 3 shows the risk level.
        Tree tree = Ui.find(Ui.workbench().getShell(), Tree.class, t -> t.getColumnCount() == 4);
        assertEquals("Provide Power", tree.getItem(0).getText(0));
        assertEquals("MEDIUM", tree.getItem(0).getText(3));
    }
}
