/*
 * Shows how the traceability links and the name of the model element last selected anywhere in the
 * workbench differ across saved baselines. selectionChanged turns the selection into an EObject
 * and stores its URI string and label in the shared fields. It calls refreshData only when that
 * URI changes, and the Refresh toolbar action reruns refreshData for the same URI. refreshData
 * walks every open project through findBaselines, which loads each .baseline file as XMI and
 * records the links that touch the stored URI. It then sorts these snapshots by date, compares
 * each with its predecessor, and gives the table the resulting change rows, newest first.
 */
package com.dorrefen.coreqt.views;

import com.dorrefen.coreqt.model.CoreqtDynamicEMF;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * 要素履歴ビュー
 */
public class ElementHistoryView extends ViewPart implements ISelectionListener {

    public static final String ID = "com.dorrefen.coreqt.views.ElementHistoryView";

    private TableViewer viewer;
    private Action refreshAction;

    /**
     * URI string of the selected EObject, null until a selection first resolves; refreshData shows
     * an empty table while it is null, and findBaselines matches link endpoints against it, so it
     * must be set before any scan.
     */
    private String currentSelectedUri = null;
    private String currentSelectedName = null;

    /**
     * One snapshot per .baseline file. links maps each linked partner's name, or its URI when the
     * name is missing, to the relation type; two links to partners with the same key collapse into
     * one entry, with the later type kept. elementName is the selected element's name as written
     * in the last matching link.
     */
    private static class BaselineData {
        String milestone;
        String date;
        Map<String, String> links = new HashMap<>();
        String elementName; 
    }

    /**
     * One table row; type is one of the fixed labels written in refreshData, and date and
     * milestone are copied from the later baseline of each compared pair.
     */
    private static class ChangeEntry {
        String date;
        String milestone;
        String type; 
        String details;
    }

    public ElementHistoryView() {
    }

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        createColumns(parent, viewer);
        final Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // ArrayContentProvider takes the List of ChangeEntry passed to setInput as the rows
        // directly.
        viewer.setContentProvider(new ArrayContentProvider());
        
