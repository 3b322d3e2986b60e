/*
 * Builds a TraceabilityMatrix from a list of selected model elements. For each element it records
 * three kinds of links: the Requirements viewpoint relations the element owns (typed as
 * ImpactAnalysisEngine names them, falling back to the relation's kind), the Capella traces
 * leaving it (typed by the trace's EClass name), and, for an element that is not a requirement,
 * the relations owned by requirements that point at it, found through the session's semantic
 * cross-referencer and typed with an "(Incoming)" suffix. An element becomes a source only when
 * at least one link is recorded for it.
 */
package com.dorrefen.coreqt.engine;

import com.dorrefen.coreqt.model.TraceabilityMatrix;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.polarsys.capella.common.data.modellingcore.AbstractTrace;
import org.polarsys.capella.common.data.modellingcore.TraceableElement;
import org.polarsys.capella.vp.requirements.CapellaRequirements.CapellaIncomingRelation;
import org.polarsys.capella.vp.requirements.CapellaRequirements.CapellaOutgoingRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.AbstractRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.InternalRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

public class TraceabilityMatrixEngine {

    private final ImpactAnalysisEngine impactEngine = new ImpactAnalysisEngine();

    public TraceabilityMatrix generateMatrix(List<EObject> selectedElements) {
        TraceabilityMatrix matrix = new TraceabilityMatrix();
        for (EObject element : selectedElements) {
            // 1. Relations owned by the element
            List<EObject> ownedRelations = new ArrayList<>();
            if (element instanceof Requirement) {
                ownedRelations.addAll(((Requirement) element).getOwnedRelations());
            } else {
                for (EObject content : element.eContents()) {
                    if (content instanceof AbstractRelation) {
                        ownedRelations.add(content);
                    }
                }
            }
            for (EObject relation : ownedRelations) {
                EObject target = getTarget(relation);
                if (target != null) {
                    matrix.addLink(element, target, getRelationType(relation));
                }
            }

            // 2. Capella traces leaving the element
            if (element instanceof TraceableElement) {
                for (AbstractTrace trace : ((TraceableElement) element).getOutgoingTraces()) {
                    if (trace.getTargetElement() != null) {
                        matrix.addLink(element, trace.getTargetElement(), trace.eClass().getName());
                    }
                }
            }

            // 3. Relations owned by requirements that point at the element
            if (!(element instanceof Requirement)) {
                try {
                    Session session = SessionManager.INSTANCE.getSession(element);
                    if (session != null && session.getSemanticCrossReferencer() != null) {
                        for (EStructuralFeature.Setting setting : session.getSemanticCrossReferencer()
                                .getInverseReferences(element)) {
                            EObject referencer = setting.getEObject();
                            if (referencer instanceof AbstractRelation && referencer.eContainer() instanceof Requirement
                                    && getTarget(referencer) == element) {
                                matrix.addLink(element, referencer.eContainer(),
                                        getRelationType(referencer) + " (Incoming)");
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Without a session only the element's own links are recorded
                }
            }
        }
        return matrix;
    }

    private String getRelationType(EObject relation) {
        String fallback = relation instanceof CapellaOutgoingRelation ? "CapellaOutgoing"
                : relation instanceof CapellaIncomingRelation ? "CapellaIncoming" : "Internal";
        return impactEngine.extractRelationType(relation, fallback);
    }

    private EObject getTarget(EObject relation) {
        if (relation instanceof CapellaOutgoingRelation) {
            return ((CapellaOutgoingRelation) relation).getTarget();
        } else if (relation instanceof CapellaIncomingRelation) {
            return ((CapellaIncomingRelation) relation).getTarget();
        } else if (relation instanceof InternalRelation) {
            return ((InternalRelation) relation).getTarget();
        }
        return null;
    }
}
