/*
 * The matrix jobs run as the host runs them: generating a matrix from the explorer's selection,
 * opening a saved matrix or baseline, the matrix view's filters, gap tab, refresh and export, the
 * approval of suspicious links from its context menu and the reveal of a cell in the explorer.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.SuspicionEngine;
import com.dorrefen.coreqt.engine.TraceabilityMatrixEngine;
import com.dorrefen.coreqt.handlers.OpenMatrixHandler;
import com.dorrefen.coreqt.handlers.RequirementRetrievalHandler;
import com.dorrefen.coreqt.handlers.ShowInExplorerHandler;
import com.dorrefen.coreqt.model.TraceabilityMatrix;
import com.dorrefen.coreqt.uac.Role;
import com.dorrefen.coreqt.uac.UserSession;
import com.dorrefen.coreqt.views.MatrixView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewReference;
import org.junit.Before;
import org.junit.Test;

public class MatrixJobsTest {

    private IProject project;
    private Session session;

    @Before
    public void setUp() throws Exception {
        // Every test starts as ADMIN, because the user session is shared across tests and the
        // approval test switches it to READER and APPROVER.
        UserSession.getCurrent().init("admin", Role.ADMIN);
        project = TestWorkspace.newProject();
        // Ui.openSample closes the view tabs that earlier tests left open and runs the pending UI
        // events, so each test sees only its own views and project.
        session = Ui.openSample(project);
    }

    /**
     * Looks the id up in the session's first semantic resource, so every id must belong to the
     * copied sample model.
     */
    private EObject element(String id) {
        return TestWorkspace.element(session, id);
    }

    private MatrixView matrixView() {
        return (MatrixView) Ui.workbench().findView(MatrixView.ID);
    }

    /**
     * The matrix grid is the first table whose first column header is "Source \ Target" (one
     * backslash once unescaped); the gap table is found by its "Artifact" header instead.
     */
    private Table matrixTable() {
        return Ui.find(Ui.workbench().getShell(), Table.class,
                t -> t.getColumnCount() > 0 && t.getColumn(0).getText().equals("Source \\ Target"));
    }

    /** Runs Generate Traceability Matrix on the selection and confirms its closing message. */
    private void generate(Object... selected) throws Exception {
        // The answer must be queued before execute, because the dialog blocks. Answers are taken
        // in queue order, so an answer queued before this call (such as "Existing Matrix Found")
        // is consumed first.
        Ui.answer("Coreqt Matrix Generation", "OK");
        new RequirementRetrievalHandler().execute(Ui.event(selected));
        Ui.flush(0);
    }

    private void pressTool(String text) {
        // Takes the first toolbar with more than one item and fires Selection on every item whose
        // text matches; with no match, nothing happens.
        for (ToolItem item : Ui.find(Ui.workbench().getShell(), ToolBar.class, b -> b.getItemCount() > 1).getItems()) {
            if (text.equals(item.getText())) {
                item.notifyListeners(SWT.Selection, new Event());
            }
        }
    }

    private MenuItem contextMenuItem(int row) {
        Table table = matrixTable();
        // The row is selected before the menu's Show event fires, so the menu is built for that
        // row and the current role; its first item is the approval entry.
        table.setSelection(row);
        Menu menu = table.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        return menu.getItems()[0];
    }

    @Test
    public void generateMatrixSavesAndShowsItThenSeparatesOrAppends() throws Exception {
        Ui.Answer none = Ui.answer("Coreqt Matrix Generation", "OK");
        new RequirementRetrievalHandler().execute(Ui.event());
        // With an empty selection, the handler shows only this message and generates nothing.
        assertTrue(none.all().contains("Please select at least one component, requirement or test case."));

        // Four elements are selected, but only req-1, req-2 and lf-telemetry are expected as
        // sources below.
        generate(element("req-1"), element("req-2"), element("lf-telemetry"), element("sf-fly"));
        assertTrue(project.getFile("model.coreqt").exists());
        TraceabilityMatrix matrix = matrixView().getCurrentMatrix();
        assertEquals(Arrays.asList(element("req-1"), element("req-2"), element("lf-telemetry")), matrix.getSources());
        // Each cell holds the link type as text: a Capella link ("satisfies"), a
        // requirement-to-requirement link ("Internal"), and an incoming Capella link with its
        // direction.
        assertEquals("satisfies", matrix.getLinksForSource(element("req-1")).get(element("lf-power")));
        assertEquals("Internal", matrix.getLinksForSource(element("req-1")).get(element("req-2")));
        assertEquals("CapellaIncoming (Incoming)", matrix.getLinksForSource(element("lf-telemetry")).get(element("req-3")));
        // One table row for each of the three sources.
        assertEquals(3, Ui.rows("Source \\ Target").size());

        // model.coreqt already exists, so the second generation first asks how to proceed; this
        // answer precedes the "OK" that generate queues.
        Ui.answer("Existing Matrix Found", "Create Separate Matrix");
        generate(element("lf-power"));
        // The separate matrix gets its own file, named after the element's class and its name with
        // underscores, and a second matrix view.
        assertTrue(project.getFile("model__LogicalFunction__Provide_Power.coreqt").exists());
        int matrixViews = 0;
        for (IViewReference ref : Ui.workbench().getViewReferences()) {
            matrixViews += MatrixView.ID.equals(ref.getId()) ? 1 : 0;
        }
        assertEquals(2, matrixViews);

        Ui.answer("Existing Matrix Found", "Append as New Rows");
        generate(element("lf-power"));
        // Appending adds lf-power to the three existing sources: 3 + 1 = 4.
        assertEquals(4, matrixView().getCurrentMatrix().getSources().size());
    }

    @Test
    public void openMatrixShowsASavedMatrixOrBaseline() throws Exception {
        TraceabilityMatrix saved = new TraceabilityMatrixEngine().generateMatrix(Arrays.asList(element("req-1"), element("req-2")));
        IFile file = project.getFile("model.coreqt");
        RequirementRetrievalHandler.saveMatrix(saved, file);
        // The baseline wraps the same two-row matrix in a manifest under coreqt-baselines.
        IFile baseline = TestWorkspace.writeBaseline(project, "SRR_2026-01-10_main.coreqt.baseline", "SRR", "2026-01-10", saved);

        Ui.Answer notAFile = Ui.answer("Debug", "OK");
        // A model element cannot be adapted to a file, so the handler only reports it.
        new OpenMatrixHandler().execute(Ui.event(element("req-1")));
        assertTrue(notAFile.all().contains("Could not adapt selected element to IFile"));

        for (IFile opened : new IFile[] { file, baseline }) {
            // Views are closed first, so matrixView() finds the view opened for this file rather
            // than an earlier one.
            Ui.closeViews();
            new OpenMatrixHandler().execute(Ui.event(opened));
            Ui.flush(0);
            assertEquals(2, matrixView().getCurrentMatrix().getSources().size());
            List<String> rows = Ui.rows("Source \\ Target");
            // Ui.collect ends each cell with "|", so the first cell is the warning mark followed
            // by the requirement's text.
            assertTrue(rows.get(0), rows.get(0).startsWith("⚠️ The drone shall fly for 30 minutes.|"));
            assertTrue(rows.get(1), rows.get(1).startsWith("⚠️ The battery shall hold 5000 mAh.|"));
        }

        // A matrix of a second project resolves in that project's session, not in the first one
        IProject secondProject = TestWorkspace.newProject();
        EObject secondReq = TestWorkspace.element(TestWorkspace.openSample(secondProject), "req-1");
        RequirementRetrievalHandler.saveMatrix(new TraceabilityMatrixEngine().generateMatrix(Arrays.asList(secondReq)),
                secondProject.getFile("model.coreqt"));
        new OpenMatrixHandler().execute(Ui.event(secondProject.getFile("model.coreqt")));
        // The source must be the very object from the second session; an element from the first
        // project's session would fail this equality.
        assertEquals(secondReq, matrixView().getCurrentMatrix().getSources().get(0));
    }

    @Test
    public void matrixViewFiltersShowsGapsRefreshesAndWarnsOnEmptyExport() throws Exception {
        Ui.workbench().showView(MatrixView.ID);
        // With no matrix shown, Export to CSV only warns.
        Ui.Answer noMatrix = Ui.answer("No Matrix", "OK");
        pressTool("Export to CSV");
        assertTrue(noMatrix.all().contains("No traceability matrix to export. Please generate a matrix first."));

        generate(element("req-1"), element("req-2"), element("lf-telemetry"));
        // The source filter is the first combo in the window.
        Combo sourceFilter = Ui.find(Ui.workbench().getShell(), Combo.class, c -> true);
        Ui.choose(sourceFilter, "LogicalFunction");
        Ui.flush(0);
        // Filtering by LogicalFunction leaves only lf-telemetry's row: its label, then four target
        // cells, of which the fourth holds "x".
        assertEquals(Arrays.asList("⚠️ Send Telemetry||||x|"), Ui.rows("Source \\ Target"));
        // The gap table then shows a single two-cell row saying nothing is missing.
        assertEquals(Arrays.asList("All items are fully traced.|No gaps found.|"), Ui.rows("Artifact"));

        Ui.Answer refreshed = Ui.answer("Refresh Complete", "OK");
        pressTool("Refresh");
        Ui.flush(0);
        assertTrue(refreshed.shown);
        // After Refresh, the current matrix again has all three sources, even though the
        // LogicalFunction filter was chosen.
        assertEquals(3, matrixView().getCurrentMatrix().getSources().size());
    }

    @Test
    public void approvalNeedsARoleAndTheApprovalsLicence() throws Exception {
        generate(element("req-1"));
        // The role is changed after generation; the menu reads it when it is shown.
        UserSession.getCurrent().init("rita", Role.READER);
        MenuItem denied = contextMenuItem(0);
        assertEquals("Approve (Permission Denied)", denied.getText());
        // A READER sees the entry labelled as denied and disabled.
        assertFalse(denied.getEnabled());

        UserSession.getCurrent().init("anna", Role.APPROVER);
        MenuItem approve = contextMenuItem(0);
        assertEquals("Approve", approve.getText());
        Ui.Answer prompt = Ui.answer("Coreqt License Required", "OK");
        approve.notifyListeners(SWT.Selection, new Event());
        // An APPROVER passes the role check but meets the licence prompt, so no approval is
        // recorded and nothing is written to the file.
        assertTrue(prompt.all().contains("Granular Link Approval & Electronic Signatures"));
        assertFalse(SuspicionEngine.getInstance().isLinkApproved(element("req-1"), element("req-2")));
        java.nio.file.Path coreqt = Paths.get(project.getFile("model.coreqt").getLocation().toOSString());
        assertFalse(Files.readString(coreqt).contains("approvedLinks"));

        // Behind the gate: the approvals are written back to every matrix file of the project
        SuspicionEngine.getInstance().approveLink(element("req-1"), element("req-2"));
        // Rewrites the project's matrix files with the engine's current approvals. The approved
        // pair is stored as source and target URIs joined by "|||".
        RequirementRetrievalHandler.updateSuspicionsInAllMatrices(project);
        assertTrue(Files.readString(coreqt).contains("Sample.capella#req-1|||platform:/resource/"
                + project.getName() + "/Sample.capella#req-2"));
    }

    @Test
    public void doubleClickAndShowInExplorerRevealTheCell() throws Exception {
        generate(element("req-1"));
        Table table = matrixTable();
        // Cells are found by the column widths, as the view itself finds the clicked column
        Rectangle row = table.getItem(0).getBounds();
        Event doubleClick = new Event();
        // x = 2 falls inside column 0, the source labels, and y is the middle of row 0, so the
        // double click reveals that row's source, req-1.
        doubleClick.x = 2;
        doubleClick.y = row.y + row.height / 2;
        table.notifyListeners(SWT.MouseDoubleClick, doubleClick);
        assertEquals(element("req-1"), explorerSelection());

        Event click = new Event();
        // Past the widths of columns 0 and 1, the click lands in column 2. Column 0 holds labels,
        // so this is target index 2 − 1 = 1.
        click.x = table.getColumn(0).getWidth() + table.getColumn(1).getWidth() + 2;
        click.y = doubleClick.y;
        table.notifyListeners(SWT.MouseDown, click);
        // The handler's own selection is the project; the cell it reveals comes from the last
        // click in the matrix.
        new ShowInExplorerHandler().execute(Ui.event(project));
        assertEquals(matrixView().getCurrentMatrix().getTargets().get(1), explorerSelection());
    }

    private Object explorerSelection() {
        return ((IStructuredSelection) Ui.workbench().getExplorer().getSelection()).getFirstElement();
    }
}
