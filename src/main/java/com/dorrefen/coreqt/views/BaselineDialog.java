/*
 * Modal dialog with three tabs: one freezes the current traceability matrix as a named baseline,
 * one compares two stored baselines in a color-coded table, and one shows a configuration index
 * text for a single baseline. Every tab calls the BaselineManager singleton. The baseline name
 * lists in the three combos are kept in step by refreshCombos, which also runs after each
 * successful freeze, so a new baseline can be picked at once without reopening the dialog. All
 * widgets are created in createDialogArea, so the helper methods depend on create() having run
 * before any button can be pressed.
 */
package com.dorrefen.coreqt.views;

import com.dorrefen.coreqt.engine.BaselineManager;
import com.dorrefen.coreqt.model.TraceabilityMatrix;
import com.dorrefen.coreqt.uac.UserSession;

import java.time.Instant;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Baseline management dialog.
 * <p>
 * Features three tabs:
 * <ul>
 *   <li><b>Create Baseline</b> — freeze current matrix state with metadata</li>
 *   <li><b>Compare Baselines</b> — side-by-side delta with color coding</li>
 *   <li><b>Configuration Index</b> — generate a configuration index (SCI/HCI) for a baseline</li>
 * </ul>
 */
public class BaselineDialog extends TitleAreaDialog {

	/**
	 * Matrix handed to createBaseline when freezing. It is null when the one-argument constructor
	 * is used, and that null is passed to BaselineManager unchanged.
	 */
	private TraceabilityMatrix currentMatrix;

	// Create tab
	private Text nameText;

	// Compare tab
	private Combo comboA;
	private Combo comboB;
	private Table resultTable;

	// CI tab
	private Combo ciCombo;
	private Text ciText;

	// Summary
	private Label summaryLabel;

	public BaselineDialog(Shell parentShell, TraceabilityMatrix matrix) {
		super(parentShell);
		this.currentMatrix = matrix;
	}

	/**
	 * Delegates with a null matrix, so a freeze from this dialog then depends on how
	 * BaselineManager handles a null matrix.
	 */
	public BaselineDialog(Shell parentShell) {
		this(parentShell, null);
	}

	@Override
	public void create() {
		// The title and message are set after super.create(), because that call builds the title
		// area they write into.
		super.create();
		setTitle("Milestone Baselines (Standard-Compliant)");
		setMessage("Create, compare, or inspect baseline snapshots for DO-178C / ARP4754A / DO-254 compliance.");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout(1, false));

