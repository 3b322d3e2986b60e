/*
 * Dialog that shows two lists of trace-link EObjects as one grid. Rows are link sources and
 * columns are link targets, both gathered from the two lists together, and each cell marks whether
 * that link was added, removed, retyped or left unchanged. Links are read reflectively by feature
 * name and keyed by the part of each URI after '#', then gathered into one nested map per list.
 * buildDiffMatrix walks the sorted union of those keys and compares the two maps cell by cell.
 * Columns are created from the data when the dialog area is built, so the table has no fixed
 * layout.
 */
package com.dorrefen.coreqt.views;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Baseline comparison dialog.
 * <p>
 * Renders a unified diff matrix where:
 * <ul>
 *   <li>Link <b>sources</b> from both baselines are the <b>Rows</b></li>
 *   <li>Link <b>targets</b> from both baselines are the <b>Columns</b></li>
 * </ul>
 * Allows old vs new traceability to be read side-by-side,
 * including relation type changes, additions and removals.
 * <p>
 * Cell color-coding:
 * <ul>
 *   <li><b>Green [+]</b> — Link added in target baseline</li>
 *   <li><b>Red [-]</b> — Link removed in target baseline</li>
 *   <li><b>Yellow [*]</b> — Link modified (different relation type)</li>
 *   <li><b>Uncolored [=]</b> — Link stable (present in both)</li>
 *   <li><b>Blank</b> — No link in either baseline</li>
 * </ul>
 */
public class CompareMatrixDialog extends TitleAreaDialog {

	private Table table;
	private List<EObject> oldLinks;
	private List<EObject> newLinks;
	private String titleStr;

