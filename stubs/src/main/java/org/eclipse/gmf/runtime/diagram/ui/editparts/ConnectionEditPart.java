/*
 * A stand-in for GMF's connection edit part: an edge between two graphical edit parts.
 */
package org.eclipse.gmf.runtime.diagram.ui.editparts;

import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.notation.View;

public class ConnectionEditPart extends GraphicalEditPart {

    private final GraphicalEditPart source;
    private final GraphicalEditPart target;

    public ConnectionEditPart(View view, GraphicalEditPart source, GraphicalEditPart target) {
        super(view);
        this.source = source;
        this.target = target;
        // Ends are linked at construction here; GEF sets them through setSource and setTarget.
        source.sourceConnections.add(this);
        target.targetConnections.add(this);
    }

    public EditPart getSource() {
        return source;
    }

    public EditPart getTarget() {
        return target;
    }
}
