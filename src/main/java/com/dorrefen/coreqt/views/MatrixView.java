/*
 * Shows a traceability matrix as an SWT table, with a second tab that lists gaps: sources with no
 * outgoing links and targets with no incoming links. Callers hand in the selected elements, the
 * coreqt file and a matrix, then call updateMatrix. updateMatrix rebuilds the filter combos, table
 * columns, rows and gap list on the display thread. The click listeners store the element under
 * the cursor in lastClickedElement, which is what gets revealed in an explorer view. Row clicks
 * read the element from each item's data; column clicks go through filteredTargetsCache. The
 * context menu checks link suspicion and approval through SuspicionEngine, and the toolbar
 * refreshes the matrix or exports it as CSV.
 */
package com.dorrefen.coreqt.views;

import com.dorrefen.coreqt.audit.AuditAction;
import com.dorrefen.coreqt.audit.AuditTrailService;
import com.dorrefen.coreqt.engine.RequirementExtractor;
import com.dorrefen.coreqt.engine.SuspicionEngine;
import com.dorrefen.coreqt.engine.TraceabilityMatrixEngine;
import com.dorrefen.coreqt.handlers.RequirementRetrievalHandler;
import com.dorrefen.coreqt.license.LicenseFeature;
import com.dorrefen.coreqt.license.LicenseManager;
import com.dorrefen.coreqt.model.TraceabilityMatrix;
import com.dorrefen.coreqt.uac.Role;
import com.dorrefen.coreqt.uac.UserRecord;
import com.dorrefen.coreqt.uac.UserSession;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.part.ViewPart;
import org.polarsys.capella.core.data.capellacore.NamedElement;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

/**
 * View for displaying the traceability matrix.
 */
public class MatrixView extends ViewPart {

    private CTabFolder tabFolder;
    private Table table;
    private Table gapTable;
    private Combo sourceFilterCombo;
    private Combo targetFilterCombo;
    private Composite parent; // Reference to parent composite for dialogs
    /**
     * The matrix passed to the latest updateMatrix call, kept even when the table is disposed. The
     * filter combos, the Approve action and the CSV export all read it, and each does nothing (or
     * warns) while it is null.
     */
    private TraceabilityMatrix currentMatrix;
    /**
     * The list reference passed to setLastSelectedElements is stored as is, so refreshMatrix sees
     * any later changes the caller makes to that list.
     */
    private List<EObject> lastSelectedElements;
    /**
     * Written by the mouse listeners of both tables and kept until another click replaces it. A
     * click that hits no row or no known column leaves the previous value in place.
     */
    private EObject lastClickedElement;
    /**
     * Targets of the current filter in column order, so table column i+1 shows element i. The
     * matrix-table click handler uses it to map a column back to its element.
     */
    private List<EObject> filteredTargetsCache;

    public static final String ID = "com.dorrefen.coreqt.views.MatrixView";

    /**
     * The .coreqt file behind the matrix; may be null, in which case audit entries get a null
     * project and suspicion persistence is skipped.
     */
    private IFile currentCoreqtFile;