	/**
	 * @param parentShell   the parent shell
	 * @param oldLinks      links from the older baseline
	 * @param newLinks      links from the newer baseline
	 * @param titleStr      baseline comparison summary shown as the dialog message
	 */
	public CompareMatrixDialog(Shell parentShell, List<EObject> oldLinks, List<EObject> newLinks, String titleStr) {
		super(parentShell);
		// Adds resize and maximize to the shell so a wide matrix can be enlarged. The dialog
		// blocks the rest of the application while open.
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);
		// Null lists become empty ones, so buildLinkMap can iterate without checks. Two empty
		// lists give a table with only the label column and no rows.
		this.oldLinks = oldLinks != null ? oldLinks : new ArrayList<EObject>();
		this.newLinks = newLinks != null ? newLinks : new ArrayList<EObject>();
		this.titleStr = titleStr;
	}

	@Override
	public void create() {
		super.create();
		setTitle("Baseline Comparison Matrix");
		// The caller-supplied comparison summary is shown as the message under the title.
		setMessage(titleStr);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(1, false));

		// Diff matrix table; columns are created dynamically
		table = new Table(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 400;
		gd.widthHint = 700;
		table.setLayoutData(gd);

		// Must run after the table is created, because columns and rows are added to it here.
		buildDiffMatrix();

		return area;
	}

	/**
	 * Builds the diff matrix table. Parses both link lists, builds an
	 * adjacency map of (sourceUUID → targetUUID → relationType), and
	 * renders it as rows=sources, columns=targets with color
	 * coding for diff status.
	 */
	private void buildDiffMatrix() {
		// 1. Extract old and new link adjacency maps from the link EObjects
		Map<String, String> sourceNames = new HashMap<String, String>();
		// Both name maps are shared by the two buildLinkMap calls, so rows and columns cover the
		// union of both baselines. When both lists name the same id, the newer list's name wins,
		// because it is written second.
		Map<String, String> targetNames = new HashMap<String, String>();
		
		Map<String, Map<String, String>> oldMap = buildLinkMap(oldLinks, sourceNames, targetNames);
		Map<String, Map<String, String>> newMap = buildLinkMap(newLinks, sourceNames, targetNames);

		// 2. Collect unique source rows and target columns
		Set<String> allSources = new TreeSet<String>(sourceNames.keySet());
		// TreeSet sorts by id, so rows and columns follow id order, not display-name order.
		Set<String> allTargets = new TreeSet<String>(targetNames.keySet());
		// Copied to a list so each target can be mapped to a column index in the loop below.
		List<String> targetList = new ArrayList<String>(allTargets);

		// 3. Create dynamic table columns
		// Column 0: Source (row labels)
		TableColumn firstCol = new TableColumn(table, SWT.NONE);
		firstCol.setText("Source \\ Target");
		firstCol.setWidth(200);

		// One column per target
		for (String tgtUri : targetList) {
			TableColumn col = new TableColumn(table, SWT.NONE);
			// Headers show display names, so two different ids with the same name get identical
			// column headers.
			col.setText(targetNames.get(tgtUri));
			col.setWidth(150);
		}

		// 4. Color palette for diff status
		Color bgAdded = new Color(Display.getCurrent(), 220, 255, 220);    // green
		Color bgRemoved = new Color(Display.getCurrent(), 255, 220, 220);  // red
		Color bgModified = new Color(Display.getCurrent(), 255, 255, 200); // yellow

		// 5. Populate rows
		for (String srcUri : allSources) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, sourceNames.get(srcUri));

			// A source present in only one list gets an empty map for the other list, so each of
			// its cells falls into the added or removed case.
			Map<String, String> srcOldMap = oldMap.getOrDefault(srcUri, new HashMap<String, String>());
			Map<String, String> srcNewMap = newMap.getOrDefault(srcUri, new HashMap<String, String>());

			for (int i = 0; i < targetList.size(); i++) {
				String tgtUri = targetList.get(i);
				// Offset by one because column 0 holds the row label.
				int colIdx = i + 1;

				String oldType = srcOldMap.get(tgtUri);
				String newType = srcNewMap.get(tgtUri);

				// Example: old "Satisfies" and new "Verifies" give "[*] Satisfies -> Verifies" on
				// yellow, while "Verifies" in both gives "[=] Verifies" with no color.
				if (oldType == null && newType == null) {
					item.setText(colIdx, "");
				} else if (oldType == null && newType != null) {
					item.setText(colIdx, "[+] " + newType);
					item.setBackground(colIdx, bgAdded);
				} else if (oldType != null && newType == null) {
					item.setText(colIdx, "[-] " + oldType);
					item.setBackground(colIdx, bgRemoved);
				} else if (oldType != null && newType != null) {
					if (oldType.equals(newType)) {
						item.setText(colIdx, "[=] " + newType);
					} else {
						item.setText(colIdx, "[*] " + oldType + " -> " + newType);
						item.setBackground(colIdx, bgModified);
					}
				}
			}
		}
	}

	/**
	 * Extracts the UUID portion from a URI like "prefix#uuid".
	 * Returns the whole string when there is no '#' or nothing follows it.
	 */
	private String extractUuid(String uriStr) {
		// A null URI is returned as null so that buildLinkMap skips the link.
		if (uriStr == null) return null;
		int idx = uriStr.indexOf('#');
		// "doc#abc" gives "abc". "abc#" has nothing after '#', so it is returned whole, as is
		// "abc" with no '#'.
		if (idx >= 0 && idx < uriStr.length() - 1) {
			return uriStr.substring(idx + 1);
		}
		return uriStr;
	}

	/**
	 * Builds a sourceUri → targetUri → relationType adjacency map from
	 * a list of link EObjects using EMF's reflective API.
	 * Extracts name fields for readable column/row headers.
	 * <p>
	 * Keys are UUID-only strings (via {@link #extractUuid}) so that links
	 * match across baselines regardless of the URI prefix.
	 */
	private Map<String, Map<String, String>> buildLinkMap(List<EObject> links,
			Map<String, String> sourceNames, Map<String, String> targetNames) {
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		for (EObject link : links) {
			try {
				// Each value is cast to String. A value of another type throws ClassCastException,
				// and the catch below then skips only this link.
				String srcUri = (String) link.eGet(
						link.eClass().getEStructuralFeature("sourceUri"));
				String srcName = (String) link.eGet(
						link.eClass().getEStructuralFeature("sourceName"));
				String tgtUri = (String) link.eGet(
						link.eClass().getEStructuralFeature("targetUri"));
				String tgtName = (String) link.eGet(
						link.eClass().getEStructuralFeature("targetName"));
				String type = (String) link.eGet(
						link.eClass().getEStructuralFeature("relationType"));

				// Use UUID-only key to match across baseline scope prefixes
				String srcId = extractUuid(srcUri);
				String tgtId = extractUuid(tgtUri);
				// A link missing either end is skipped before any name is recorded, so it adds no
				// row or column.
				if (srcId == null || tgtId == null) continue;

				// When a name is absent, the full URI is used as the label.
				sourceNames.put(srcId, srcName != null ? srcName : srcUri);
				targetNames.put(tgtId, tgtName != null ? tgtName : tgtUri);

				// Within one list, a repeated source-target pair keeps the last relation type
				// seen. A null type is stored as "Trace".
				map.putIfAbsent(srcId, new HashMap<String, String>());
				map.get(srcId).put(tgtId, type != null ? type : "Trace");
			} catch (Exception ignored) {
				// Skip malformed links
			}
		}
		return map;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
