/*
 * Displays a tree of ImpactNode objects in a four-column table and colours each node's risk cell.
 * Other code hands in the root through updateImpact, which posts the change to the UI thread. The
 * content provider then walks each node's children list downward from that root, and the label
 * provider reads the label, element class, depth and risk of each node. The Clear toolbar button
 * empties the tree by setting a null input.
 */
package com.dorrefen.coreqt.views;

import com.dorrefen.coreqt.engine.ImpactAnalysisEngine.ImpactNode;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.part.ViewPart;

public class ImpactAnalysisView extends ViewPart {
    public static final String ID = "com.dorrefen.coreqt.views.ImpactAnalysisView";

    private TreeViewer treeViewer;
    private Composite parent;

    @Override
    public void createPartControl(Composite parent) {
        this.parent = parent;
        
        // Layout
        parent.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));

        // ToolBar with a Clear action
        ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL);
        // The toolbar fills only horizontally while the tree below grabs both directions, so
        // resizing the view gives all extra space to the tree.
        toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ToolItem clearItem = new ToolItem(toolbar, SWT.PUSH);
        clearItem.setText("Clear");
        clearItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                // A null input makes getElements return an empty array, so the tree shows no rows.
                treeViewer.setInput(null);
            }
        });

        treeViewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        Tree tree = treeViewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Column order here fixes the indexes that getColumnText and getBackground switch on: 0
        // name, 1 type, 2 depth, 3 risk.
        createColumns();
        
        treeViewer.setContentProvider(new ImpactContentProvider());
        treeViewer.setLabelProvider(new ImpactLabelProvider(parent.getDisplay()));
    }

    private void createColumns() {
        String[] titles = { "Element Name", "Type", "Depth", "Risk Level" };
        int[] bounds = { 300, 150, 100, 150 };

        for (int i = 0; i < titles.length; i++) {
            TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.NONE);
            column.getColumn().setText(titles[i]);
            column.getColumn().setWidth(bounds[i]);
            column.getColumn().setResizable(true);
            column.getColumn().setMoveable(true);
        }
    }

    /**
     * Callable off the UI thread: the disposal check runs on the caller's thread and the input
     * change runs later through asyncExec on the display thread. If the tree was never created or
     * is disposed, at the call or when the change runs, nothing changes.
     */
    public void updateImpact(ImpactNode rootNode) {
        if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
            treeViewer.getControl().getDisplay().asyncExec(() -> {
                // The view may have been closed since the call
                if (treeViewer.getControl().isDisposed()) return;
                treeViewer.setInput(new Object[] { rootNode });
                treeViewer.expandToLevel(3); // Auto expand a bit
            });
        }
    }

    @Override
    public void setFocus() {
        if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
            treeViewer.getControl().setFocus();
        }
    }

    // --- Inner Classes for Tree Provider ---

    private static class ImpactContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            // The input is an array holding the root node, so the root appears once as the only
            // top-level row with its children beneath it.
            if (inputElement instanceof Object[]) {
                // Root
                return (Object[]) inputElement;
            }
            return new Object[0];
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof ImpactNode) {
                return ((ImpactNode) parentElement).children.toArray();
            }
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            // No parent is ever reported; the tree is navigated only downward from the root.
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // A node gets an expand arrow only when its children list is not empty.
            if (element instanceof ImpactNode) {
                return !((ImpactNode) element).children.isEmpty();
            }
            return false;
        }
    }

    /**
     * Only the risk column gets a background; the three colours are system colours owned by the
     * Display, so this provider keeps them without disposing them.
     */
    private static class ImpactLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
        private final Color colorHigh;
        private final Color colorMedium;
        private final Color colorLow;

        public ImpactLabelProvider(Display display) {
            colorHigh = display.getSystemColor(SWT.COLOR_RED);
            colorMedium = display.getSystemColor(SWT.COLOR_YELLOW);
            colorLow = display.getSystemColor(SWT.COLOR_GREEN);
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof ImpactNode) {
                ImpactNode node = (ImpactNode) element;
                switch (columnIndex) {
                    case 0: return node.label;
                    // Shows the EClass name of the node's element, or Unknown when the node has no
                    // element.
                    case 1: return node.element != null ? node.element.eClass().getName() : "Unknown";
                    case 2: return String.valueOf(node.depth);
                    case 3: return node.risk.name();
                }
            }
            return "";
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        @Override
        public Color getForeground(Object element, int columnIndex) {
            return null;
        }

        @Override
        public Color getBackground(Object element, int columnIndex) {
            // HIGH, MEDIUM and LOW map to red, yellow and green; any other column keeps the
            // default background.
            if (columnIndex == 3 && element instanceof ImpactNode) {
                ImpactNode node = (ImpactNode) element;
                switch (node.risk) {
                    case HIGH: return colorHigh;
                    case MEDIUM: return colorMedium;
                    case LOW: return colorLow;
                }
            }
            return null;
        }
    }
}
