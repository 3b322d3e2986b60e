/*
 * The jobs that follow a user's edit of the model: the suspicion warning with keep or undo, the
 * audit buffer flushed on save, the role-based edit guard, the protected editing domain and the
 * arrangement of requirements in a diagram.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrefen.coreqt.audit.AuditAction;
import com.dorrefen.coreqt.audit.AuditEntry;
import com.dorrefen.coreqt.audit.AuditTrailService;
import com.dorrefen.coreqt.engine.SuspicionEngine;
import com.dorrefen.coreqt.engine.TraceabilityMatrixEngine;
import com.dorrefen.coreqt.handlers.ArrangeRequirementsHandler;
import com.dorrefen.coreqt.model.TraceabilityMatrix;
import com.dorrefen.coreqt.uac.ChangeHistoryService;
import com.dorrefen.coreqt.uac.PermissionException;
import com.dorrefen.coreqt.uac.ProtectedEditingDomain;
import com.dorrefen.coreqt.uac.Role;
import com.dorrefen.coreqt.uac.SessionGuardInstaller;
import com.dorrefen.coreqt.uac.UserSession;
import com.dorrefen.coreqt.views.MatrixView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.diagram.ui.editparts.GraphicalEditPart;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.Before;
import org.junit.Test;
import org.polarsys.capella.core.data.capellacore.CapellaMetamodel;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

public class EditJobsTest {

    private IProject project;
    private Session session;

    @Before
    public void setUp() throws Exception {
        // Each test starts as an admin with the session watched by the suspicion engine, so edits
        // are allowed and a commit can raise the impact dialog.
        UserSession.getCurrent().init("admin", Role.ADMIN);
        project = TestWorkspace.newProject();
        session = Ui.openSample(project);
        SuspicionEngine.getInstance().monitorSession(session);
    }

    private EObject element(String id) {
        return TestWorkspace.element(session, id);
    }

    private Object get(EObject element, String feature) {
        return element.eGet(element.eClass().getEStructuralFeature(feature));
    }

    /**
     * Matches an entry of the action by element id and detail text, and only from the audit
     * service's current session id, so entries left by earlier runs do not count.
     */
    private boolean logged(IProject project, AuditAction action, String elementId, String detail) {
        for (AuditEntry entry : AuditTrailService.getInstance().readByAction(project, action)) {
            if (entry.elementId.equals(elementId) && entry.detail.contains(detail)
                    && entry.sessionId.equals(AuditTrailService.getInstance().getSessionId())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anEditOfALinkedRequirementIsUndoneOrKeptAndMarked() throws Exception {
        SuspicionEngine engine = SuspicionEngine.getInstance();
        EObject requirement = element("req-1");
        MatrixView view = (MatrixView) Ui.workbench().showView(MatrixView.ID);
        TraceabilityMatrix matrix = new TraceabilityMatrixEngine().generateMatrix(Collections.singletonList(requirement));
        // Approving each target of req-1's matrix makes its row start with the approved mark, with
        // an x under both targets.
        for (EObject target : matrix.getTargets()) {
            engine.approveLink(requirement, target);
        }
        view.updateMatrix(matrix);
        Ui.flush(0);
        assertEquals("✅ The drone shall fly for 30 minutes.|x|x|", Ui.rows("Source \\ Target").get(0));

        // Declining the impact dialog undoes the edit: the text is restored, the requirement is
        // not left suspected, its approval for lf-power is dropped, and the suspicion is still
        // logged.
        Ui.Answer undo = Ui.answer("Coreqt – Impact Analysis", "No");
        TestWorkspace.edit(requirement, "ReqIFText", "The drone shall fly for 25 minutes.");
        Ui.flush(0);
        assertTrue(undo.all().contains("»Flight time«"));
        assertEquals("The drone shall fly for 30 minutes.", get(requirement, "ReqIFText"));
        assertFalse(engine.isSuspected(requirement));
        assertFalse(engine.isLinkApproved(requirement, element("lf-power")));
        assertTrue(logged(null, AuditAction.LINK_SUSPECTED, EcoreUtil.getURI(requirement).toString(), "Suspect link detected"));

        // Accepting keeps the edit and marks the requirement suspected, and the leading mark of
        // the matrix row changes from approved to warning.
        Ui.answer("Coreqt – Impact Analysis", "Yes");
        TestWorkspace.edit(requirement, "ReqIFText", "The drone shall fly for 25 minutes.");
        Ui.flush(0);
        assertEquals("The drone shall fly for 25 minutes.", get(requirement, "ReqIFText"));
        assertTrue(engine.isSuspected(requirement));
        assertEquals("⚠️ The drone shall fly for 25 minutes.|x|x|", Ui.rows("Source \\ Target").get(0));

        // One commit that flags two requirements, declined twice, undoes only that commit
        TestWorkspace.edit(element("lf-telemetry"), "name", "Send Data");
        // One No for each of the two requirements the next commit changes; the lf-telemetry rename
        // just above stays, so declining reverts only the command that changed the requirements,
        // not the earlier commit.
        Ui.answer("Coreqt – Impact Analysis", "No");
        Ui.answer("Coreqt – Impact Analysis", "No");
        TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
        domain.getCommandStack().execute(new RecordingCommand(domain) {
            @Override
            protected void doExecute() {
                for (String id : new String[] { "req-2", "req-3" }) {
                    element(id).eSet(element(id).eClass().getEStructuralFeature("ReqIFText"), "TBD");
                }
            }
        });
        Ui.flush(0);
        // req-2 is back to its text from before the commit, so the command was undone.
        assertEquals("The battery shall hold 5000 mAh.", get(element("req-2"), "ReqIFText"));
        assertEquals("Send Data", get(element("lf-telemetry"), "name"));
    }

    @Test
    public void editsAreBufferedAndFlushedOnSave() throws Exception {
        File history = File.createTempFile("coreqt-history", ".json");
        // A temp history file keeps the test's records out of the real change history.
        ChangeHistoryService.getInstance().setHistoryFileForTest(history);
        EObject function = element("lf-telemetry");
        String uri = EcoreUtil.getURI(function).toString();
        // Two renames in a row: the history should end with one entry from the original name to
        // the last one, with the intermediate value dropped.
        TestWorkspace.edit(function, "name", "A");
        TestWorkspace.edit(function, "name", "AB");
        Requirement requirement = (Requirement) element("req-3");
        // Adding a relation to req-3 is a link change, which the audit trail later records as
        // LINK_CREATED on the requirement's URI.
        EObject relation = CapellaMetamodel.create("CapellaOutgoingRelation");
        relation.eSet(relation.eClass().getEStructuralFeature("target"), element("lc-battery"));
        TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
        domain.getCommandStack().execute(new RecordingCommand(domain) {
            @Override
            protected void doExecute() {
                requirement.getOwnedRelations().add((org.polarsys.kitalpha.vp.requirements.Requirements.AbstractRelation) relation);
            }
        });
        // Nothing is written while edits are only buffered; the refresh below, done as the host's
        // Save does, flushes them.
        assertTrue(ChangeHistoryService.getInstance().getHistory(uri).isEmpty());

        // What the host's Save does after saving the model
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        List<ChangeHistoryService.ChangeEntry> changes = ChangeHistoryService.getInstance().getHistory(uri);
        // The buffer keeps the first old value and the last new value, so the two renames become
        // one entry.
        assertEquals(1, changes.size());
        assertEquals("Send Telemetry", changes.get(0).oldValue);
        assertEquals("AB", changes.get(0).newValue);
        assertTrue(logged(project, AuditAction.ATTRIBUTE_CHANGED, uri, "changed from 'Send Telemetry' to 'AB'"));
        assertTrue(logged(project, AuditAction.LINK_CREATED, EcoreUtil.getURI(requirement).toString(), "ownedRelations"));
    }

    @Test
    public void theEditGuardRollsBackEditsAboveTheUsersRole() throws Exception {
        // With the guard installed, a requirements engineer may change a requirement's text after
        // accepting the impact dialog, but a component rename is rolled back and refused with a
        // message naming the user and role.
        SessionGuardInstaller.install();
        UserSession.getCurrent().init("erin", Role.REQUIREMENTS_ENGINEER);
        Ui.answer("Coreqt – Impact Analysis", "Yes");
        TestWorkspace.edit(element("req-2"), "ReqIFText", "The battery shall hold 6000 mAh.");
        Ui.flush(0);
        assertEquals("The battery shall hold 6000 mAh.", get(element("req-2"), "ReqIFText"));

        Ui.Answer denied = Ui.answer("CoreQT", "OK");
        TestWorkspace.edit(element("lc-battery"), "name", "Power Pack");
        Ui.flush(0);
        assertEquals("Battery Pack", get(element("lc-battery"), "name"));
        assertTrue(denied.all().contains("User 'erin' (role: REQUIREMENTS_ENGINEER) is not authorized to modify model elements"));
    }

    @Test
    public void theProtectedDomainChecksThePermissionFirst() {
        // The domain is built over a basic command stack, outside any session.
        ProtectedEditingDomain domain = new ProtectedEditingDomain(new ComposedAdapterFactory(), new BasicCommandStack());
        int[] runs = { 0 };
        // prepare returns true so the command counts as executable; runs counts how often execute
        // is reached.
        AbstractCommand command = new AbstractCommand() {
            @Override
            protected boolean prepare() {
                return true;
            }

            @Override
            public void execute() {
                runs[0]++;
            }

            @Override
            public void redo() {
                execute();
            }
        };
        UserSession.getCurrent().init("rob", Role.APPROVER);
        try {
            domain.executeCommand(command);
            fail();
        } catch (PermissionException e) {
            assertEquals(Role.APPROVER, e.getCurrentRole());
            assertEquals("EDIT_ELEMENT", e.getDeniedAction());
        }
        // The count is still zero after the refusal, so the permission is checked before the
        // command runs; the exception carries the role and the denied action.
        assertEquals(0, runs[0]);

        UserSession.getCurrent().init("admin", Role.ADMIN);
        // As admin the same command runs exactly once.
        domain.executeCommand(command);
        assertEquals(1, runs[0]);
    }

    /**
     * Reads the node's layout bounds as x,y, the position stored in the diagram's notation model.
     */
    private String position(GraphicalEditPart part) {
        Bounds bounds = (Bounds) ((Node) part.getModel()).getLayoutConstraint();
        return bounds.getX() + "," + bounds.getY();
    }

    /** The explorer's label of the part, revealed and selected as a user selects it. */
    private String shown(GraphicalEditPart part) {
        Ui.workbench().getExplorer().selectReveal(new StructuredSelection(part));
        Ui.flush(0);
        // The label is read from the first selected item of a Tree in the workbench shell after
        // selecting and revealing the part.
        return Ui.find(Ui.workbench().getShell(), Tree.class, t -> true).getSelection()[0].getText();
    }

    @Test
    public void arrangeMovesRequirementsBelowTheirComponent() throws Exception {
        Map<String, GraphicalEditPart> parts = new HashMap<>();
        // Edit parts are keyed by the id of their semantic element, so each requirement's part can
        // be found by id.
        for (GraphicalEditPart part : CommonNavigator.getEditParts(project.getFile("Sample.aird"))) {
            parts.put(EcoreUtil.getID(part.resolveSemanticElement()), part);
        }
        GraphicalEditPart battery = parts.get("req-2");
        GraphicalEditPart flight = parts.get("req-1");

        // Arranging from the battery component moves req-2 to 60,140 and req-1 to 440,320, and the
        // explorer's label shows the new position in brackets after the type.
        new ArrangeRequirementsHandler().execute(Ui.event(parts.get("lc-battery")));
        assertEquals("60,140", position(battery));
        assertEquals("440,320", position(flight));
        assertEquals("The battery shall hold 5000 mAh. [Requirement] (60, 140)", shown(battery));

        // One undo restores req-2's earlier position, 160,400, so the arrangement is a single
        // command on the session's stack.
        session.getTransactionalEditingDomain().getCommandStack().undo();
        assertEquals("The battery shall hold 5000 mAh. [Requirement] (160, 400)", shown(battery));

        // Run on a requirement's own part, arranging moves req-1 to 320,140.
        new ArrangeRequirementsHandler().execute(Ui.event(flight));
        assertEquals("320,140", position(flight));
    }
}
