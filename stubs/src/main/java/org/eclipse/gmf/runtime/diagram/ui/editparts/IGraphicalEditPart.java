/*
 * A stand-in for a GMF graphical edit part: a notation view, its semantic element and its
 * connections.
 */
package org.eclipse.gmf.runtime.diagram.ui.editparts;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;

public interface IGraphicalEditPart extends EditPart {

    EObject resolveSemanticElement();

    List<?> getSourceConnections();

    List<?> getTargetConnections();
}
