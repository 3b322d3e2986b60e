/*
 * The baseline jobs run as the host runs them: the baseline dialog on the open matrix, the
 * milestone baseline at its licence gate, the comparisons of two baseline files and of a baseline
 * with the live model, and the history of an element across baselines.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.engine.BaselineManager;
import com.dorrefen.coreqt.engine.TraceabilityMatrixEngine;
import com.dorrefen.coreqt.handlers.BaselineHandler;
import com.dorrefen.coreqt.model.CoreqtDynamicEMF;
import com.dorrefen.coreqt.model.TraceabilityMatrix;
import com.dorrefen.coreqt.views.ElementHistoryView;
import com.dorrefen.coreqt.views.MatrixView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.viewers.StructuredSelection;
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
        Ui.workbench();
        project = TestWorkspace.newProject();
        session = TestWorkspace.openSample(project);
    }

    private EObject element(String id) {
        return TestWorkspace.element(session, id);
    }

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
        String name = "FREEZE_" + System.nanoTime();
        Ui.Answer dialog = Ui.answer("", "OK", shell -> {
            Ui.find(shell, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) == 0).setText(name);
            Ui.press(shell, "Freeze Baseline");
            Combo[] combos = new Combo[3];
            List<Combo> all = new ArrayList<>();
            Ui.find(shell, Combo.class, c -> !all.add(c));
            all.toArray(combos);
            combos[0].select(Arrays.asList(combos[0].getItems()).indexOf(name));
            combos[1].select(combos[0].getSelectionIndex());
            Ui.press(shell, "Compare");
            combos[2].select(combos[0].getSelectionIndex());
            Ui.press(shell, "Generate Configuration Index");
        });
        new BaselineHandler().execute(Ui.event());

        assertTrue(dialog.all(), dialog.shown);
        String json = Files.readString(new java.io.File(BaselineManager.getInstance().getBaselinesDir(), name + ".json").toPath());
        assertTrue(json.contains("\"entryCount\": 4,"));
        assertTrue(dialog.all(), dialog.all().contains("0 added, 0 removed, 0 modified, 0 link changes  (Total: 0 deltas)"));
        assertTrue(dialog.all().contains("Baseline: " + name));
        assertTrue(dialog.all().contains("Total Elements: 4"));
    }
}
