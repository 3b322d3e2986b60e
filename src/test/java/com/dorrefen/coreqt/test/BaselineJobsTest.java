/*
 * The baseline jobs run as the host runs them: the baseline dialog on the open matrix, the
 * milestone baseline at its licence gate, the comparisons of two baseline files and of a baseline
 * with the live model, and the history of an element across baselines.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.BaselineManager;
import com.dorrefen.coreqt.engine.TraceabilityMatrixEngine;
import com.dorrefen.coreqt.handlers.BaselineHandler;
import com.dorrefen.coreqt.handlers.CompareBaselinesMatrixHandler;
import com.dorrefen.coreqt.handlers.CompareBaselinesSummaryHandler;
import com.dorrefen.coreqt.handlers.CompareLiveModelHandler;
import com.dorrefen.coreqt.handlers.CreateBaselineHandler;
import com.dorrefen.coreqt.model.TraceabilityMatrix;
import com.dorrefen.coreqt.views.MatrixView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

public class BaselineJobsTest {

    private IProject project;
    private Session session;

    @Before
    public void setUp() throws Exception {
        project = TestWorkspace.newProject();
        session = Ui.openSample(project);
    }

    private EObject element(String id) {
        return TestWorkspace.element(session, id);
    }

    /**
     * Builds the matrix the way a selection would: for each element its owned relations and
     * outgoing traces, and for non-requirements also the requirement relations pointing at it.
     */
    private TraceabilityMatrix matrixOf(String... ids) {
        List<EObject> elements = new ArrayList<>();
        for (String id : ids) {
            elements.add(element(id));
        }
        return new TraceabilityMatrixEngine().generateMatrix(elements);
    }

    @Test
    public void baselineDialogFreezesTheOpenMatrixComparesAndIndexes() throws Exception {
        MatrixView view = (MatrixView) Ui.workbench().showView(MatrixView.ID);
        view.updateMatrix(matrixOf("req-1", "req-2"));
        // A nanoTime suffix keeps the name unique, so a baseline file left by an earlier run
        // cannot be picked instead.
        String name = "FREEZE_" + System.nanoTime();
        Ui.Answer dialog = Ui.answer("", "OK", shell -> {
            // The name goes into a text field whose style lacks the READ_ONLY bit.
            Ui.find(shell, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) == 0).setText(name);
            Ui.press(shell, "Freeze Baseline");
            Combo[] combos = new Combo[3];
            List<Combo> all = new ArrayList<>();
            // The predicate records each combo it is offered and returns false, because List.add
            // returns true, so no combo is picked and all of them end up in the list in the order
            // offered.
            Ui.find(shell, Combo.class, c -> !all.add(c));
            all.toArray(combos);
            // Both compare combos select the new baseline, so Compare sets it against itself and
            // must report zero deltas; the third combo then selects it for the configuration
            // index.
            combos[0].select(Arrays.asList(combos[0].getItems()).indexOf(name));
            combos[1].select(combos[0].getSelectionIndex());
            Ui.press(shell, "Compare");
            combos[2].select(combos[0].getSelectionIndex());
            Ui.press(shell, "Generate Configuration Index");
        });
        new BaselineHandler().execute(Ui.event());

        assertTrue(dialog.all(), dialog.shown);
        String json = Files.readString(new java.io.File(BaselineManager.getInstance().getBaselinesDir(), name + ".json").toPath());
        // The frozen file records four entries, and the index checked below counts the same four
        // elements.
        assertTrue(json.contains("\"entryCount\": 4,"));
        assertTrue(dialog.all(), dialog.all().contains("0 added, 0 removed, 0 modified, 0 link changes  (Total: 0 deltas)"));
        assertTrue(dialog.all().contains("Baseline: " + name));
        assertTrue(dialog.all().contains("Total Elements: 4"));
    }

    @Test
    public void milestoneBaselineStopsAtTheLicenceGate() throws Exception {
        Ui.Answer prompt = Ui.answer("Coreqt License Required", "OK");
        // Without a licence the handler shows only the prompt naming the feature and creates no
        // baselines folder in the project.
        new CreateBaselineHandler().execute(Ui.event(project));
        assertTrue(prompt.all().contains("Milestone Baselines & Delta Diff"));
        assertFalse(project.getFolder("coreqt-baselines").exists());

        // Behind the gate: the semantic snapshot of the session's model
        String name = "SRR_" + System.nanoTime() + "_semantic";
        // Calling the manager directly passes the gate; the index counts the ten elements of the
        // session's model, two of them logical functions, and lists each by label and id.
        BaselineManager.getInstance().createSemanticBaseline(name, session.getTransactionalEditingDomain().getResourceSet(), null);
        String index = BaselineManager.getInstance().generateConfigurationIndex(name);
        assertTrue(index, index.contains("Total Elements: 10"));
        assertTrue(index.contains("  LogicalFunction (2)\n"));
        assertTrue(index.contains("Provide Power  [lf-power]"));
    }

    /**
     * Writes an older and a newer baseline file for the pair req-1 to lf-power: its link type
     * changes from satisfies to refines, and the newer file adds an Internal link to req-2.
     * Comparing them gives one modified and one added link.
     */
    private IFile[] twoBaselines(String older, String newer) throws Exception {
        TraceabilityMatrix before = new TraceabilityMatrix();
        before.addLink(element("req-1"), element("lf-power"), "satisfies");
        TraceabilityMatrix after = new TraceabilityMatrix();
        after.addLink(element("req-1"), element("lf-power"), "refines");
        after.addLink(element("req-1"), element("req-2"), "Internal");
        return new IFile[] { TestWorkspace.writeBaseline(project, older + "_2026-01-10_main.coreqt.baseline", older, "2026-01-10", before),
                TestWorkspace.writeBaseline(project, newer + "_2026-03-05_main.coreqt.baseline", newer, "2026-03-05", after) };
    }

    @Test
    public void compareTwoBaselinesShowsTheLinkChanges() throws Exception {
        IFile[] files = twoBaselines("C1", "C2");
        // One file is not a comparison: nothing opens
        new CompareBaselinesMatrixHandler().execute(Ui.event(files[0]));

        Ui.Answer dialog = Ui.answer("", "OK");
        // The files are passed newer first, yet C1's file is reported as Old, so the order of the
        // selection does not decide which side is old.
        new CompareBaselinesMatrixHandler().execute(Ui.event(files[1], files[0]));
        assertTrue(dialog.all(), dialog.all().contains("Comparing C1_2026-01-10_main.coreqt.baseline (Old) vs C2_2026-03-05_main.coreqt.baseline (New)"));
        assertTrue(dialog.all().contains("[*] satisfies -> refines"));
        assertTrue(dialog.all().contains("[+] Internal"));
    }

    @Test
    public void compareSummaryCountsLinksAndElementTypes() throws Exception {
        ResourceSet model = session.getTransactionalEditingDomain().getResourceSet();
        // Semantic baselines taken before and after renaming lf-power carry the same S1 and S2
        // tags as the baseline files written next.
        BaselineManager.getInstance().createSemanticBaseline("S1_2026-01-10_semantic", model, null);
        TestWorkspace.edit(element("lf-power"), "name", "Supply Power");
        BaselineManager.getInstance().createSemanticBaseline("S2_2026-03-05_semantic", model, null);
        IFile[] files = twoBaselines("S1", "S2");

        Ui.Answer summary = Ui.answer("Compare Baselines (Summary)", "OK");
        new CompareBaselinesSummaryHandler().execute(Ui.event(files[1], files[0]));
        String text = summary.all();
        assertTrue(text, text.contains("Older: S1_2026-01-10_main.coreqt.baseline"));
        // The link counts come from the two files: refines replacing satisfies is one modified
        // link, and the Internal link is one added link.
        assertTrue(text.contains("Links Added:     1\n  Links Removed:   0\n  Links Modified:  1\n  Links Unchanged: 0"));
        // Each type row is the name left-justified in 30 characters and four counts
        // right-justified in 6; for LogicalFunction only the third count, the rename as a
        // modification, is 1.
        assertTrue(text.contains(String.format("  %-30s %6d %6d %6d %6d", "LogicalFunction", 0, 0, 1, 0)));
    }

    @Test
    public void compareWithTheLiveModelListsItsChanges() throws Exception {
        ResourceSet model = session.getTransactionalEditingDomain().getResourceSet();
        // Only an L10 semantic baseline exists at first; its name starts with L1, yet the lookup
        // for the L1 file must not take it.
        BaselineManager.getInstance().createSemanticBaseline("L10_2026-03-05_semantic", model, null);
        IFile[] files = twoBaselines("L1", "L10");

        // Another milestone's baseline whose tag starts with L1 is not L1's
        Ui.Answer missing = Ui.answer("", "OK");
        new CompareLiveModelHandler().execute(Ui.event(files[0]));
        assertTrue(missing.all().contains("Could not find a corresponding semantic baseline for L1."));

        // With L1's own semantic baseline in place and lf-power renamed after it, the live
        // comparison lists the rename, with the old name, as the only change.
        BaselineManager.getInstance().createSemanticBaseline("L1_2026-01-10_semantic", model, null);
        TestWorkspace.edit(element("lf-power"), "name", "Supply Power");

        Ui.Answer live = Ui.answer("", "OK");
        new CompareLiveModelHandler().execute(Ui.event(files[0]));
        assertTrue(live.all(), live.all().contains("MODIFIED|LogicalFunction|Supply Power|Attributes changed (renamed: \"Provide Power\""));
        assertTrue(live.all().contains("Summary: 0 added, 0 removed, 1 modified, 0 link changes."));
    }
}
