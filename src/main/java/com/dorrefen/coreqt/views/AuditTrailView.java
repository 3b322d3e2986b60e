/*
 * Shows the audit trail of the first open workspace project as a sortable, filterable table.
 * `loadAndDisplay` reads every entry into `allEntries`. `displayFiltered` then rebuilds the rows
 * from that cached list on each filter change, sort click or refresh, and stores each `AuditEntry`
 * as its row's data. Double-clicking a row or pressing F8 turns the row's element id into an EMF
 * URI and looks it up in the open Sirius sessions. A found element is published through the view's
 * own selection provider and revealed in views that support it. CSV export is gated by a license
 * feature check and is itself recorded as an audit action.
 */
package com.dorrefen.coreqt.views;

import com.dorrefen.coreqt.audit.AuditAction;
import com.dorrefen.coreqt.audit.AuditEntry;
import com.dorrefen.coreqt.audit.AuditTrailExporter;
import com.dorrefen.coreqt.audit.AuditTrailService;
import com.dorrefen.coreqt.license.LicenseFeature;
import com.dorrefen.coreqt.license.LicenseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.part.ViewPart;

public class AuditTrailView extends ViewPart {

    public static final String ID = "com.dorrefen.coreqt.views.AuditTrailView";

    private Table table;
    private Combo actionFilter;
    private Text textFilter;
    /**
     * Full unfiltered result of the last load. Filtering and sorting only ever work on this list;
     * only Refresh reads the service again.
     */
    private List<AuditEntry> allEntries = new ArrayList<>();
    private boolean sortAscending = true;
    /**
     * Column index used for sorting. It matches both the `columns` array order and the cases in
     * `getFieldByIndex`.
     */
    private int sortColumnIndex = 0;

    @Override
    public void createPartControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // Six grid columns hold the header row: two labels, the combo, the search box and two
        // buttons.
        container.setLayout(new GridLayout(6, false));

        Label lblAction = new Label(container, SWT.NONE);
        lblAction.setText("Action:");
        actionFilter = new Combo(container, SWT.READ_ONLY);
        // "All" sits at index 0, so `select(0)` starts with no action filter. The other items are
        // enum names, and `displayFiltered` compares them as text with `e.action`.
        actionFilter.add("All");
        for (AuditAction a : AuditAction.values()) actionFilter.add(a.name());
        actionFilter.select(0);

