/*
 * A stand-in for GMF's graphical edit part on a notation view; a ConnectionEditPart enters itself
 * in the connection lists of its two ends.
 */
package org.eclipse.gmf.runtime.diagram.ui.editparts;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

public class GraphicalEditPart implements IGraphicalEditPart {

    private final View view;
    final List<Object> sourceConnections = new ArrayList<>();
    final List<Object> targetConnections = new ArrayList<>();

    public GraphicalEditPart(View view) {
        this.view = view;
    }

    @Override
    public Object getModel() {
        return view;
    }

    @Override
    public EObject resolveSemanticElement() {
        return view != null ? view.getElement() : null;
    }

    @Override
    public List<?> getSourceConnections() {
        return sourceConnections;
    }

    @Override
    public List<?> getTargetConnections() {
        return targetConnections;
    }
}
