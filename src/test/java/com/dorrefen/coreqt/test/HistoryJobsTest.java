/*
 * The history jobs run as the host runs them: the element history view following the explorer's
 * selection across baselines, the change history dialog of an element, and the audit trail view
 * with its filters, sorting, navigation and licence-gated export.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.audit.AuditAction;
import com.dorrefen.coreqt.audit.AuditTrailExporter;
import com.dorrefen.coreqt.audit.AuditTrailService;
import com.dorrefen.coreqt.engine.TraceabilityMatrixEngine;
import com.dorrefen.coreqt.handlers.ChangeHistoryHandler;
import com.dorrefen.coreqt.model.TraceabilityMatrix;
import com.dorrefen.coreqt.uac.ChangeHistoryService;
import com.dorrefen.coreqt.views.AuditTrailView;
import com.dorrefen.coreqt.views.ElementHistoryView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test gets a fresh project with the sample model opened in it, and looks elements up by id
 * through that session.
 */
public class HistoryJobsTest {

    /**
     * Project of the current test; baseline files are written into it.
     */
    private IProject project;
    private Session session;

    /**
     * Runs before every test, so baselines, sessions and selections do not carry over from one
     * test to the next.
     */
    @Before
    public void setUp() throws Exception {
        project = TestWorkspace.newProject();
        session = Ui.openSample(project);
    }

    /**
     * Finds a sample element by its id in this test's session.
     */
    private EObject element(String id) {
        return TestWorkspace.element(session, id);
    }

    /**
     * The view lists the newer milestone's row first. Its change ("Link Added") is measured
     * against the older SRR baseline, which is reported as the initial state.
     */
    @Test
    public void elementHistoryComparesBaselinesOldestFirst() throws Exception {
        // The PDR file is found first (names sort), but SRR is the older milestone
        TestWorkspace.writeBaseline(project, "PDR_2026-03-05_main.coreqt.baseline", "PDR", "2026-03-05",
                new TraceabilityMatrixEngine().generateMatrix(Collections.singletonList(element("req-1"))));
        // A hand-built matrix with one satisfies link, so the SRR row reports "Element exists with
        // 1 links."
        TraceabilityMatrix srr = new TraceabilityMatrix();
        srr.addLink(element("req-1"), element("lf-power"), "satisfies");
        TestWorkspace.writeBaseline(project, "SRR_2026-01-10_main.coreqt.baseline", "SRR", "2026-01-10", srr);

        // The view is opened before the explorer selection changes, so it is already listening
        // when req-1 is selected.
        Ui.workbench().showView(ElementHistoryView.ID);
        Ui.workbench().getExplorer().selectReveal(new StructuredSelection(element("req-1")));

        // Each row is its cells joined and ended by '|', read from the table that has a Date
        // column.
        assertEquals(Arrays.asList("2026-03-05|PDR|Link Added|Linked to: [Requirement] REQ-2: Battery (Internal)|",
                "2026-01-10|SRR|Initial State|Element exists with 1 links.|"), Ui.rows("Date"));
    }

    @Test
    public void changeHistoryComparesTwoRevisions() throws Exception {
        // Points the history service at a new temporary file, so only the two changes logged below
        // are in the history.
        ChangeHistoryService.getInstance().setHistoryFileForTest(File.createTempFile("coreqt-history", ".json"));
        String uri = EcoreUtil.getURI(element("req-1")).toString();
        ChangeHistoryService.getInstance().logChange(uri, "Flight time", "ReqIFText", "a", "b");
        // A short pause between the two logs gives the two entries different timestamps.
        Thread.sleep(5);
        ChangeHistoryService.getInstance().logChange(uri, "Flight time", "ReqIFText", "b", "c");

        // With nothing selected, the handler shows only a notice, which is answered with OK.
        Ui.Answer none = Ui.answer("Coreqt Change History", "OK");
        new ChangeHistoryHandler().execute(Ui.event());
        assertTrue(none.all().contains("No element selected."));

        Ui.Answer diff = Ui.answer("", "OK");
        // The dialog heads the diff with the first selected element's requirement text and lists
        // the logged change from b to c as CHANGED.
        new ChangeHistoryHandler().execute(Ui.event(element("req-1"), element("req-2")));
        // Passing the collected dialog text as the message shows it if the check fails.
        assertTrue(diff.all(), diff.all().contains("Revision Diff: The drone shall fly for 30 minutes."));
        assertTrue(diff.all().contains("ReqIFText|b|c|CHANGED|"));
    }

