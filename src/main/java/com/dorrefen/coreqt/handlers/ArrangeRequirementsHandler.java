/*
 * Moves diagram nodes so that requirement boxes sit below the component box they are connected to.
 * Each selected graphical edit part is handled on its own. A requirement is placed under the first
 * connected non-requirement, while any other part gets all connected requirements lined up beneath
 * it, 120 px apart horizontally. A part counts as a requirement when its semantic EClass name
 * contains "Requirement". Positions are written into the notation Bounds inside a RecordingCommand
 * on the node's transactional editing domain, so each move is a separate undoable command.
 */
package com.dorrefen.coreqt.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.gmf.runtime.diagram.ui.editparts.ConnectionEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.IGraphicalEditPart;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler zum Verschieben der verknüpften Systemanforderungen (Requirements) unter die Systemkomponente.
 */
public class ArrangeRequirementsHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        if (selection instanceof IStructuredSelection) {
            // Each selected edit part is arranged independently. If a requirement and its
            // component are both selected, the requirement is moved twice, and the final position
            // depends on the selection order.
            for (Object obj : ((IStructuredSelection) selection).toArray()) {
                if (obj instanceof IGraphicalEditPart) {
                    arrange((IGraphicalEditPart) obj);
                }
            }
        }
        return null;
    }

    private void arrange(IGraphicalEditPart selectedPart) {
        // Wir bestimmen, ob ein Requirement oder eine Komponente angeklickt wurde
        // und suchen die verknüpfte Systemanforderung bzw. Systemkomponente.
        IGraphicalEditPart componentPart;
        
        if (isRequirement(selectedPart)) {
            // REQ → verschiebe das selektierte Requirement unter die verbundene SYC
            componentPart = findConnectedComponent(selectedPart);
            if (componentPart != null) {
                moveBelow(selectedPart, componentPart, 0);
            }
        } else {
            // SYC → verschiebe alle verbundenen REQs unter die SYC
            componentPart = selectedPart;
            // Any part that is not a requirement is handled as a component, including one whose
            // semantic element is null, because isRequirement returns false in that case.
            List<IGraphicalEditPart> reqParts = findConnectedRequirements(componentPart);
            int xOffset = 0;
            for (IGraphicalEditPart r : reqParts) {
                moveBelow(r, componentPart, xOffset);
                // 120px horizontaler Abstand zwischen den Requirements
                xOffset += 120;
            }
        }
    }

    /**
     * Verschiebt das Knoten-Element (child) 40 Pixel unter das Basis-Element (parent).
     */
    private void moveBelow(IGraphicalEditPart child, IGraphicalEditPart parent, int xOffset) {
        // Only notation Nodes whose layout constraint is Bounds are moved; edges and other
        // constraint kinds are skipped without notice.
        if (child.getModel() instanceof Node && parent.getModel() instanceof Node) {
            Node childNode = (Node) child.getModel();
            Node parentNode = (Node) parent.getModel();

            if (childNode.getLayoutConstraint() instanceof Bounds && parentNode.getLayoutConstraint() instanceof Bounds) {
                Bounds childBounds = (Bounds) childNode.getLayoutConstraint();
                Bounds parentBounds = (Bounds) parentNode.getLayoutConstraint();
                
                int pHeight = parentBounds.getHeight();
                // A height of 0 or less is replaced by 80 so the child still clears the parent
                // box. Example: a parent at (100, 50) with height -1 and xOffset 120 places the
                // child at (220, 170).
                if (pHeight <= 0) pHeight = 80; // Fallback
                
                int newX = parentBounds.getX() + xOffset;
                int newY = parentBounds.getY() + pHeight + 40; // 40px Abstand unter dem Feld

                // If the child node has no transactional editing domain, the move is skipped
                // silently.
                TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(childNode);
                if (domain != null) {
                    // Changing Bounds has to run as a command on this domain; the RecordingCommand
                    // records the change for undo under the label "Arrange Requirement".
                    domain.getCommandStack().execute(new RecordingCommand(domain, "Arrange Requirement") {
                        @Override
                        protected void doExecute() {
                            // Only x and y are set, so the child keeps its width and height.
                            childBounds.setX(newX);
                            childBounds.setY(newY);
                        }
                    });
                }
            }
        }
    }

    private boolean isRequirement(IGraphicalEditPart part) {
        EObject sem = part.resolveSemanticElement();
        if (sem != null) {
            String className = sem.eClass().getName();
            // Substring match on the EClass name, so any class whose name contains "Requirement"
            // qualifies. The match is case-sensitive.
            return className.contains("Requirement");
        }
        return false;
    }

    /**
     * Findet das Komponenten-Feld, mit dem das angeklickte Anforderungs-Feld verbunden ist.
     */
    private IGraphicalEditPart findConnectedComponent(IGraphicalEditPart reqPart) {
        // 1. Check source connections
        for (Object obj : reqPart.getSourceConnections()) {
            // Outgoing edges are checked before incoming ones, and the first non-requirement end
            // wins. With several connected components, edge order decides which one is chosen.
            if (obj instanceof ConnectionEditPart) {
                ConnectionEditPart edge = (ConnectionEditPart) obj;
                // The cast assumes every connection end is an IGraphicalEditPart.
                IGraphicalEditPart target = (IGraphicalEditPart) edge.getTarget();
                if (target != null && !isRequirement(target)) {
                    return target;
                }
            }
        }
        // 2. Check target connections
        for (Object obj : reqPart.getTargetConnections()) {
            if (obj instanceof ConnectionEditPart) {
                ConnectionEditPart edge = (ConnectionEditPart) obj;
                IGraphicalEditPart source = (IGraphicalEditPart) edge.getSource();
                if (source != null && !isRequirement(source)) {
                    return source;
                }
            }
        }
        return null;
    }

    /**
     * Findet alle Anforderungs-Felder, die mit dem angeklickten Komponenten-Feld verbunden sind.
     */
    private List<IGraphicalEditPart> findConnectedRequirements(IGraphicalEditPart compPart) {
        // The list keeps first-seen order: outgoing edges, then incoming ones. The contains check
        // stops a requirement linked by several edges from being placed twice and using up extra
        // offset slots.
        List<IGraphicalEditPart> reqs = new ArrayList<>();
        // 1. Check source connections
        for (Object obj : compPart.getSourceConnections()) {
            if (obj instanceof ConnectionEditPart) {
                ConnectionEditPart edge = (ConnectionEditPart) obj;
                IGraphicalEditPart target = (IGraphicalEditPart) edge.getTarget();
                if (target != null && isRequirement(target) && !reqs.contains(target)) {
                    reqs.add(target);
                }
            }
        }
        // 2. Check target connections
        for (Object obj : compPart.getTargetConnections()) {
            if (obj instanceof ConnectionEditPart) {
                ConnectionEditPart edge = (ConnectionEditPart) obj;
                IGraphicalEditPart source = (IGraphicalEditPart) edge.getSource();
                if (source != null && isRequirement(source) && !reqs.contains(source)) {
                    reqs.add(source);
                }
            }
        }
        // An empty list leaves arrange with nothing to move.
        return reqs;
    }
}
