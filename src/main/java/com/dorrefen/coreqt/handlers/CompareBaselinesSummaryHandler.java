/*
 * Compares two selected baseline files in the workspace and reports how many traceability links
 * were added, removed, modified or left unchanged. Both files are loaded as XMI into one
 * ResourceSet. Their link lists are turned into maps from a normalized link key to its relation
 * type, and the two maps are counted against each other. The file whose name sorts first is
 * treated as the older one. When matching semantic baselines can be found through BaselineManager
 * by the name prefix before the first underscore, a per-element-type table is added, and the whole
 * text is shown in one information dialog.
 */
package com.dorrefen.coreqt.handlers;

import com.dorrefen.coreqt.engine.BaselineManager;
import com.dorrefen.coreqt.model.CoreqtDynamicEMF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for the "Compare Baselines (Summary)" command.
 * Shows a quick summary with just the counts per category.
 */
public class CompareBaselinesSummaryHandler extends AbstractHandler {

	/**
	 * Acts only when exactly two elements are selected and both resolve to workspace files; any
	 * other selection does nothing, and null is always returned.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		if (selection instanceof IStructuredSelection ss && ss.size() == 2) {
			Object[] elements = ss.toArray();
			IFile file1 = getFile(elements[0]);
			IFile file2 = getFile(elements[1]);

			if (file1 != null && file2 != null) {
				try {
					// Runs before any resource is loaded, so whatever it sets up is already in
					// place when the two files are parsed.
					CoreqtDynamicEMF.init();
					ResourceSet rs = new ResourceSetImpl();
					// Registering on this ResourceSet's own registry makes both extensions parse
					// as XMI here, whatever the global registry holds.
					rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("baseline",
							new XMIResourceFactoryImpl());
					rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("coreqt",
							new XMIResourceFactoryImpl());

					// With loadOnDemand set to true, a missing or unparsable file throws, and the
					// catch below turns that into an error dialog.
					Resource res1 = rs.getResource(
							URI.createPlatformResourceURI(file1.getFullPath().toString(), true), true);
					Resource res2 = rs.getResource(
							URI.createPlatformResourceURI(file2.getFullPath().toString(), true), true);

					List<EObject> links1 = extractLinks(res1);
					List<EObject> links2 = extractLinks(res2);
					String name1 = file1.getName();
					String name2 = file2.getName();

					// Order by file name so the older baseline comes first
					if (name1.compareTo(name2) > 0) {
						// Names are swapped together with their lists so each label stays with its
						// data; for example "R2_a.baseline" and "R1_b.baseline" compare greater
						// than zero, so R1 becomes the older side.
						List<EObject> temp = links1;
						links1 = links2;
						links2 = temp;
						String tempName = name1;
						name1 = name2;
						name2 = tempName;
					}

					compareAndSummarize(shell, links1, links2, name1, name2);

				} catch (Exception e) {
					e.printStackTrace();
					MessageDialog.openError(shell, "Error", "Failed to compare baselines: " + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Only the first root object is examined: a BaselineManifest yields its matrix's links, a
	 * TraceabilityMatrix yields its own links, and an empty resource, a null matrix or any other
	 * root yields an empty list. The result is always a new list, so later work never touches the
	 * resource's contents.
	 */
	private List<EObject> extractLinks(Resource res) {
		if (res.getContents().isEmpty())
			return new ArrayList<>();
		EObject manifest = res.getContents().get(0);
		if (manifest.eClass().getName().equals("BaselineManifest")) {
			EObject matrix = (EObject) manifest.eGet(manifest.eClass().getEStructuralFeature("matrix"));
			if (matrix != null) {
				return new ArrayList<>(
						(List<EObject>) matrix.eGet(matrix.eClass().getEStructuralFeature("links")));
			}
		} else if (manifest.eClass().getName().equals("TraceabilityMatrix")) {
			return new ArrayList<>(
					(List<EObject>) manifest.eGet(manifest.eClass().getEStructuralFeature("links")));
		}
		return new ArrayList<>();
	}