		TabFolder tabFolder = new TabFolder(container, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// =====================================================================
		// TAB 1: Create Baseline
		// =====================================================================
		TabItem createTab = new TabItem(tabFolder, SWT.NONE);
		createTab.setText("Create Baseline");

		Composite createComp = new Composite(tabFolder, SWT.NONE);
		createComp.setLayout(new GridLayout(2, false));
		createTab.setControl(createComp);

		new Label(createComp, SWT.NONE).setText("Name:");
		nameText = new Text(createComp, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(createComp, SWT.NONE).setText("Author:");
		// Falls back to "unknown" when the session has no user. The label shows the author and the
		// time the dialog was built, not the time of a later freeze.
		String author = "unknown";
		if (UserSession.getCurrent().getUser() != null) {
			author = UserSession.getCurrent().getUser().getUsername();
		}
		new Label(createComp, SWT.NONE).setText(author + " @ " + Instant.now().toString());

		Button freezeBtn = new Button(createComp, SWT.PUSH);
		freezeBtn.setText("Freeze Baseline");
		freezeBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The name is passed exactly as typed, empty or not. Any exception from the
					// manager is caught below, and its message becomes the error banner.
					BaselineManager.getInstance().createBaseline(nameText.getText(), currentMatrix);
					// Reloads all three combos so the new baseline shows up in the compare and CI
					// tabs. The error is cleared before the success message is set, because a
					// JFace title area shows an error in place of the normal message.
					refreshCombos();
					setErrorMessage(null);
					setMessage("Baseline created successfully.");
				} catch (Exception ex) {
					setErrorMessage("Failed: " + ex.getMessage());
				}
			}
		});

		// =====================================================================
		// TAB 2: Compare Baselines
		// =====================================================================
		TabItem compareTab = new TabItem(tabFolder, SWT.NONE);
		compareTab.setText("Compare Baselines");

		Composite compareComp = new Composite(tabFolder, SWT.NONE);
		compareComp.setLayout(new GridLayout(3, false));
		compareTab.setControl(compareComp);

		comboA = new Combo(compareComp, SWT.READ_ONLY);
		comboB = new Combo(compareComp, SWT.READ_ONLY);
		// This call runs while ciCombo is still null, which is why refreshCombos checks each combo
		// for null. The CI combo is filled on its own once it has been created.
		refreshCombos();

		Button compareBtn = new Button(compareComp, SWT.PUSH);
		compareBtn.setText("Compare");
		compareBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doCompare();
			}
		});

		summaryLabel = new Label(compareComp, SWT.WRAP);
		// Spans all three grid columns, so the summary sits on its own row below the two combos
		// and the Compare button.
		GridData summaryGd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		summaryLabel.setLayoutData(summaryGd);
		summaryLabel.setText("");

		resultTable = new Table(compareComp, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd.heightHint = 300;
		resultTable.setLayoutData(gd);
		resultTable.setHeaderVisible(true);
		resultTable.setLinesVisible(true);

		String[] headers = { "Status", "Type", "Element", "Details" };
		// Pixel widths, matched to the headers by array index.
		int[] widths = { 100, 140, 200, 260 };
		for (int i = 0; i < headers.length; i++) {
			TableColumn col = new TableColumn(resultTable, SWT.LEFT);
			col.setText(headers[i]);
			col.setWidth(widths[i]);
		}

		// =====================================================================
		// TAB 3: Configuration Index (SCI/HCI)
		// =====================================================================
		TabItem ciTab = new TabItem(tabFolder, SWT.NONE);
		ciTab.setText("Configuration Index (SCI/HCI)");

		Composite ciComp = new Composite(tabFolder, SWT.NONE);
		ciComp.setLayout(new GridLayout(2, false));
		ciTab.setControl(ciComp);

		new Label(ciComp, SWT.NONE).setText("Baseline:");
		ciCombo = new Combo(ciComp, SWT.READ_ONLY);
		// Filled directly because the refreshCombos call above ran before this combo existed.
		ciCombo.setItems(BaselineManager.getInstance().listBaselines().toArray(new String[0]));

		Button ciBtn = new Button(ciComp, SWT.PUSH);
		ciBtn.setText("Generate Configuration Index");
		ciBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				generateCI();
			}
		});

		ciText = new Text(ciComp, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		GridData ciGd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		ciGd.heightHint = 300;
		ciText.setLayoutData(ciGd);
		// Uses a monospaced font for the generated index text, released with the text field.
		Font ciFont = new Font(Display.getCurrent(), "Consolas", 9, SWT.NORMAL);
		ciText.setFont(ciFont);
		ciText.addDisposeListener(e -> ciFont.dispose());

		return area;
	}

	// ---- Helper methods ----

	private void refreshCombos() {
		// Reads the baseline names once and pushes the same array into every combo that exists,
		// replacing each combo's whole item list.
		List<String> b = BaselineManager.getInstance().listBaselines();
		String[] items = b.toArray(new String[0]);
		if (comboA != null) comboA.setItems(items);
		if (comboB != null) comboB.setItems(items);
		if (ciCombo != null) ciCombo.setItems(items);
	}

	private void doCompare() {
		// Returns silently unless both combos have a selection. No error is shown for a missing
		// choice.
		if (comboA.getSelectionIndex() == -1 || comboB.getSelectionIndex() == -1) return;
		String a = comboA.getText();
		String b = comboB.getText();
		try {
			List<BaselineManager.BaselineDelta> deltas = BaselineManager.getInstance().compareBaselines(a, b);
			// Old rows are cleared only after compareBaselines returns, so a failed comparison
			// leaves the previous result on screen.
			resultTable.removeAll();

			int added = 0, removed = 0, modified = 0, linkChanged = 0;

			// Color palette
			Display display = Display.getCurrent();
			Color green  = new Color(display, 220, 255, 220);
			Color red    = new Color(display, 255, 220, 220);
			Color yellow = new Color(display, 255, 255, 200);
			Color blue   = new Color(display, 220, 230, 255);

			for (BaselineManager.BaselineDelta d : deltas) {
				TableItem item = new TableItem(resultTable, SWT.NONE);
				item.setText(0, d.status);
				// A null element type is shown as an empty cell. Label and details are written as
				// given.
				item.setText(1, d.elementType != null ? d.elementType : "");
				item.setText(2, d.elementLabel);
				item.setText(3, d.details);

				// Color-code rows
				switch (d.status) {
					case "ADDED":
						item.setBackground(green); added++;
						break;
					case "REMOVED":
						item.setBackground(red); removed++;
						break;
					case "MODIFIED":
						item.setBackground(yellow); modified++;
						break;
					case "LINK_CHANGED":
						item.setBackground(blue); linkChanged++;
						break;
				}
			}

			// The total comes from deltas.size(), so it can be larger than the sum of the four
			// counts. In the example above it is 4 against a sum of 3.
			summaryLabel.setText(String.format(
				"\u00ce\u201d Summary: %d added, %d removed, %d modified, %d link changes  (Total: %d deltas)",
				added, removed, modified, linkChanged, deltas.size()));
			setErrorMessage(null);

		} catch (Exception ex) {
			setErrorMessage("Comparison failed: " + ex.getMessage());
		}
	}

	private void generateCI() {
		// Returns silently when no baseline is selected.
		if (ciCombo.getSelectionIndex() == -1) return;
		try {
			// The combo text is the selected baseline name. The returned string replaces the whole
			// content of the read-only text area.
			String ci = BaselineManager.getInstance().generateConfigurationIndex(ciCombo.getText());
			ciText.setText(ci);
			setErrorMessage(null);
		} catch (Exception ex) {
			setErrorMessage("CI generation failed: " + ex.getMessage());
		}
	}

	@Override
	protected boolean isResizable() {
		// Lets the user enlarge the dialog so the tables and the index text can grow.
		return true;
	}
}
