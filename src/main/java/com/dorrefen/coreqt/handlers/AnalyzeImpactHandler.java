/*
 * Runs an impact analysis for the first selected item that resolves to a model element, and shows
 * the result in the impact graph view. The selection is turned into an EObject by a direct cast,
 * through IAdaptable, or through the platform adapter manager. An element that has a "target"
 * feature, or else an "element" feature, is replaced by the object that feature references. The
 * engine first builds a graph from the element and then computes the impact up to depth 3. An
 * empty graph, or a result with at most one entry, ends in an information dialog. Otherwise the
 * same engine, graph and result are handed to the view together.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.engine.ImpactAnalysisEngine;
import com.dorrefen.coreqt.engine.ImpactGraph;
import com.dorrefen.coreqt.views.ImpactGraphView;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler that runs an impact analysis on the selected model element
 * and shows the result in the Impact Graph View.
 */
public class AnalyzeImpactHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		EObject selectedElement = null;

		// Extract selected EObject
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structSelection = (IStructuredSelection) selection;
			// All selected items are scanned, but the loop stops at the first one that resolves to
			// an EObject; later items are ignored.
			for (Iterator<?> it = structSelection.iterator(); it.hasNext();) {
				Object obj = it.next();
				EObject eObj = null;

				// If it's an EditPart (diagram), resolve semantic element via IAdaptable
				if (obj instanceof EObject) {
					eObj = (EObject) obj;
				} else if (obj instanceof IAdaptable) {
					// If getAdapter returns null, eObj stays null and the adapter manager fallback
					// below gets its turn.
					eObj = ((IAdaptable) obj).getAdapter(EObject.class);
				}

				// Fallback to Eclipse Adapter Manager (common in GMF/Capella diagrams)
				if (eObj == null) {
					// Tried whenever neither the direct cast nor IAdaptable produced an EObject,
					// including for plain objects that are not IAdaptable.
					eObj = Platform.getAdapterManager().getAdapter(obj, EObject.class);
				}

				if (eObj != null) {
					// If it's a Trace, we want to analyze its Target or Element
					EStructuralFeature targetFeat = eObj.eClass().getEStructuralFeature("target");
					if (targetFeat != null) {
						Object targetObj = eObj.eGet(targetFeat);
						if (targetObj instanceof EObject) {
							eObj = (EObject) targetObj;
						}
					} else {
						EStructuralFeature elemFeat = eObj.eClass().getEStructuralFeature("element");
						if (elemFeat != null) {
							Object elemObj = eObj.eGet(elemFeat);
							if (elemObj instanceof EObject) {
								eObj = (EObject) elemObj;
							}
						}
					}
					selectedElement = eObj;
					break;
				}
			}
		}

		if (selectedElement == null) {
			MessageDialog.openInformation(HandlerUtil.getActiveShell(event),
					"Coreqt – Impact Analysis",
					"Bitte wählen Sie ein Modellelement aus, um die Impact-Analyse durchzuführen.");
			return null;
		}

		String elementLabel = ImpactAnalysisEngine.getLabel(selectedElement);
		System.out.println("[Coreqt] AnalyzeImpactHandler: Analyzing impact for: " + elementLabel);

		try {
			// Build the impact graph
			ImpactAnalysisEngine engine = new ImpactAnalysisEngine();
			ImpactGraph graph = engine.buildGraphFromElement(selectedElement);

			// Zero nodes means there is nothing to traverse, so the dialog reports the element's
			// label and type instead of opening an empty view.
			if (graph.getNodeCount() == 0) {
				MessageDialog.openInformation(HandlerUtil.getActiveShell(event),
						"Coreqt – Impact Analysis",
						"Keine Trace-Links im Modell gefunden.\n\n"
						+ "Element: " + elementLabel + "\n"
						+ "Typ: " + ImpactAnalysisEngine.getTypeLabel(selectedElement));
				return null;
			}

			// Perform blast radius analysis
			LinkedHashMap<EObject, ImpactGraph.ImpactNode> result = engine.analyzeImpact(selectedElement, 3);

			// Show message if no impact found
			if (result.size() <= 1) {
				MessageDialog.openInformation(HandlerUtil.getActiveShell(event),
						"Coreqt – Impact Analysis",
						"Keine betroffenen Elemente gefunden.\n\n"
						+ "Element: " + elementLabel + "\n"
						+ "Typ: " + ImpactAnalysisEngine.getTypeLabel(selectedElement) + "\n\n"
						+ "Das Element hat keine ausgehenden Trace-Links innerhalb von 3 Hops.\n"
						+ "Graph: " + graph.getNodeCount() + " Knoten, " + graph.getEdgeCount() + " Kanten.");
				return null;
			}

			// Open and populate the Impact Graph View
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			ImpactGraphView view = (ImpactGraphView) page.showView(ImpactGraphView.ID);
			view.showImpact(selectedElement, engine, result, graph);

			System.out.println("[Coreqt] AnalyzeImpactHandler: Impact analysis complete. "
					+ result.size() + " affected elements found.");

		} catch (Throwable t) {
			System.err.println("[Coreqt] AnalyzeImpactHandler: Error during impact analysis: " + t.getMessage());
			t.printStackTrace();
			MessageDialog.openError(HandlerUtil.getActiveShell(event),
					"Coreqt – Impact Analysis Error",
					"Fehler bei der Impact-Analyse:\n" + t.getMessage());
		}

		return null;
	}
}