	/**
	 * A link is identified by its map key, and "modified" means the same key with a different
	 * relation type. For example, old {A=Trace, B=Refines} and new {A=Trace, B=Satisfies, C=Trace}
	 * give added 1, unchanged 1, modified 1 and removed 0.
	 */
	private void compareAndSummarize(Shell shell, List<EObject> oldLinks, List<EObject> newLinks,
			String oldName, String newName) {
		Map<String, String> oldMap = buildLinkMap(oldLinks);
		Map<String, String> newMap = buildLinkMap(newLinks);

		int added = 0, removed = 0, unchanged = 0, modified = 0;

		// This first pass classifies every new key, so added + unchanged + modified always equals
		// the size of the new map; the second pass only counts keys that are missing from the new
		// map.
		for (String id : newMap.keySet()) {
			if (!oldMap.containsKey(id)) {
				added++;
			} else if (oldMap.get(id).equals(newMap.get(id))) {
				unchanged++;
			} else {
				modified++;
			}
		}
		for (String id : oldMap.keySet()) {
			if (!newMap.containsKey(id))
				removed++;
		}

		StringBuilder summary = new StringBuilder();
		summary.append("\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\n");
		summary.append("Baseline Comparison Summary\n");
		summary.append("\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\n\n");
		summary.append(String.format("Older: %s\nNewer: %s\n\n", oldName, newName));

		summary.append("\u00e2\u201d\u20ac\u00e2\u201d\u20ac Traceability Links \u00e2\u201d\u20ac\u00e2\u201d\u20ac\n");
		summary.append(String.format("  Links Added:     %d\n", added));
		summary.append(String.format("  Links Removed:   %d\n", removed));
		summary.append(String.format("  Links Modified:  %d\n", modified));
		summary.append(String.format("  Links Unchanged: %d\n", unchanged));

		// Per-type breakdown from BaselineManager
		try {
			// The per-type table depends on BaselineManager's stored baselines and not on the two
			// files that were loaded; any failure in this block leaves only the link counts.
			List<String> jsonBaselines = BaselineManager.getInstance().listBaselines();
			// A tag is null when the name has no underscore or starts with one, and then that side
			// never matches, so the table is skipped.
			String oldTag = extractMilestoneTag(oldName);
			String newTag = extractMilestoneTag(newName);

			String oldSemantic = null;
			String newSemantic = null;
			// No break is taken here, so when several names match, the last one in the listed
			// order is used for each side.
			for (String bl : jsonBaselines) {
				if (oldTag != null && bl.startsWith(oldTag + "_") && bl.contains("semantic"))
					oldSemantic = bl;
				if (newTag != null && bl.startsWith(newTag + "_") && bl.contains("semantic"))
					newSemantic = bl;
			}

			if (oldSemantic != null && newSemantic != null) {
				// Each int array is read by position as added, removed, modified and link-change
				// counts, so it must hold at least four entries.
				Map<String, int[]> typeSummary = BaselineManager.getInstance()
						.compareBaselinesSummaryByType(oldSemantic, newSemantic);

				summary.append("\n\u00e2\u201d\u20ac\u00e2\u201d\u20ac Model Elements (Semantic Baseline) \u00e2\u201d\u20ac\u00e2\u201d\u20ac\n");
				summary.append(String.format("  %-30s %6s %6s %6s %6s\n",
						"Element Type", "Added", "Removed", "Modified", "Link\u00ce\u201d"));
				summary.append("  " + "-".repeat(60) + "\n");

				int totalAdded = 0, totalRemoved = 0, totalModified = 0, totalLinkChanged = 0;
				for (Map.Entry<String, int[]> entry : typeSummary.entrySet()) {
					int[] c = entry.getValue();
					summary.append(String.format("  %-30s %6d %6d %6d %6d\n",
							entry.getKey(), c[0], c[1], c[2], c[3]));
					totalAdded += c[0];
					totalRemoved += c[1];
					totalModified += c[2];
					totalLinkChanged += c[3];
				}
				summary.append("  " + "-".repeat(60) + "\n");
				summary.append(String.format("  %-30s %6d %6d %6d %6d\n",
						"TOTAL", totalAdded, totalRemoved, totalModified, totalLinkChanged));
			}
		} catch (Exception e) {
			// Per-type breakdown is optional, skip on failure
		}

		// Shown whether or not the per-type table was added.
		MessageDialog.openInformation(shell, "Compare Baselines (Summary)", summary.toString());
	}

	/**
	 * "R2_links.baseline" gives "R2"; "_x.baseline" and "plain.baseline" both give null.
	 */
	private String extractMilestoneTag(String filename) {
		int idx = filename.indexOf('_');
		return idx > 0 ? filename.substring(0, idx) : null;
	}

	/**
	 * Each link's key is normalized: when the id splits on "___" into exactly two parts, each part
	 * is cut down to the text after '#', so "a.capella#X___b.capella#Y" becomes "X___Y". Other ids
	 * are kept as they are. Links with a null id are skipped, a missing relation type becomes
	 * "Trace", and a later link with the same key overwrites an earlier one.
	 */
	private Map<String, String> buildLinkMap(List<EObject> links) {
		Map<String, String> map = new HashMap<>();
		for (EObject link : links) {
			// A link whose attributes cannot be read or cast is skipped rather than aborting the
			// whole map.
			try {
				String id = (String) link.eGet(link.eClass().getEStructuralFeature("id"));
				String type = (String) link.eGet(link.eClass().getEStructuralFeature("relationType"));

				if (id != null) {
					String[] parts = id.split("___");
					if (parts.length == 2) {
						String stableId = extractUuid(parts[0]) + "___" + extractUuid(parts[1]);
						map.put(stableId, type != null ? type : "Trace");
					} else {
						map.put(id, type != null ? type : "Trace");
					}
				}
			} catch (Exception e) {
				/* ignore */ }
		}
		return map;
	}

	/**
	 * "m.capella#X" gives "X"; a string with no '#', or with '#' as its last character, is
	 * returned unchanged.
	 */
	private String extractUuid(String uriStr) {
		if (uriStr == null)
			return null;
		int idx = uriStr.indexOf('#');
		if (idx >= 0 && idx < uriStr.length() - 1)
			return uriStr.substring(idx + 1);
		return uriStr;
	}

	/**
	 * Accepts a file directly or anything that adapts to a resource that is a file; folders,
	 * projects and other elements give null.
	 */
	private IFile getFile(Object element) {
		if (element instanceof IFile) {
			return (IFile) element;
		}
		if (element instanceof IAdaptable) {
			IResource res = ((IAdaptable) element).getAdapter(IResource.class);
			if (res instanceof IFile) {
				return (IFile) res;
			}
		}
		return null;
	}
}