    @Test
    public void auditTrailFiltersSortsNavigatesAndGatesItsExport() throws Exception {
        // The view shows the first project's trail; its session holds the element navigated to
        IProject first = ResourcesPlugin.getWorkspace().getRoot().getProjects()[0];
        // Looks up req-1 in the first open session, so that a double-click on its audit row can
        // find it.
        EObject requirement = TestWorkspace.element(SessionManager.INSTANCE.getSessions().iterator().next(), "req-1");
        AuditTrailService audit = AuditTrailService.getInstance();
        // Three entries with three different actions; the export entry has a null element id.
        audit.log(AuditAction.LINK_APPROVED, first, EcoreUtil.getURI(requirement).toString(), "Flight time", "Approved all links");
        audit.log(AuditAction.BASELINE_CREATED, first, "SRR", "SRR", "Created 1 matrix baselines, 1 semantic baseline");
        audit.log(AuditAction.EXPORT_GENERATED, first, null, "pump.csv", "Exported audit trail to CSV");
        Ui.workbench().showView(AuditTrailView.ID);
        assertEquals(3, Ui.rows("Timestamp").size());

        // The only Combo taken is the action filter; picking one action leaves just its row.
        Combo action = Ui.find(Ui.workbench().getShell(), Combo.class, c -> true);
        Ui.choose(action, "LINK_APPROVED");
        assertEquals(1, Ui.rows("Timestamp").size());
        // The filter is reset to All before searching, so the search alone decides the rows.
        Ui.choose(action, "All");
        Text search = Ui.find(Ui.workbench().getShell(), Text.class, t -> true);
        // "PUMP" still finds the row labelled pump.csv, so the search ignores case.
        search.setText("PUMP");
        assertTrue(Ui.rows("Timestamp").get(0).contains("|EXPORT_GENERATED|pump.csv|"));
        // Clearing the search brings back all three rows before sorting.
        search.setText("");

        // The audit table is the one with seven columns; its fourth column (index 3) holds the
        // action.
        Table table = Ui.find(Ui.workbench().getShell(), Table.class, t -> t.getColumnCount() == 7);
        TableColumn actionColumn = table.getColumn(3);
        // After the second click on the Action header, the rows stand in reverse alphabetical
        // order of action.
        actionColumn.notifyListeners(SWT.Selection, new Event());
        actionColumn.notifyListeners(SWT.Selection, new Event());
        List<String> actions = new ArrayList<>();
        for (String row : Ui.rows("Timestamp")) {
            // Cell 3 of the '|'-joined row is the action, matching the column clicked.
            actions.add(row.split("\\|")[3]);
        }
        assertEquals(Arrays.asList("LINK_APPROVED", "EXPORT_GENERATED", "BASELINE_CREATED"), actions);

        // Row 0 is now LINK_APPROVED, whose element id is req-1's URI. Double-clicking it selects
        // that element in the explorer.
        table.setSelection(0);
        table.notifyListeners(SWT.MouseDoubleClick, new Event());
        assertEquals(requirement, ((IStructuredSelection) Ui.workbench().getExplorer().getSelection()).getFirstElement());

        // Under the community tier, Export CSV only shows the licence prompt naming the locked
        // feature.
        Ui.Answer prompt = Ui.answer("Coreqt License Required", "OK");
        Ui.press(Ui.workbench().getShell(), "Export CSV");
        assertTrue(prompt.all().contains("Audit Trail & Compliance Report Export"));

        // Behind the gate: the CSV of the whole trail
        File csv = File.createTempFile("audit", ".csv");
        // Calls the exporter directly, writing a header line and then one line per entry.
        AuditTrailExporter.exportToCsv(first, csv);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Timestamp,User,Role,Action,Element ID,Element Label,Detail,Session ID", lines.get(0));
        assertTrue(lines.get(2).contains(",BASELINE_CREATED,SRR,SRR,\"Created 1 matrix baselines, 1 semantic baseline\","));
    }
}