        makeActions();
        contributeToActionBars();
        // Registering with the page makes selectionChanged fire for selections in other parts;
        // dispose removes this same listener.
        getSite().getPage().addSelectionListener(this);
    }

    /**
     * Each label provider casts the row to ChangeEntry, so only lists of ChangeEntry may be given
     * as input; titles and bounds are read by position, pairing each title with its width.
     */
    private void createColumns(final Composite parent, final TableViewer viewer) {
        String[] titles = { "Date", "Milestone", "Change Type", "Details" };
        int[] bounds = { 150, 100, 150, 300 };

        TableViewerColumn col = createTableViewerColumn(titles[0], bounds[0]);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ChangeEntry p = (ChangeEntry) element;
                return p.date;
            }
        });

        col = createTableViewerColumn(titles[1], bounds[1]);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ChangeEntry p = (ChangeEntry) element;
                return p.milestone;
            }
        });

        col = createTableViewerColumn(titles[2], bounds[2]);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ChangeEntry p = (ChangeEntry) element;
                return p.type;
            }
        });

        col = createTableViewerColumn(titles[3], bounds[3]);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ChangeEntry p = (ChangeEntry) element;
                return p.details;
            }
        });
    }

    /**
     * Builds the column on the viewer field, not on the parameter; both are the same viewer when
     * reached from createPartControl.
     */
    private TableViewerColumn createTableViewerColumn(String title, int bound) {
        final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
        final TableColumn column = viewerColumn.getColumn();
        column.setText(title);
        column.setWidth(bound);
        column.setResizable(true);
        column.setMoveable(true);
        return viewerColumn;
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        // Ignoring this view's own selections keeps a click on a history row from replacing the
        // element being shown.
        if (part == this) return;

        if (selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            Object firstElement = structuredSelection.getFirstElement();

            EObject selectedEObject = null;

            // Resolution tries three routes in order: the element itself, then an EObject adapter,
            // then a reflective call, and each later route runs only if the earlier ones found
            // nothing.
            if (firstElement instanceof EObject) {
                selectedEObject = (EObject) firstElement;
            } else if (firstElement instanceof IAdaptable) {
                selectedEObject = ((IAdaptable) firstElement).getAdapter(EObject.class);
            }
            
            if (selectedEObject == null) {
                // Any element with a public no-argument resolveSemanticElement method is asked for
                // its model element. A missing method, a failing call or a null first element
                // (whose getClass throws) lands in the catch, and a result that is not an EObject
                // is ignored.
                try {
                    // 型チェックなしでリフレクション呼び出し
                    Method resolveMethod = firstElement.getClass().getMethod("resolveSemanticElement");
                    Object result = resolveMethod.invoke(firstElement);
                    if (result instanceof EObject) {
                        selectedEObject = (EObject) result;
                    }
                } catch (Exception ex) {
                    // Do nothing
                }
            }

            // Selections that yield no EObject leave the current URI, title and table untouched.
            if (selectedEObject != null) {
                URI uri = EcoreUtil.getURI(selectedEObject);
                if (uri != null) {
                    String newUri = uri.toString();
                    // Reselecting the same element does not rescan the workspace; the Refresh
                    // action is the way to reload its history.
                    if (!newUri.equals(currentSelectedUri)) {
                        currentSelectedUri = newUri;
                        currentSelectedName = CoreqtDynamicEMF.getLabel(selectedEObject);
                        setPartName("History: " + currentSelectedName);
                        refreshData();
                    }
                }
            }
        }
    }

    private void refreshData() {
        if (currentSelectedUri == null) {
            viewer.setInput(new ArrayList<>());
            return;
        }

        // A new ResourceSet is built on every call, so baseline files are loaded afresh for each
        // scan instead of coming from an earlier one.
        List<BaselineData> baselines = new ArrayList<>();
        
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        CoreqtDynamicEMF.init();
        ResourceSet rs = new ResourceSetImpl();
        // Maps the .baseline extension to the XMI factory for this ResourceSet only.
        rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("baseline", new XMIResourceFactoryImpl());

        // A failure while listing members ends the scan early, but the baselines gathered so far
        // are still sorted and compared below.
        try {
            for (IProject project : root.getProjects()) {
                if (project.isOpen()) {
                    findBaselines(project, baselines, rs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Sorts ascending by the date text parsed as yyyy-MM-dd, the day CreateBaselineHandler
        // writes, and a null or empty date counts as the epoch, so such baselines come first. If
        // either date fails to parse, or both fall on the same day, the pair compares as equal,
        // and because Collections.sort is stable such pairs keep their discovery order.
        Collections.sort(baselines, new Comparator<BaselineData>() {
            // One formatter serves the whole sort; SimpleDateFormat holds parsing state, and it is
            // used here only on this thread.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            @Override
            public int compare(BaselineData b1, BaselineData b2) {
                try {
                    Date d1 = (b1.date != null && !b1.date.isEmpty()) ? sdf.parse(b1.date) : new Date(0);
                    Date d2 = (b2.date != null && !b2.date.isEmpty()) ? sdf.parse(b2.date) : new Date(0);
                    return d1.compareTo(d2);
                } catch (ParseException e) {
                    return 0;
                }
            }
        });

        List<ChangeEntry> historyEvents = new ArrayList<>();
        BaselineData previous = null;

        // Each baseline is compared only with the one just before it in date order. Example: links
        // {A=refines} followed by {A=refines, B=verifies} yields one Link Added row for B,
        // carrying the second baseline's date and milestone.
        for (BaselineData current : baselines) {
            if (previous != null) {
                // Names are compared only when both baselines hold a link touching the element; a
                // baseline without one has a null name and never produces a rename row.
                if (current.elementName != null && previous.elementName != null && !current.elementName.equals(previous.elementName)) {
                    ChangeEntry entry = new ChangeEntry();
                    entry.date = current.date;
                    entry.milestone = current.milestone;
                    entry.type = "Name Changed";
                    entry.details = "'" + previous.elementName + "' -> '" + current.elementName + "'";
                    historyEvents.add(entry);
                }
                // Links are matched by key alone, so a changed relation type to the same partner
                // produces no row.
                for (Map.Entry<String, String> link : current.links.entrySet()) {
                    if (!previous.links.containsKey(link.getKey())) {
                        ChangeEntry entry = new ChangeEntry();
                        entry.date = current.date;
                        entry.milestone = current.milestone;
                        entry.type = "Link Added";
                        entry.details = "Linked to: " + link.getKey() + " (" + link.getValue() + ")";
                        historyEvents.add(entry);
                    }
                }
                // A removal row is dated with the baseline where the link is first missing, not
                // the one where it last appeared.
                for (Map.Entry<String, String> link : previous.links.entrySet()) {
                    if (!current.links.containsKey(link.getKey())) {
                        ChangeEntry entry = new ChangeEntry();
                        entry.date = current.date;
                        entry.milestone = current.milestone;
                        entry.type = "Link Removed";
                        entry.details = "Removed link to: " + link.getKey();
                        historyEvents.add(entry);
                    }
                }
            } else {
                 // The earliest baseline yields one summary row, and only when it already has
                 // links; with none, nothing is recorded for it.
                 if (!current.links.isEmpty()) {
                     ChangeEntry entry = new ChangeEntry();
                     entry.date = current.date;
                     entry.milestone = current.milestone;
                     entry.type = "Initial State"; 
                     entry.details = "Element exists with " + current.links.size() + " links.";
                     historyEvents.add(entry);
                 }
            }
            previous = current;
        }

        // Rows were built oldest first; reversing puts the newest change at the top.
        Collections.reverse(historyEvents);
        viewer.setInput(historyEvents);
    }

    /**
     * Depth-first over the resource tree. Every file named *.baseline whose root is a
     * BaselineManifest appends exactly one BaselineData; a file that fails to load or holds no
     * manifest appends none. Containers are walked through members(), whose exceptions propagate
     * to refreshData.
     */
    private void findBaselines(IResource res, List<BaselineData> results, ResourceSet rs) throws Exception {
        if (res instanceof IFile && res.getName().endsWith(".baseline")) { 
            IFile file = (IFile) res;
            BaselineData data = new BaselineData();
            try {
                // Loads through the shared ResourceSet from a platform resource URI built from the
                // workspace path; the true flag demand-loads the file.
                Resource resource = rs.getResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true), true);
                if (!resource.getContents().isEmpty()) {
                    EObject manifest = resource.getContents().get(0);
                    // Features are looked up by name on the root's EClass, so only a root whose
                    // class is named BaselineManifest is read; a null date or milestone becomes an
                    // empty string.
                    if (manifest.eClass().getName().equals("BaselineManifest")) {
                        Object d = manifest.eGet(manifest.eClass().getEStructuralFeature("date"));
                        Object m = manifest.eGet(manifest.eClass().getEStructuralFeature("milestoneTag"));
                        data.date = (d != null) ? d.toString() : "";
                        data.milestone = (m != null) ? m.toString() : "";
                        
                        EObject matrix = (EObject) manifest.eGet(manifest.eClass().getEStructuralFeature("matrix"));
                        if (matrix != null) {
                            // A link counts for this element when its source or target URI equals
                            // the selected URI, and the key stored is the partner at the other
                            // end.
                            List<?> links = (List<?>) matrix.eGet(matrix.eClass().getEStructuralFeature("links"));
                            
                            for (Object obj : links) {
                                EObject link = (EObject) obj;
                                String sUri = (String) link.eGet(link.eClass().getEStructuralFeature("sourceUri"));
                                String tUri = (String) link.eGet(link.eClass().getEStructuralFeature("targetUri"));
                                String type = (String) link.eGet(link.eClass().getEStructuralFeature("relationType"));
                                String sName = (String) link.eGet(link.eClass().getEStructuralFeature("sourceName"));
                                String tName = (String) link.eGet(link.eClass().getEStructuralFeature("targetName"));

                                // When the element is the source, the partner is the target and
                                // the element's own name is sourceName; the else branch mirrors
                                // this. Example: sUri equal to the selection, tName "Req2", type
                                // "refines" gives links {Req2=refines} and elementName = sName.
                                if (currentSelectedUri.equals(sUri)) {
                                    data.links.put(tName != null ? tName : tUri, type);
                                    data.elementName = sName;
                                } else if (currentSelectedUri.equals(tUri)) {
                                    data.links.put(sName != null ? sName : sUri, type);
                                    data.elementName = tName;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // A file that failed to load, or whose root is no manifest, has no date and is skipped
            if (data.date != null) results.add(data);
        } else if (res instanceof IContainer) {
            for (IResource child : ((IContainer) res).members()) {
                findBaselines(child, results, rs);
            }
        }
    }

    /**
     * The action reruns refreshData for the URI already held, so before any selection resolves it
     * just shows an empty table.
     */
    private void makeActions() {
        refreshAction = new Action() {
            @Override
            public void run() {
                refreshData();
            }
        };
        refreshAction.setText("Refresh");
    }

    private void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        bars.getToolBarManager().add(refreshAction);
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        // Removing the listener added in createPartControl stops selection events from reaching
        // this view's disposed viewer.
        getSite().getPage().removeSelectionListener(this);
        super.dispose();
    }
}
