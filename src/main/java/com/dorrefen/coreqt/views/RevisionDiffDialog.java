/*
 * Compares the recorded attribute values of one element at two chosen points in its change
 * history. createDialogArea loads the element's entries from ChangeHistoryService, collects their
 * distinct timestamps in sorted order for both drop-downs and preselects the oldest and newest.
 * populateTable rebuilds each side's values by replaying every entry up to its timestamp and lists
 * each attribute as CHANGED or UNCHANGED. history and timestamps are filled in createDialogArea
 * and must exist before populateTable runs.
 */
package com.dorrefen.coreqt.views;

import com.dorrefen.coreqt.uac.ChangeHistoryService;
import com.dorrefen.coreqt.uac.ChangeHistoryService.ChangeEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * リビジョン差分ダイアログ
 * 指定された要素の2つの時点（リビジョン）間の変更点を比較表示する。
 */
public class RevisionDiffDialog extends TitleAreaDialog {

    private final String elementId;
    private final String elementLabel;
    
    private Combo comboRevA;
    private Combo comboRevB;
    private Table table;
    
    private List<ChangeEntry> history;
    private String[] timestamps;

    public RevisionDiffDialog(Shell parentShell, String elementId, String elementLabel) {
        super(parentShell);
        this.elementId = elementId;
        this.elementLabel = elementLabel;
    }

    @Override
    public void create() {
        // The title area exists only after super.create(), so the title and message are set after
        // it.
        super.create();
        setTitle("Revision Diff: " + elementLabel);
        setMessage("Compare historical changes for this element.");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Five columns hold the two label and combo pairs plus the Compare button in one row; the
        // table below spans all five.
        GridLayout layout = new GridLayout(5, false);
        container.setLayout(layout);

        // 1. Load History
        history = ChangeHistoryService.getInstance().getHistory(elementId);
        // The TreeSet removes duplicate timestamps and sorts them as strings, and both combos get
        // their items from this same array, so a combo index maps straight to timestamps.
        Set<String> tsSet = new TreeSet<>();
        for (ChangeEntry e : history) tsSet.add(e.timestamp);
        timestamps = tsSet.toArray(new String[0]);

        // 2. UI Components
        // Row 1: Selectors
        Label lblA = new Label(container, SWT.NONE);
        lblA.setText("Revision A:");
        comboRevA = new Combo(container, SWT.READ_ONLY);
        comboRevA.setItems(timestamps);
        
        Label lblB = new Label(container, SWT.NONE);
        lblB.setText("Revision B:");
        comboRevB = new Combo(container, SWT.READ_ONLY);
        comboRevB.setItems(timestamps);
        
        Button btnCompare = new Button(container, SWT.PUSH);
        btnCompare.setText("Compare");
        btnCompare.addListener(SWT.Selection, e -> populateTable());

        // Row 2: Table
        table = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1);
        tableData.heightHint = 200;
        table.setLayoutData(tableData);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
        String[] titles = {"Attribute", "Value (Rev A)", "Value (Rev B)", "Status"};
        for (String title : titles) {
            TableColumn col = new TableColumn(table, SWT.NONE);
            col.setText(title);
            col.setWidth(150);
        }
        
        // With no history both combos stay empty and no comparison runs; otherwise the oldest and
        // newest timestamps are compared at once.
        if (timestamps.length > 0) {
            comboRevA.select(0);
            comboRevB.select(timestamps.length - 1);
            populateTable();
        }

        return area;
    }

    private void populateTable() {
        table.removeAll();
        int idxA = comboRevA.getSelectionIndex();
        int idxB = comboRevB.getSelectionIndex();
        
        // Nothing is shown until both combos have a selection.
        if (idxA < 0 || idxB < 0) return;
        
        String tsA = timestamps[idxA];
        String tsB = timestamps[idxB];
        
        // Reconstruct state up to A
        Map<String, String> stateA = reconstructState(tsA);
        // Reconstruct state up to B
        Map<String, String> stateB = reconstructState(tsB);
        
        // The union of both states' attribute names gives one row per attribute, sorted by name;
        // an attribute missing on one side shows as an empty string there.
        Set<String> allAttributes = new TreeSet<>();
        allAttributes.addAll(stateA.keySet());
        allAttributes.addAll(stateB.keySet());
        
        Color red = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
        
        for (String attr : allAttributes) {
            String valA = stateA.getOrDefault(attr, "");
            String valB = stateB.getOrDefault(attr, "");
            
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(0, attr);
            item.setText(1, valA);
            item.setText(2, valB);
            
            // An attribute absent on one side and empty on the other counts as UNCHANGED, since
            // both read as empty.
            if (!valA.equals(valB)) {
                item.setText(3, "CHANGED");
                item.setForeground(3, red);
            } else {
                item.setText(3, "UNCHANGED");
            }
        }
    }

    /**
     * Replays history in list order, keeping for each attribute the newValue of the last entry
     * whose timestamp is not after the limit, compared as strings. Example: entries (t1, status,
     * Open) and (t2, status, Closed) give status=Open up to t1 and status=Closed up to t2, so that
     * row reads CHANGED.
     */
    private Map<String, String> reconstructState(String upToTimestamp) {
        Map<String, String> state = new HashMap<>();
        for (ChangeEntry e : history) {
            if (e.timestamp.compareTo(upToTimestamp) <= 0) {
                state.put(e.attributeName, e.newValue);
            }
        }
        return state;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }
}