        Label lblText = new Label(container, SWT.NONE);
        lblText.setText("Search:");
        textFilter = new Text(container, SWT.BORDER);
        textFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button btnRefresh = new Button(container, SWT.PUSH);
        btnRefresh.setText("Refresh");
        btnRefresh.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) { loadAndDisplay(); }
        });

        Button btnExport = new Button(container, SWT.PUSH);
        btnExport.setText("Export CSV");
        btnExport.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                // If the license check fails, the method returns before the save dialog opens.
                if (!LicenseManager.getInstance().checkFeatureWithPrompt(LicenseFeature.AUDIT_EXPORT, parent.getShell())) return;
                exportCsv();
            }
        });

        table = new Table(container, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        // Spanning all six columns puts the table on its own full-width row below the controls.
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
        tableData.heightHint = 300;
        table.setLayoutData(tableData);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        String[] columns = {"Timestamp", "User", "Role", "Action", "Element", "Detail", "Session"};
        int[] widths = {180, 80, 80, 140, 180, 250, 100};
        for (int i = 0; i < columns.length; i++) {
            TableColumn col = new TableColumn(table, SWT.NONE);
            col.setText(columns[i]);
            col.setWidth(widths[i]);
            final int colIdx = i;
            col.addSelectionListener(new SelectionAdapter() {
                @Override public void widgetSelected(SelectionEvent e) {
                    // For example, clicking Timestamp again while it sorts ascending flips it to
                    // descending. Clicking User instead sets index 1 and resets to ascending.
                    if (sortColumnIndex == colIdx) sortAscending = !sortAscending;
                    else { sortColumnIndex = colIdx; sortAscending = true; }
                    displayFiltered();
                }
            });
        }

        actionFilter.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) { displayFiltered(); }
        });
        // Each keystroke re-filters the cached entries without reading the service again.
        textFilter.addModifyListener(e -> displayFiltered());

        table.addMouseListener(new MouseAdapter() {
            @Override public void mouseDoubleClick(MouseEvent e) {
                navigateSelected();
            }
        });

        table.addKeyListener(new KeyAdapter() {
            @Override public void keyReleased(KeyEvent e) {
                if (e.keyCode == SWT.F8) {
                    navigateSelected();
                }
            }
        });

        // The view supplies its own selection provider so that `navigateSelected` can publish
        // model elements as this view's selection.
        getSite().setSelectionProvider(new ISelectionProvider() {
            private ISelection selection = StructuredSelection.EMPTY;
            private List<ISelectionChangedListener> listeners = new ArrayList<>();

            @Override public void addSelectionChangedListener(ISelectionChangedListener listener) { listeners.add(listener); }
            @Override public void removeSelectionChangedListener(ISelectionChangedListener listener) { listeners.remove(listener); }
            @Override public ISelection getSelection() { return selection; }
            @Override public void setSelection(ISelection sel) {
                this.selection = sel;
                SelectionChangedEvent event = new SelectionChangedEvent(this, sel);
                // Listeners are notified from a copy of the list, so a listener that removes
                // itself during notification does not break the loop.
                for (ISelectionChangedListener l : new ArrayList<>(listeners)) {
                    l.selectionChanged(event);
                }
            }
        });

        loadAndDisplay();
    }

    private void navigateSelected() {
        // With multi-select on, only the first selected row is used.
        if (table.getSelectionCount() == 0) return;
        TableItem item = table.getSelection()[0];
        // Row data is set in `displayFiltered`. The type check guards against rows without an
        // entry.
        if (!(item.getData() instanceof AuditEntry)) return;
        AuditEntry entry = (AuditEntry) item.getData();
        if (entry.elementId == null || entry.elementId.isEmpty()) return;

        try {
            // The element id is read as an EMF URI string. A malformed id throws, and the outer
            // catch reports it as a navigation error.
            URI uri = URI.createURI(entry.elementId);
            EObject eObj = null;
            
            // Try to find the object in any open Sirius session
            for (Session session : SessionManager.INSTANCE.getSessions()) {
                if (!session.isOpen()) continue;
                try {
                    // With load-on-demand set to true, the lookup may load the resource. The first
                    // open session that resolves the URI wins. A failure in one session is
                    // swallowed so the remaining sessions are still tried.
                    eObj = session.getTransactionalEditingDomain().getResourceSet().getEObject(uri, true);
                    if (eObj != null) break;
                } catch (Exception e) {
                    // Ignore, try next session
                }
            }
            
            if (eObj != null) {
                // Publish the element as this view's selection
                StructuredSelection selection = new StructuredSelection(eObj);
                if (getSite().getSelectionProvider() != null) {
                    getSite().getSelectionProvider().setSelection(selection);
                }
                
                // Reveal the selection in open views that support it
                IWorkbenchPage page = getSite().getPage();
                if (page != null) {
                    // `getView(false)` returns null for views that are not yet created, so those
                    // are skipped rather than restored.
                    for (IViewReference ref : page.getViewReferences()) {
                        IViewPart view = ref.getView(false);
                        if (view instanceof ISetSelectionTarget) {
                            ((ISetSelectionTarget) view).selectReveal(selection);
                        }
                    }
                }
            } else {
                // This message appears when no open session resolved the URI.
                MessageDialog.openInformation(
                        getSite().getShell(), "Navigation",
                        "Element could not be found in active session (it may have been deleted).");
            }
        } catch (Exception ex) {
            MessageDialog.openError(
                    getSite().getShell(), "Navigation Error", "Could not navigate to element: " + ex.getMessage());
        }
    }

    private void loadAndDisplay() {
        IProject project = getActiveProject();
        // The project is null when no project is open, and it is passed on as is.
        allEntries = AuditTrailService.getInstance().readAll(project);
        displayFiltered();
    }

    private void displayFiltered() {
        table.removeAll();
        String actionVal = actionFilter.getText();
        // The search text is lowercased and trimmed. An empty value turns the text filter off.
        String search = textFilter.getText().toLowerCase().trim();

        List<AuditEntry> filtered = new ArrayList<>();
        for (AuditEntry e : allEntries) {
            // The action must match the combo text exactly, so an entry whose action is null is
            // hidden whenever a specific action is chosen.
            if (!"All".equals(actionVal) && !actionVal.equals(e.action)) continue;
            if (!search.isEmpty()) {
                // Matching is a case-insensitive substring test over id, label, detail and user.
                // For example, the search "req" matches the element id "REQ-5".
                String combined = (e.elementId + " " + e.elementLabel + " " + e.detail + " " + e.user).toLowerCase();
                if (!combined.contains(search)) continue;
            }
            filtered.add(e);
        }

        // Values are compared as plain strings. Timestamps therefore sort chronologically only
        // when they share one fixed-width format, and "10" sorts before "9".
        Collections.sort(filtered, (a, b) -> {
            String va = getFieldByIndex(a, sortColumnIndex);
            String vb = getFieldByIndex(b, sortColumnIndex);
            int cmp = va.compareTo(vb);
            return sortAscending ? cmp : -cmp;
        });

        for (AuditEntry e : filtered) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setData(e);
            item.setText(0, e.timestamp != null ? e.timestamp : "");
            item.setText(1, e.user != null ? e.user : "");
            item.setText(2, e.role != null ? e.role : "");
            item.setText(3, e.action != null ? e.action : "");
            // This column shows the label and falls back to the id. Sorting on it still uses only
            // the label (case 4 of `getFieldByIndex`).
            item.setText(4, e.elementLabel != null && !e.elementLabel.isEmpty() ? e.elementLabel : (e.elementId != null ? e.elementId : ""));
            item.setText(5, e.detail != null ? e.detail : "");
            item.setText(6, e.sessionId != null ? e.sessionId : "");
        }
    }

    /**
     * Null fields are mapped to "" so the comparator never sees null. An unknown index makes every
     * entry compare equal.
     */
    private String getFieldByIndex(AuditEntry e, int idx) {
        switch (idx) {
            case 0: return e.timestamp != null ? e.timestamp : "";
            case 1: return e.user != null ? e.user : "";
            case 2: return e.role != null ? e.role : "";
            case 3: return e.action != null ? e.action : "";
            case 4: return e.elementLabel != null ? e.elementLabel : "";
            case 5: return e.detail != null ? e.detail : "";
            case 6: return e.sessionId != null ? e.sessionId : "";
            default: return "";
        }
    }

    private void exportCsv() {
        FileDialog fd = new FileDialog(getSite().getShell(), SWT.SAVE);
        fd.setFilterExtensions(new String[]{"*.csv", "*.*"});
        fd.setFileName("coreqt-audit-export.csv");
        String path = fd.open();
        // `open()` returns null when the user cancels the dialog.
        if (path == null) return;

        try {
            // The exporter receives the project, not the filtered list, so the current filter and
            // sort are not applied to the export.
            AuditTrailExporter.exportToCsv(getActiveProject(), new File(path));
            // The export is logged only after the write succeeds. A failed export throws first and
            // is reported without an audit entry.
            AuditTrailService.getInstance().log(AuditAction.EXPORT_GENERATED, getActiveProject(), null, path, "Exported audit trail to CSV");
            MessageDialog.openInformation(getSite().getShell(), "Export Complete", "Audit trail exported to:\n" + path);
        } catch (Exception ex) {
            MessageDialog.openError(getSite().getShell(), "Export Failed", ex.getMessage());
        }
    }

    private IProject getActiveProject() {
        try {
            // This returns the first open project in workspace order, which may not be the project
            // in the current selection.
            for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                if (p.isOpen()) return p;
            }
        } catch (Throwable ignored) {
        }
        // This is reached when no project is open or when the workspace lookup throws.
        return null;
    }

    /**
     * The check skips focusing when the table was never created or has already been disposed.
     */
    @Override public void setFocus() { if (table != null && !table.isDisposed()) table.setFocus(); }
}