    /**
     * Builds the layout top to bottom: toolbar, a four-column filter row (label and combo, twice),
     * then a tab folder that takes the remaining space. Both tables must exist before the mouse
     * listeners and context menu are attached, so those two calls come last.
     */
    @Override
    public void createPartControl(Composite parent) {
        this.parent = parent;

        // A single-column grid stacks toolbar, filter panel and tab folder vertically; only the
        // tab folder grabs vertical space through FILL_BOTH.
        parent.setLayout(new GridLayout(1, false));

        // Toolbar for actions
        ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL);
        toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        ToolItem refreshButton = new ToolItem(toolbar, SWT.PUSH);
        refreshButton.setText("Refresh");
        refreshButton.setToolTipText("Refresh the traceability matrix from the last selected elements");
        refreshButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                refreshMatrix();
            }
        });

        new ToolItem(toolbar, SWT.SEPARATOR);
        ToolItem exportButton = new ToolItem(toolbar, SWT.PUSH);
        exportButton.setText("Export to CSV");
        exportButton.setToolTipText("Export the traceability matrix to a CSV file");
        exportButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportToCSV();
            }
        });

        // Filter panel
        Composite filterPanel = new Composite(parent, SWT.NONE);
        filterPanel.setLayout(new GridLayout(4, false));
        filterPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        new Label(filterPanel, SWT.NONE).setText("Source Filter:");
        // Read-only combos start with only "All"; the actual EClass names are added by
        // updateMatrix once a matrix arrives.
        sourceFilterCombo = new Combo(filterPanel, SWT.READ_ONLY);
        sourceFilterCombo.add("All");
        sourceFilterCombo.select(0);

        sourceFilterCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Changing a filter re-runs the whole rebuild on the stored matrix; before any
                // matrix has been set, the selection has no effect.
                if (currentMatrix != null) updateMatrix(currentMatrix);
            }
        });

        new Label(filterPanel, SWT.NONE).setText("Target Filter:");
        targetFilterCombo = new Combo(filterPanel, SWT.READ_ONLY);
        targetFilterCombo.add("All");
        targetFilterCombo.select(0);

        targetFilterCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (currentMatrix != null) updateMatrix(currentMatrix);
            }
        });

        // Tabs sit at the bottom of the folder; each tab's control is a table created with the
        // folder as parent, as CTabItem requires.
        tabFolder = new CTabFolder(parent, SWT.BOTTOM);
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Matrix Tab
        CTabItem tabMatrix = new CTabItem(tabFolder, SWT.NONE);
        tabMatrix.setText("Traceability Matrix");
        // The matrix table gets no columns here: updateMatrix disposes and recreates them on every
        // rebuild, because the number of targets changes.
        table = new Table(tabFolder, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        tabMatrix.setControl(table);

        // Gap Analysis Tab
        CTabItem tabGaps = new CTabItem(tabFolder, SWT.NONE);
        tabGaps.setText("Gap Analysis");
        gapTable = new Table(tabFolder, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        gapTable.setHeaderVisible(true);
        gapTable.setLinesVisible(true);
        tabGaps.setControl(gapTable);
        
        // Add columns to Gap Table
        TableColumn colGapElement = new TableColumn(gapTable, SWT.LEFT);
        colGapElement.setText("Artifact");
        colGapElement.setWidth(300);
        
        TableColumn colGapIssue = new TableColumn(gapTable, SWT.LEFT);
        colGapIssue.setText("Issue");
        colGapIssue.setWidth(200);

        tabFolder.setSelection(tabMatrix);

        hookMouseListeners();

        hookContextMenu();
    }

    /**
     * setRemoveAllWhenShown empties the menu before every display, so fillContextMenu rebuilds it
     * from the current row selection each time. The menu is attached only to the matrix table, not
     * the gap table.
     */
    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                MatrixView.this.fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(table);
        table.setMenu(menu);
        getSite().registerContextMenu(menuMgr, getSite().getSelectionProvider());
    }


    /**
     * Both tables set lastClickedElement on a single press and reveal it on a double press; the
     * matrix table also takes the clicked column into account.
     */
    private void hookMouseListeners() {
        // Table listeners
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                updateLastClickedElement(e, table);
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                updateLastClickedElement(e, table);
                // The element is recomputed from the double-click's own coordinates before
                // revealing, so the reveal matches the cell that was double-clicked.
                showSelectedInExplorer();
            }

            // Finds the column by adding up column widths from the left edge of the row's first
            // cell, which moves with horizontal scrolling. Example: widths 200, 150, 150, the edge
            // at x = 0 and a click at x = 260 fall in column 1, which maps to
            // filteredTargetsCache.get(0). A click right of the last column keeps index -1 and
            // changes nothing.
            private void updateLastClickedElement(MouseEvent e, Table currentTable) {
                TableItem item = currentTable.getItem(new Point(e.x, e.y));
                if (item == null) return;

                // Determine column index
                int columnIndex = -1;
                int x = item.getBounds(0).x;
                for (int i = 0; i < currentTable.getColumnCount(); i++) {
                    int width = currentTable.getColumn(i).getWidth();
                    if (e.x >= x && e.x < x + width) {
                        columnIndex = i;
                        break;
                    }
                    x += width;
                }

                // Column 0 returns the row's source, stored in item data by updateMatrix; the "No
                // Data" placeholder row carries no data and is ignored.
                if (columnIndex == 0) {
                    // User clicked on Source Column (Row Identifier)
                    Object data = item.getData();
                    if (data instanceof EObject) {
                        lastClickedElement = (EObject) data;
                    }
                } else if (columnIndex > 0) {
                    // User clicked on Target Column. 
                    // Map column index back to filtered targets
                    if (filteredTargetsCache != null && (columnIndex - 1) < filteredTargetsCache.size()) {
                        lastClickedElement = filteredTargetsCache.get(columnIndex - 1);
                    }
                }
            }
        });

        // Gap Table listeners
        gapTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                updateGapClickedElement(e);
            }

            // Double-click reveals the element in the explorer
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                updateGapClickedElement(e);
                showSelectedInExplorer();
            }

            // Gap rows carry either a source or a target as data; the "fully traced" placeholder
            // row has none, so clicking it keeps the previous element.
            private void updateGapClickedElement(MouseEvent e) {
                TableItem item = gapTable.getItem(new Point(e.x, e.y));
                if (item != null) {
                    Object data = item.getData();
                    if (data instanceof EObject) {
                        lastClickedElement = (EObject) data;
                    }
                }
            }
        });
    }

    /**
     * Public API to show the currently selected element in the Explorer
     */
    public void showSelectedInExplorer() {
        // Does nothing until some row or cell has been clicked.
        if (lastClickedElement != null) {
            showInExplorer(lastClickedElement);
        }
    }
    
    /**
     * Show the selected element in the Capella model explorer
     */
    private void showInExplorer(Object obj) {
        if (obj == null) return;
        
        // Every failure is swallowed by the outer catch, including a missing active window or
        // page, so a failed reveal ends silently.
        try {
            // Get active page
            org.eclipse.ui.IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            
            IViewPart explorerPart = null;
            
            // Tries three explorer view ids in order, falling back on each exception. If the third
            // also fails, control jumps to the outer catch.
            try {
                explorerPart = page.showView("capella.project.explorer");
            } catch (Exception e) {
                try {
                    explorerPart = page.showView("org.eclipse.ui.navigator.ProjectExplorer");
                } catch (Exception e2) {
                    explorerPart = page.showView("org.eclipse.sirius.ui.tools.views.model.explorer");
                }
            }

            // Reveal works only if the opened view supports selectReveal through one of these two
            // types; otherwise the view opens but nothing is selected.
            if (explorerPart instanceof CommonNavigator) {
                CommonNavigator navigator = (CommonNavigator) explorerPart;
                
                navigator.selectReveal(new StructuredSelection(obj));
            } 
            else if (explorerPart instanceof ISetSelectionTarget) {
                // Fallback for other views if they support ISetSelectionTarget
                 ((ISetSelectionTarget) explorerPart).selectReveal(new StructuredSelection(obj));
            }
        } catch (Exception e) {
            // Ignore errors
        }
    }

    /**
     * Looks only at the first selected row. An Approve entry is added only when that row has at
     * least one link that is either suspected or of an undefined relation type, and that link is
     * not yet approved.
     */
    private void fillContextMenu(IMenuManager manager) {
        TableItem[] items = table.getSelection();
        if (items.length > 0) {
            Object data = items[0].getData();
            if (data instanceof EObject) {
                EObject source = (EObject) data;

                // Check if row has any suspects
                boolean hasSuspect = false;

                if (currentMatrix != null && currentMatrix.getLinksForSource(source) != null) {
                        for (EObject target : currentMatrix.getLinksForSource(source).keySet()) {

                        // A link counts as suspected when either end element is suspected, so one
                        // suspected source makes every unapproved link in its row qualify.
                        boolean isSuspected =
                                SuspicionEngine.getInstance().isSuspected(source)
                                        || SuspicionEngine.getInstance().isSuspected(target);

                        if (isSuspected) {
                            if (!SuspicionEngine.getInstance().isLinkApproved(source, target)) {
                                hasSuspect = true;
                                break;
                            }
                        }

                        String relType = currentMatrix.getLinksForSource(source).get(target);
                        String normalized = relType == null ? "" : relType.trim().toLowerCase();

                        // Relation types are trimmed and lower-cased before comparing, so " Trace
                        // " matches "trace" and "Satisfies (Incoming)" matches the "(incoming)"
                        // suffix. A null type becomes "" and counts as undefined. This list must
                        // stay in step with the one in updateMatrix, or the row icon and the menu
                        // will disagree.
                        boolean isUndefinedByType =
                                normalized.isEmpty() ||
                                        normalized.equals("internal") ||
                                        normalized.equals("capellaincoming") ||
                                        normalized.equals("capellaoutgoing") ||
                                        normalized.equals("incoming") ||
                                        normalized.equals("outgoing") ||
                                        normalized.equals("trace") ||
                                        normalized.endsWith("(incoming)");

                        if (isUndefinedByType) {
                            if (!SuspicionEngine.getInstance().isLinkApproved(source, target)) {
                                hasSuspect = true;
                                break;
                            }
                        }
                    }
                }

                // With no logged-in user, canApprove stays false and only the disabled entry is
                // shown.
                if (hasSuspect) {
                    UserRecord currentUser = UserSession.getCurrent().getUser();
                    boolean canApprove = false;
                    if (currentUser != null) {
                         Role role = currentUser.getRole();
                         if (role == Role.ADMIN || role == Role.APPROVER || role == Role.REQUIREMENTS_ENGINEER) {
                             canApprove = true;
                         }
                    }

                    if (canApprove) {
                        // run checks the APPROVALS license first, with a prompt, and stops if it
                        // fails. It then approves every link of the row, not just the suspicious
                        // ones, before redrawing, writing the audit entry and persisting the
                        // result.
                        Action approveAction = new Action("Approve") {
                            @Override
                            public void run() {
                                if (!LicenseManager.getInstance().checkFeatureWithPrompt(
                                        LicenseFeature.APPROVALS, parent.getShell())) return;
                                
                                // Approve logic
                                 if (currentMatrix != null && currentMatrix.getLinksForSource(source) != null) {
                                    for (EObject target : currentMatrix.getLinksForSource(source).keySet()) {
                                        SuspicionEngine.getInstance().approveLink(source, target);
                                    }
                                }
                                // Redraws from the same matrix so the row icon reflects the new
                                // approvals; the rebuild itself is queued by updateMatrix.
                                updateMatrix(currentMatrix);
                                try {
                                    IProject project = currentCoreqtFile != null ? currentCoreqtFile.getProject() : null;
                                    String srcName = getLabel(source);
                                    AuditTrailService.getInstance().log(
                                        AuditAction.LINK_APPROVED,
                                        project,
                                        EcoreUtil.getURI(source).toString(),
                                        srcName,
                                        "Approved all links for row: " + srcName);
                                } catch (Throwable ignore) {}
                                // Persist cleared suspicion
                                if (currentCoreqtFile != null && currentCoreqtFile.getProject() != null) {
                                    try {
                                        RequirementRetrievalHandler.updateSuspicionsInAllMatrices(currentCoreqtFile.getProject());
                                    } catch (Exception ex) {
                                        MessageDialog.openError(parent.getShell(), "Save Error", "Could not persist cleared suspicion: " + ex.getMessage());
                                    }
                                }
                            }
                        };
                         
                        approveAction.setImageDescriptor(
                                PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_OBJS_INFO_TSK));
                        manager.add(approveAction);
                    } else {
                        // Users without a permitted role still see the action, but disabled, so
                        // the missing permission is visible in the menu.
                        Action noPermAction = new Action("Approve (Permission Denied)") {
                            @Override
                            public void run() {
                                MessageDialog.openWarning(parent.getShell(),
                                        "Permission Denied", "You do not have the required role to approve suspicions.");
                            }
                        };
                        noPermAction.setEnabled(false);
                        manager.add(noPermAction);
                    }
                }
            }
        }
    }

    /**
     * Stores the matrix right away, but all widget work is posted with asyncExec and runs later on
     * the display thread. Callers therefore return before the table is rebuilt. The runnable uses
     * the matrix passed in here, not whatever currentMatrix holds when it runs.
     */
    public void updateMatrix(TraceabilityMatrix matrix) {
        this.currentMatrix = matrix;
        if (table == null || table.isDisposed()) return;

        // Ensure UI updates run on SWT Display thread
        table.getDisplay().asyncExec(() -> {
            // The view may have been closed between posting and running, so disposal is checked
            // again.
            if (table.isDisposed()) return;

            List<EObject> sources = matrix.getSources();
            List<EObject> targets = matrix.getTargets();
            
            // Populate Filter Combos (preserve current selection if possible, or default to All)
            Set<String> sourceTypes = sources.stream()
                .map(e -> e.eClass().getName())
                .collect(Collectors.toSet());
            Set<String> targetTypes = targets.stream()
                .map(e -> e.eClass().getName())
                .collect(Collectors.toSet());

            // The previous filter text must be read before removeAll clears the combo.
            String prevSourceFilter = sourceFilterCombo.getText();
            String prevTargetFilter = targetFilterCombo.getText();

            sourceFilterCombo.removeAll();
            sourceFilterCombo.add("All");
            sourceTypes.forEach(sourceFilterCombo::add);
            // Reselect if valid, else All
            if (sourceTypes.contains(prevSourceFilter)) sourceFilterCombo.setText(prevSourceFilter);
            else sourceFilterCombo.select(0);

            targetFilterCombo.removeAll();
            targetFilterCombo.add("All");
            targetTypes.forEach(targetFilterCombo::add);
            // Reselect if valid, else All
            if (targetTypes.contains(prevTargetFilter)) targetFilterCombo.setText(prevTargetFilter);
            else targetFilterCombo.select(0);

            String sourceFilter = sourceFilterCombo.getText();
            String targetFilter = targetFilterCombo.getText();

            List<EObject> filteredSources = sources.stream()
                    .filter(s -> sourceFilter.equals("All") || s.eClass().getName().equals(sourceFilter))
                    .collect(Collectors.toList());
            
            List<EObject> filteredTargets = targets.stream()
                    .filter(t -> targetFilter.equals("All") || t.eClass().getName().equals(targetFilter))
                    .collect(Collectors.toList());

            // Rows are removed and old columns disposed because the column set depends on the
            // filtered targets.
            table.removeAll();
            // Clear existing columns AND dispose widgets to prevent leaks/artifacts
            for (TableColumn col : table.getColumns()) {
                col.dispose();
            }

            // Handle empty state
            if (filteredSources.isEmpty() && filteredTargets.isEmpty()) {
                TableColumn colMsg = new TableColumn(table, SWT.LEFT);
                colMsg.setText("No Data");
                colMsg.setWidth(200);
                
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText("No traceability links match filter.");
                // The gap rows of an earlier matrix go too
                gapTable.removeAll();
                return;
            }
            
            // Must be updated together with the columns below, or column clicks would map to the
            // wrong target.
            filteredTargetsCache = filteredTargets; // Cache for click handler

            // First column: source elements names
            TableColumn firstCol = new TableColumn(table, SWT.LEFT);
            // The escaped backslash renders as "Source \ Target".
            firstCol.setText("Source \\ Target");
            firstCol.setWidth(200);

            for (EObject target : filteredTargets) {
                TableColumn col = new TableColumn(table, SWT.CENTER);
                col.setText(getLabel(target)); // Use consistent label (ID or Name)
                col.setWidth(150);
            }

            for (EObject source : filteredSources) {
                TableItem item = new TableItem(table, SWT.NONE);
                // Item data is what column-0 clicks and the context menu read to find the row's
                // source.
                item.setData(source); // STORE SOURCE ELEMENT

                Map<EObject, String> links = matrix.getLinksForSource(source);
                
                // Determine Row Status
                boolean isOrphaned = links == null || links.isEmpty();
                boolean isSuspected = false;
                
                if (!isOrphaned) {
                    for (EObject target : links.keySet()) {
                        String relType = links.get(target);
                        boolean hasLinkSuspicion = SuspicionEngine.getInstance().isSuspected(source)
                                || SuspicionEngine.getInstance().isSuspected(target);
                        String normalized = relType == null ? "" : relType.trim().toLowerCase();
                        boolean isUndefinedByType =
                                normalized.isEmpty() ||
                                normalized.equals("internal") ||
                                normalized.equals("capellaincoming") ||
                                normalized.equals("capellaoutgoing") ||
                                normalized.equals("incoming") ||
                                normalized.equals("outgoing") ||
                                normalized.equals("trace") ||
                                normalized.endsWith("(incoming)");
                        // Approval is applied last, so it clears both suspicion reasons; this
                        // gives the same outcome as the check in fillContextMenu.
                        if (isUndefinedByType) hasLinkSuspicion = true;
                        if (SuspicionEngine.getInstance().isLinkApproved(source, target))
                            hasLinkSuspicion = false;

                        if (hasLinkSuspicion) {
                            isSuspected = true;
                            break;
                        }
                    }
                }

                String sourceText = getLabel(source);

                if (isOrphaned) {
                    item.setText(0, "❌ " + sourceText);
                } else if (isSuspected) {
                    item.setText(0, "⚠️ " + sourceText);
                } else {
                    item.setText(0, "✅ " + sourceText);
                }

                // Targets
                for (int i = 0; i < filteredTargets.size(); i++) {
                    EObject target = filteredTargets.get(i);
                    if (links != null && links.containsKey(target)) {
                        item.setText(i + 1, "x");
                    } else {
                         // If Source == Target, show N/A
                         if (source.equals(target)) {
                             item.setText(i + 1, "—"); // N/A
                         } else {
                             item.setText(i + 1, ""); // No link
                         }
                    }
                }
            }

            // Auto-Fit Columns (Widths & Visibility)
            for (TableColumn col : table.getColumns()) {
                col.pack(); 
            }

            // Clear and populate Gap Analysis Table
            gapTable.removeAll();
            int gapCount = 0;
            
            // 1. Sources with Zero Outgoing Links
            for (EObject source : sources) {
                // An element listed both as source and as target can appear twice, once per
                // section.
                if (matrix.hasNoLinks(source)) {
                    TableItem item = new TableItem(gapTable, SWT.NONE);
                    item.setText(0, getLabel(source) + " (" + source.eClass().getName() + ")");
                    item.setText(1, "Zero Outgoing Links");
                    item.setData(source); // Store element
                    gapCount++;
                }
            }
            
            // 2. Targets with Zero Incoming Links
            for (EObject target : targets) {
                // A target has incoming links if any source's link map contains it as a key; this
                // is a full scan, sources times targets.
                boolean hasIncoming = false;
                for (EObject source : sources) {
                    Map<EObject, String> sLinks = matrix.getLinksForSource(source);
                    if (sLinks != null && sLinks.containsKey(target)) {
                        hasIncoming = true;
                        break;
                    }
                }
                if (!hasIncoming) {
                    TableItem item = new TableItem(gapTable, SWT.NONE);
                    item.setText(0, getLabel(target) + " (" + target.eClass().getName() + ")");
                    item.setText(1, "Zero Incoming Links");
                    item.setData(target);
                    gapCount++;
                }
            }

            // The placeholder row has no data, so clicking it leaves lastClickedElement unchanged.
            if (gapCount == 0) {
                 TableItem item = new TableItem(gapTable, SWT.NONE);
                 item.setText(0, "All items are fully traced.");
                 item.setText(1, "No gaps found.");
            }
        });
    }

    /**
     * Picks the first non-empty value in a fixed order, for requirements: ReqIF text, long name,
     * name, identifier, and finally "Req". Example: empty text but a long name returns the long
     * name. Other named elements use their name, and anything else falls back to its EClass name.
     * Column headers, row labels, gap rows and audit entries all use this label.
     */
    private String getLabel(EObject obj) {
        if (obj instanceof Requirement) {
            Requirement req = (Requirement) obj;
            
            // Priority 1: ReqIFText
            if (req.getReqIFText() != null && !req.getReqIFText().isEmpty()) {
                return req.getReqIFText();
            }
            
            // Priority 2: LongName
            if (req.getReqIFLongName() != null && !req.getReqIFLongName().isEmpty()) {
                return req.getReqIFLongName();
            }
            
            // Priority 3: ReqIFName
            if (req.getReqIFName() != null && !req.getReqIFName().isEmpty()) {
                return req.getReqIFName();
            }
            
            // Priority 4: ReqIFIdentifier (ID)
            if (req.getReqIFIdentifier() != null && !req.getReqIFIdentifier().isEmpty()) {
                return req.getReqIFIdentifier();
            }
            
            return "Req";
        }
        if (obj instanceof NamedElement) {
            String n = ((NamedElement) obj).getName();
            return (n != null && !n.isEmpty()) ? n : obj.eClass().getName();
        }
        return obj.eClass().getName();
    }

    /**
     * Exports the current traceability matrix to a CSV file
     */
    private void exportToCSV() {
        // Exports whatever matrix is stored, with no filter applied; the CSV text comes entirely
        // from generateCSV.
        if (currentMatrix == null) {
            MessageDialog.openWarning(parent.getShell(), "No Matrix", 
                "No traceability matrix to export. Please generate a matrix first.");
            return;
        }

        // Show file save dialog
        FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
        dialog.setFilterNames(new String[] { "CSV Files (*.csv)", "All Files (*.*)" });
        dialog.setFilterExtensions(new String[] { "*.csv", "*.*" });
        dialog.setFileName("traceability_matrix.csv");
        dialog.setText("Export Traceability Matrix");

        // A null path means the dialog was cancelled, and nothing happens.
        String filePath = dialog.open();
        if (filePath != null) {
            // FileWriter overwrites an existing file and uses the platform default charset;
            // try-with-resources closes it even if writing fails.
            try (FileWriter writer = new FileWriter(filePath)) {
                // Generate CSV content from the traceability matrix
                String csvContent = currentMatrix.generateCSV();
                
                // Write to file
                writer.write(csvContent);
                
                MessageDialog.openInformation(parent.getShell(), "Export Successful", 
                    "Matrix exported successfully to:\n" + filePath);
                
            } catch (IOException e) {
                MessageDialog.openError(parent.getShell(), "Export Failed", 
                    "Failed to export matrix: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setFocus() {
        // Before createPartControl has run, table is null, so focus is not moved.
        if (table != null && !table.isDisposed()) {
            table.setFocus();
        }
    }
    
    /**
     * Sets the title (part name) of this view.
     */
    public void setMatrixTitle(String title) {
        // Replaces the tab label shown for this view.
        super.setPartName(title);
    }
    
    /**
     * Stores the last selected elements used to generate this matrix.
     */
    public void setLastSelectedElements(List<EObject> elements) {
        this.lastSelectedElements = elements;
    }

    /**
     * Sets the file associated with this matrix view
     * @param file The .coreqt file
     */
    public void setCurrentCoreqtFile(IFile file) {
        // Null is accepted; approval then logs without a project and skips persistence.
        this.currentCoreqtFile = file;
    }

    /**
     * Gets the last selected elements used to generate this matrix.
     */
    public List<EObject> getLastSelectedElements() {
        return lastSelectedElements;
    }

    /**
     * Gets the currently displayed matrix
     */
    public TraceabilityMatrix getCurrentMatrix() {
        return this.currentMatrix;
    }
    
    /**
     * Refresh the matrix from the last selected elements.
     * Performs the full analysis pipeline.
     */
    private void refreshMatrix() {
        // A refresh is possible only after a caller has set a non-empty selection through
        // setLastSelectedElements.
        if (lastSelectedElements == null || lastSelectedElements.isEmpty()) {
            MessageDialog.openWarning(parent.getShell(), "Refresh Error", "No previous selection available to refresh.");
            return;
        }
        
        // Re-run analysis to ensure fresh data from Capella model
        RequirementExtractor extractor = new RequirementExtractor();
        extractor.extractRequirements(lastSelectedElements);
        
        TraceabilityMatrixEngine engine = new TraceabilityMatrixEngine();
        TraceabilityMatrix matrix = engine.generateMatrix(lastSelectedElements);
        
        // updateMatrix only queues the table rebuild, so this message can appear before the new
        // rows are drawn.
        updateMatrix(matrix);
        
        MessageDialog.openInformation(parent.getShell(), "Refresh Complete", "Traceability matrix refreshed.");
    }
}
