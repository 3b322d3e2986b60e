/*
 * Shows an impact-analysis result as an interactive layered graph inside an Eclipse view.
 * showImpact or reanalyze stores the result map, layoutNodes gives each node a graph-space
 * position by hop distance, fitToView picks zoom and pan, and the canvas paint listener draws
 * everything through a pan-then-scale transform. Painting also records each node's rectangle in
 * nodeBounds, which click and hover hit-testing read, so hit-testing reflects the last paint. The
 * toolbar controls change hop limit, traversal mode and view transform, and mouse listeners on the
 * canvas handle wheel zoom, drag panning, selection and hover.
 */
package com.dorrefen.coreqt.views;

import com.dorrefen.coreqt.engine.ImpactAnalysisEngine;
import com.dorrefen.coreqt.engine.ImpactGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse Application View for interactive impact graph visualization.
 * Uses SWT Canvas with GC (graphics context) for custom rendering:
 * - Nodes drawn as colored rectangles with labels
 * - Edges drawn as directional arrows with type labels
 * - Color coding: Red=CRITICAL, Orange=HIGH, Yellow=MEDIUM, Gray=LOW, Green=SOURCE
 * - Mouse scroll = zoom, drag = pan, click node = details
 */
public class ImpactGraphView extends ViewPart {

    public static final String ID = "com.dorrefen.coreqt.views.ImpactGraphView";

    private Canvas canvas;
    private Label statusLabel;
    private Label detailLabel;
    private Spinner hopSpinner;
    private Button bfsButton;
    private Button dfsButton;

    // Data
    private LinkedHashMap<EObject, ImpactGraph.ImpactNode> impactResult;
    /**
     * The graph given to showImpact; reanalyze keeps this same object, and every edge drawn comes
     * from its outgoing-edge lists filtered to nodes present in impactResult.
     */
    private ImpactGraph graph;
    private EObject rootElement;
    private ImpactAnalysisEngine engine;
    /**
     * Chooses between engine.analyzeImpact and engine.analyzeImpactDFS in reanalyze; it starts
     * true, as the BFS radio button does.
     */
    private boolean useBFS = true;
    /**
     * Starts at 3 to match the spinner's initial selection.
     */
    private int maxHops = 3;

    // Layout
    private final Map<EObject, double[]> nodePositions = new HashMap<EObject, double[]>();
    /**
     * Graph-space node rectangles, filled only while painting, so before the first paint after a
     * layout findNodeAt finds nothing.
     */
    private final Map<EObject, Rectangle> nodeBounds = new HashMap<EObject, Rectangle>();

    // Pan & Zoom
    private float zoom = 1.0f;
    /**
     * Screen position is pan plus zoom times graph position, the mapping set up by the paint
     * transform and inverted in findNodeAt.
     */
    private int panX = 0;
    private int panY = 0;
    /**
     * Mouse position and pan offset captured at the start of a drag; each move adds the mouse
     * delta to this snapshot, so rounding never accumulates.
     */
    private int dragStartX, dragStartY;
    private int panStartX, panStartY;
    private boolean dragging = false;

    // Selection
    private EObject selectedNode = null;
    /**
     * Selection and hover are compared by identity against map keys in painting and the mouse
     * listeners.
     */
    private EObject hoveredNode = null;

    // Layout constants
    private static final int NODE_WIDTH = 160;
    private static final int NODE_HEIGHT = 60;
    /**
     * Distance between the left edges of consecutive layers, so with 160-wide nodes 260 pixels
     * stay clear for edges and labels.
     */
    private static final int LEVEL_SPACING_X = 420;  // Horizontal gap between layers
    /**
     * Vertical pitch between nodes of one layer; with 60-high nodes this leaves 20 pixels between
     * them.
     */
    private static final int NODE_SPACING_Y = 80;  // Vertical gap between nodes in same layer

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout(1, false));

        // ── Toolbar ──
        Composite toolbar = new Composite(parent, SWT.NONE);
        // Ten columns leave room for all eight toolbar controls on one row.
        toolbar.setLayout(new GridLayout(10, false));
        toolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        new Label(toolbar, SWT.NONE).setText("Max Hops:");
        hopSpinner = new Spinner(toolbar, SWT.BORDER);
        // The hop limit is bounded to 1..20 and starts at 3, the same as the maxHops field.
        hopSpinner.setMinimum(1);
        hopSpinner.setMaximum(20);
        hopSpinner.setSelection(3);
        // Changing the hop count reruns the analysis only once a root element has been shown;
        // before that it only updates maxHops.
        hopSpinner.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                maxHops = hopSpinner.getSelection();
                if (rootElement != null) {
                    reanalyze();
                }
            }
        });

        Label sep = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
        sep.setLayoutData(new GridData(SWT.DEFAULT, 20));

        bfsButton = new Button(toolbar, SWT.RADIO);
        bfsButton.setText("BFS");
        bfsButton.setSelection(true);
        // Each radio button sets the traversal mode and reruns the analysis if a root is known.
        bfsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                useBFS = true;
                if (rootElement != null) reanalyze();
            }
        });

        dfsButton = new Button(toolbar, SWT.RADIO);
        dfsButton.setText("DFS");
        dfsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                useBFS = false;
                if (rootElement != null) reanalyze();
            }
        });

        Label sep2 = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
        sep2.setLayoutData(new GridData(SWT.DEFAULT, 20));

        Button resetZoomBtn = new Button(toolbar, SWT.PUSH);
        resetZoomBtn.setText("Zoom Reset");
        resetZoomBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Restores the identity transform, where graph coordinates equal screen
                // coordinates.
                zoom = 1.0f;
                panX = 0;
                panY = 0;
                canvas.redraw();
            }
        });

        Button fitBtn = new Button(toolbar, SWT.PUSH);
        fitBtn.setText("Fit to View");
        fitBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                fitToView();
            }
        });

        // ── Canvas (graph drawing area) ──
        canvas = new Canvas(parent, SWT.BORDER | SWT.DOUBLE_BUFFERED);
        // Double buffering keeps the frequent redraws from drag, zoom and hover from flickering.
        canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        canvas.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

        // All drawing happens here, so every state change elsewhere just calls canvas.redraw.
        canvas.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paintGraph(e.gc);
            }
        });

        // Mouse wheel zoom
        canvas.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseScrolled(MouseEvent e) {
                // The old zoom is kept so the pan can be rescaled by the zoom ratio, which keeps
                // the graph point under the cursor fixed: with the mouse at x=200, panX=0 and zoom
                // going from 1 to 1.1, panX becomes 200 - 200*1.1 = -20, and (200 - (-20)) / 1.1
                // is again graph x 200.
                float oldZoom = zoom;
                // Each wheel step scales zoom by 1.1 up or 0.9 down, clamped to the range
                // 0.1..5.0.
                if (e.count > 0) {
                    zoom = Math.min(zoom * 1.1f, 5.0f);
                } else {
                    zoom = Math.max(zoom * 0.9f, 0.1f);
                }
                // Zoom toward mouse position
                panX = (int) (e.x - (e.x - panX) * (zoom / oldZoom));
                panY = (int) (e.y - (e.y - panY) * (zoom / oldZoom));
                canvas.redraw();
            }
        });

        // Mouse click (select node)
        canvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Only the left button acts: a hit on a node selects it and shows its details, a
                // miss on empty space starts panning.
                if (e.button == 1) {
                    EObject clicked = findNodeAt(e.x, e.y);
                    if (clicked != null) {
                        selectedNode = clicked;
                        updateDetailLabel(clicked);
                        canvas.redraw();
                    } else {
                        // Start pan drag
                        dragging = true;
                        // Snapshot of the mouse and pan values that the move listener offsets
                        // from.
                        dragStartX = e.x;
                        dragStartY = e.y;
                        panStartX = panX;
                        panStartY = panY;
                    }
                }
            }

            @Override
            public void mouseUp(MouseEvent e) {
                // Any button release ends the drag, including releases that follow a node
                // selection.
                dragging = false;
            }
        });

        // Mouse drag (pan)
        canvas.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                if (dragging) {
                    // Example: a drag that started with panX=40 at x=100 and is now at x=130 gives
                    // panX=70.
                    panX = panStartX + (e.x - dragStartX);
                    panY = panStartY + (e.y - dragStartY);
                    canvas.redraw();
                } else {
                    // Hover effect
                    EObject hovered = findNodeAt(e.x, e.y);
                    // Redraws only when the node under the cursor changes, so moves inside one
                    // node or across empty space cost nothing.
                    if (hovered != hoveredNode) {
                        hoveredNode = hovered;
                        canvas.redraw();
                    }
                }
            }
        });

        // Resize handler
        canvas.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                // A resize only repaints with the current zoom and pan; it does not refit the
                // graph.
                if (impactResult != null && !impactResult.isEmpty()) {
                    canvas.redraw();
                }
            }
        });

        // ── Status bar ──
        Composite bottomBar = new Composite(parent, SWT.NONE);
        bottomBar.setLayout(new GridLayout(2, false));
        bottomBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        statusLabel = new Label(bottomBar, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        statusLabel.setText("Ready. Right-click an element and select 'Analyze Impact' to begin.");

        // The detail label belongs to the view's main column, below the status bar, and wraps long
        // path descriptions.
        detailLabel = new Label(parent, SWT.WRAP);
        detailLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        detailLabel.setText("");

        // ── Legend ──
        Composite legend = new Composite(parent, SWT.NONE);
        // Ten columns fit the five swatch-and-text pairs on one row.
        legend.setLayout(new GridLayout(10, false));
        legend.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        addLegendItem(legend, 0, "Source");
        addLegendItem(legend, 1, "Critical (Hop 1)");
        addLegendItem(legend, 2, "High (Hop 2)");
        addLegendItem(legend, 3, "Medium (Hop 3-4)");
        addLegendItem(legend, 5, "Low (Hop 5+)");
    }

    /**
     * Adds two cells to the parent grid: a 14x14 bordered label filled with the color of a node
     * at the given hop distance, then its caption.
     */
    private void addLegendItem(Composite parent, int hops, String text) {
        Label colorBox = new Label(parent, SWT.BORDER);
        Color color = getNodeColor(Display.getDefault(), new ImpactGraph.ImpactNode(null, hops, null));
        colorBox.setBackground(color);
        colorBox.addDisposeListener(e -> color.dispose());
        GridData gd = new GridData(14, 14);
        colorBox.setLayoutData(gd);
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
    }

    // ── Public API: Show Impact Analysis ──

    /**
     * Show impact analysis results in the graph visualization.
     */
    public void showImpact(EObject root, ImpactAnalysisEngine engine,
                           LinkedHashMap<EObject, ImpactGraph.ImpactNode> result,
                           ImpactGraph graph) {
        // These fields replace any previous result; layoutNodes must run before fitToView because
        // fitToView sizes the view from nodePositions.
        this.rootElement = root;
        this.engine = engine;
        this.impactResult = result;
        this.graph = graph;

        // Layout nodes in layers by hop distance (left to right)
        layoutNodes();

        // Auto-fit to view
        fitToView();

        // The count includes the source element itself, since the result map also holds hop 0.
        statusLabel.setText("Impact Analysis: " + result.size() + " affected elements"
            + " | Nodes: " + graph.getNodeCount()
            + " | Edges: " + graph.getEdgeCount()
            + " | Max Hops: " + maxHops
            + " | Mode: " + (useBFS ? "BFS" : "DFS"));

        canvas.redraw();
    }

    /**
     * Layout nodes in horizontal layers based on hop distance.
     * Layer 0 (source) on far left, Layer 1 next, etc.
     */
    private void layoutNodes() {
        // Both maps are cleared first so nodes from an earlier result never linger; nodeBounds
        // refills on the next paint.
        nodePositions.clear();
        nodeBounds.clear();

        // For an empty or missing result both maps stay empty, fitToView then does nothing and the
        // paint shows the placeholder message.
        if (impactResult == null || impactResult.isEmpty()) return;

        // Group nodes by hop distance
        Map<Integer, List<EObject>> layers = new HashMap<Integer, List<EObject>>();
        // The result map is a LinkedHashMap, so nodes in each layer keep the order in which the
        // engine returned them.
        for (Map.Entry<EObject, ImpactGraph.ImpactNode> entry : impactResult.entrySet()) {
            int hop = entry.getValue().getHopDistance();
            layers.computeIfAbsent(hop, k -> new ArrayList<EObject>()).add(entry.getKey());
        }

        // Position nodes per layer
        int maxHop = layers.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);

        // Layers are visited by hop number from 0 up to the largest hop, so a hop with no nodes
        // leaves an empty column and hop values below zero are never placed.
        for (int hop = 0; hop <= maxHop; hop++) {
            List<EObject> layerNodes = layers.getOrDefault(hop, new ArrayList<EObject>());
            int layerCount = layerNodes.size();

            for (int i = 0; i < layerCount; i++) {
                EObject node = layerNodes.get(i);
                // Example: a hop-2 node gets x = 50 + 2*420 = 890.
                double x = 50 + hop * LEVEL_SPACING_X;
                // Each layer is centered around y=300: with three nodes, i=0 gives 50 + 0 - 120 +
                // 300 = 230, then 310 and 390.
                double y = 50 + i * NODE_SPACING_Y - (layerCount * NODE_SPACING_Y / 2.0) + 300;
                nodePositions.put(node, new double[] { x, y });
            }
        }
    }

    // ── Graph Painting ──

    private void paintGraph(GC gc) {
        // Without results, a hint is drawn in screen coordinates and no transform is set.
        if (impactResult == null || impactResult.isEmpty()) {
            gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
            gc.drawText("No impact analysis results. Right-click an element \u2192 'Coreqt RM' \u2192 'Analyze Impact'", 20, 20, true);
            return;
        }

        // Antialiasing is set before the transform so every pass below draws smoothed shapes and
        // text.
        gc.setAntialias(SWT.ON);
        gc.setTextAntialias(SWT.ON);

        // Apply zoom and pan
        Transform transform = new Transform(gc.getDevice());
        // Translate then scale means a graph point p lands at pan + zoom*p, which findNodeAt
        // inverts.
        transform.translate(panX, panY);
        transform.scale(zoom, zoom);
        gc.setTransform(transform);

        // ── Colors for inverted edges ──
        Color white = new Color(gc.getDevice(), 255, 255, 255);
        // These two colors are allocated per paint and disposed after the edge-label pass, the
        // last pass that uses them.
        Color black = new Color(gc.getDevice(), 0, 0, 0);

        // ── PASS 1: Draw all lines with inverted colors (white border + black fill) ──
        for (Map.Entry<EObject, ImpactGraph.ImpactNode> entry : impactResult.entrySet()) {
            // The edges are walked three times, one pass each for lines, arrowheads and labels, so
            // all arrowheads sit over all lines and labels over both, and the nodes drawn last
            // cover everything.
            EObject node = entry.getKey();
            double[] fromPos = nodePositions.get(node);
            // Nodes without a position, or a missing graph, produce no edges.
            if (fromPos == null || graph == null) continue;

            for (ImpactGraph.Edge edge : graph.getOutgoingEdges(node)) {
                EObject target = edge.getTarget();
                // Edges leading to elements outside the current result are not drawn.
                if (!impactResult.containsKey(target)) continue;

                double[] toPos = nodePositions.get(target);
                if (toPos == null) continue;

                // Edges run from the middle of the source's right side to the middle of the
                // target's left side.
                int x1 = (int)(fromPos[0] + NODE_WIDTH);
                int y1 = (int)(fromPos[1] + NODE_HEIGHT / 2.0);
                int x2 = (int)(toPos[0]);
                int y2 = (int)(toPos[1] + NODE_HEIGHT / 2.0);

                // Edges touching the selected node, at either end, are drawn thicker.
                boolean isSelected = (selectedNode != null && (selectedNode == node || selectedNode == target));

                // Calculate line endpoint (stop before node border)
                double angle = Math.atan2(y2 - y1, x2 - x1);
                // The line is shortened by the 14-pixel arrow length along its own direction so it
                // ends at the arrowhead's base rather than its tip.
                int lx2 = (int)(x2 - 14 * Math.cos(angle));
                int ly2 = (int)(y2 - 14 * Math.sin(angle));

                // Draw white line (outline)
                gc.setForeground(white);
                // A wide white stroke under a narrower black one leaves a white halo that
                // separates crossing edges.
                gc.setLineWidth(isSelected ? 5 : 3);
                gc.drawLine(x1, y1, lx2, ly2);

                // Draw black line (fill)
                gc.setForeground(black);
                gc.setLineWidth(isSelected ? 3 : 2);
                gc.drawLine(x1, y1, lx2, ly2);
            }
        }

        // ── PASS 2: Draw all arrowheads ──
        for (Map.Entry<EObject, ImpactGraph.ImpactNode> entry : impactResult.entrySet()) {
            EObject node = entry.getKey();
            double[] fromPos = nodePositions.get(node);
            if (fromPos == null || graph == null) continue;

            for (ImpactGraph.Edge edge : graph.getOutgoingEdges(node)) {
                EObject target = edge.getTarget();
                if (!impactResult.containsKey(target)) continue;

                double[] toPos = nodePositions.get(target);
                if (toPos == null) continue;

                int x1 = (int)(fromPos[0] + NODE_WIDTH);
                int y1 = (int)(fromPos[1] + NODE_HEIGHT / 2.0);
                int x2 = (int)(toPos[0]);
                int y2 = (int)(toPos[1] + NODE_HEIGHT / 2.0);

                // Draw arrowhead with white border + black fill
                gc.setBackground(black);
                gc.setForeground(white);
                gc.setLineWidth(2);
                drawArrowhead(gc, x1, y1, x2, y2);
            }
        }

        // ── PASS 3: Edge labels ──
        Font edgeLabelFont = new Font(gc.getDevice(), new FontData("Arial", 8, SWT.BOLD));
        // One bold 8-point font serves all labels; smaller fonts are created only when a label
        // does not fit.
        for (Map.Entry<EObject, ImpactGraph.ImpactNode> entry : impactResult.entrySet()) {
            EObject node = entry.getKey();
            double[] fromPos = nodePositions.get(node);
            if (fromPos == null || graph == null) continue;

            for (ImpactGraph.Edge edge : graph.getOutgoingEdges(node)) {
                EObject target = edge.getTarget();
                if (!impactResult.containsKey(target)) continue;

                double[] toPos = nodePositions.get(target);
                if (toPos == null) continue;

                String edgeType = edge.getType();
                // Edges without a type get no label.
                if (edgeType == null || edgeType.isEmpty()) continue;

                // Strip " (reverse)" suffix for display
                String labelText = edgeType.replace(" (reverse)", "").trim();
                // A type made only of the reverse marker shows no label.
                if (labelText.isEmpty()) continue;

                int x1 = (int)(fromPos[0] + NODE_WIDTH);
                int y1 = (int)(fromPos[1] + NODE_HEIGHT / 2.0);
                int x2 = (int)(toPos[0]);
                int y2 = (int)(toPos[1] + NODE_HEIGHT / 2.0);

                // Labels are placed only on edges that run rightward; edges whose target is not to
                // the right of the source stay unlabeled.
                if (x2 <= x1) continue; // skip backward edges

                int lineY = (y1 + y2) / 2;
                // For adjacent layers this is 420 - 160 - 20 = 240 pixels; labels are skipped when
                // less than 20 remain.
                int availableWidth = (x2 - x1) - 20; // 10px padding each side

                if (availableWidth < 20) continue; // too short for label

                // Dynamic font: try font sizes from 8 down to 5 to fit text
                gc.setFont(edgeLabelFont);
                String displayText = labelText;
                Point textSize = gc.textExtent(displayText);
                Font fitFont = edgeLabelFont;

                // Step 1: shrink font size if text still too wide
                int fontSize = 8;
                // The font shrinks one point at a time down to 5, disposing each temporary font
                // before making the next, so at most three extra fonts are created per label.
                while (textSize.x > availableWidth && fontSize > 5) {
                    fontSize--;
                    // Dispose previous font if dynamic
                    if (fitFont != edgeLabelFont) fitFont.dispose();
                    fitFont = new Font(gc.getDevice(), new FontData("Arial", fontSize, SWT.BOLD));
                    gc.setFont(fitFont);
                    textSize = gc.textExtent(displayText);
                }

                // Step 2: if still too wide at min font, truncate with ...
                while (textSize.x > availableWidth && displayText.length() > 2) {
                    // Each pass drops the last character and measures the rest with an ellipsis
                    // appended, stopping at two characters even if still too wide.
                    displayText = displayText.substring(0, displayText.length() - 1);
                    textSize = gc.textExtent(displayText + "\u2026");
                }
                // The ellipsis is added only when truncation happened, and the size is remeasured
                // so the background fits the final text.
                if (!displayText.equals(labelText)) {
                    displayText = displayText + "\u2026";
                    textSize = gc.textExtent(displayText);
                }

                // Position label centered on edge
                int labelX = x1 + (x2 - x1) / 2 - textSize.x / 2;
                // The centered position is clamped 5 pixels inside both ends; the left bound is
                // applied last and wins when the label is wider than the gap.
                labelX = Math.max(x1 + 5, Math.min(labelX, x2 - textSize.x - 5));
                // The label sits 14 pixels above the higher endpoint midpoint, keeping it clear of
                // the line and the arrowhead.
                int labelY = lineY - textSize.y - 14; // offset well above line

                // Draw label background (white rounded rect)
                gc.setBackground(white);
                // The white box pads the text by 5 pixels horizontally and 3 vertically.
                gc.fillRoundRectangle(labelX - 5, labelY - 3, textSize.x + 10, textSize.y + 6, 6, 6);
                gc.setForeground(black);
                gc.setLineWidth(1);
                gc.drawRoundRectangle(labelX - 5, labelY - 3, textSize.x + 10, textSize.y + 6, 6, 6);

                // Draw label text
                gc.setForeground(black);
                gc.drawText(displayText, labelX, labelY, true);

                // Clean up dynamic font
                if (fitFont != edgeLabelFont) fitFont.dispose();
            }
        }
        // The halo colors and the base label font are disposed here, after their last use in the
        // label pass.
        white.dispose();
        black.dispose();
        edgeLabelFont.dispose();

        // ── PASS 4: Draw nodes on top ──
        Font nodeFont = new Font(gc.getDevice(), new FontData("Arial", 9, SWT.BOLD));
        Font typeFont = new Font(gc.getDevice(), new FontData("Arial", 8, SWT.NORMAL));

        for (Map.Entry<EObject, ImpactGraph.ImpactNode> entry : impactResult.entrySet()) {
            EObject node = entry.getKey();
            ImpactGraph.ImpactNode impactNode = entry.getValue();
            double[] pos = nodePositions.get(node);
            // Nodes without a layout position are neither drawn nor given bounds, so they cannot
            // be clicked.
            if (pos == null) continue;

            // These integer coordinates are also the graph-space rectangle stored in nodeBounds
            // below for hit-testing.
            int x = (int) pos[0];
            int y = (int) pos[1];

            // Node color based on severity
            Color bgColor = getNodeColor(gc.getDevice(), impactNode);
            // getNodeColor allocates a new color for every node, which is disposed at the end of
            // the same iteration.
            gc.setBackground(bgColor);

            // Border
            if (node == selectedNode) {
                // Border style ranks selection over hover over the plain black outline.
                gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
                gc.setLineWidth(3);
            } else if (node == hoveredNode) {
                gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_BLUE));
                gc.setLineWidth(2);
            } else {
                gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
                gc.setLineWidth(1);
            }

            // Draw rounded rectangle
            gc.fillRoundRectangle(x, y, NODE_WIDTH, NODE_HEIGHT, 10, 10);
            gc.drawRoundRectangle(x, y, NODE_WIDTH, NODE_HEIGHT, 10, 10);

            // Node label
            gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
            gc.setFont(nodeFont);
            String label = ImpactAnalysisEngine.getLabel(node);
            // Labels over 22 characters are cut to 19 plus "...", keeping 22 characters in all.
            if (label.length() > 22) label = label.substring(0, 19) + "...";
            gc.drawText(label, x + 5, y + 5, true);

            // Node type
            gc.setFont(typeFont);
            gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
            String typeLabel = ImpactAnalysisEngine.getTypeLabel(node);
            // The second line shows the element type and hop distance, e.g. "Type | Hop 2".
            gc.drawText(typeLabel + " | Hop " + impactNode.getHopDistance(), x + 5, y + 30, true);

            // Store bounds for click detection
            nodeBounds.put(node, new Rectangle(x, y, NODE_WIDTH, NODE_HEIGHT));

            // Dispose dynamic node color
            bgColor.dispose();
        }

        // Dispose fonts
        nodeFont.dispose();
        typeFont.dispose();

        // Dispose transform
        transform.dispose();
    }

    // ── Arrowhead Drawing ──

    private void drawArrowhead(GC gc, int x1, int y1, int x2, int y2) {
        // The arrowhead is a triangle with its tip at the end point, 14 pixels long and opening 22
        // degrees to each side of the edge direction; for a horizontal edge the base corners sit
        // about 13 pixels back and 5 pixels above and below.
        double angle = Math.atan2(y2 - y1, x2 - x1);
        int arrowLen = 14;
        double arrowAngle = Math.toRadians(22);

        int ax1 = (int) (x2 - arrowLen * Math.cos(angle - arrowAngle));
        int ay1 = (int) (y2 - arrowLen * Math.sin(angle - arrowAngle));
        int ax2 = (int) (x2 - arrowLen * Math.cos(angle + arrowAngle));
        int ay2 = (int) (y2 - arrowLen * Math.sin(angle + arrowAngle));

        // Draw solid arrowhead
        int[] arrowPoints = { x2, y2, ax1, ay1, ax2, ay2 };
        // Filling uses the background color and the outline uses the foreground, so callers set
        // both first.
        gc.fillPolygon(arrowPoints);
        gc.drawPolygon(arrowPoints);
    }

    // ── Color Helpers ──

    private Color getNodeColor(Device device, ImpactGraph.ImpactNode node) {
        // Severity strings map to fixed light colors, with any other value falling back to a
        // neutral gray; each call allocates a color the caller must dispose.
        switch (node.getSeverity()) {
            case "SOURCE": return new Color(device, 144, 238, 144);  // light green
            case "CRITICAL": return new Color(device, 255, 100, 100); // light red
            case "HIGH": return new Color(device, 255, 180, 80);      // light orange
            case "MEDIUM": return new Color(device, 255, 255, 150);   // light yellow
            case "LOW": return new Color(device, 200, 200, 200);      // light gray
            default: return new Color(device, 220, 220, 220);
        }
    }

    /**
     * Unlike getNodeColor, this returns shared system colors, which SWT does not allow the caller
     * to dispose.
     */
    private Color getEdgeColor(Device device, ImpactGraph.ImpactNode sourceNode) {
        switch (sourceNode.getSeverity()) {
            case "SOURCE": return Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN);
            case "CRITICAL": return Display.getDefault().getSystemColor(SWT.COLOR_RED);
            case "HIGH": return Display.getDefault().getSystemColor(SWT.COLOR_DARK_YELLOW);
            default: return Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
        }
    }

    // ── Interaction ──

    private EObject findNodeAt(int screenX, int screenY) {
        // Transform screen coords to graph coords
        double graphX = (screenX - panX) / zoom;
        // Inverse of the paint transform: a click at screen x=300 with panX=100 and zoom 2 tests
        // graph x 100.
        double graphY = (screenY - panY) / zoom;

        // Bounds are walked in hash order, so where node rectangles overlap, which node is
        // returned is not defined; edges count as inside.
        for (Map.Entry<EObject, Rectangle> entry : nodeBounds.entrySet()) {
            Rectangle r = entry.getValue();
            if (graphX >= r.x && graphX <= r.x + r.width
                && graphY >= r.y && graphY <= r.y + r.height) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void updateDetailLabel(EObject node) {
        // Elements not in the current result leave the previous detail text unchanged.
        if (node == null || impactResult == null) return;
        ImpactGraph.ImpactNode impact = impactResult.get(node);
        if (impact == null) return;

        StringBuilder sb = new StringBuilder();
        sb.append("Selected: ").append(ImpactAnalysisEngine.getLabel(node));
        sb.append(" | Type: ").append(ImpactAnalysisEngine.getTypeLabel(node));
        sb.append(" | Hop Distance: ").append(impact.getHopDistance());
        sb.append(" | Severity: ").append(impact.getSeverity());

        // The incoming path lists each edge's source with its type, then ends at the selected
        // node, e.g. "A -[t]-> B -[t]-> C" for edges A to B and B to C.
        if (!impact.getIncomingPath().isEmpty()) {
            sb.append(" | Path: ");
            for (ImpactGraph.Edge edge : impact.getIncomingPath()) {
                sb.append(ImpactAnalysisEngine.getLabel(edge.getSource()))
                  .append(" -[").append(edge.getType()).append("]-> ");
            }
            sb.append(ImpactAnalysisEngine.getLabel(node));
        }

        detailLabel.setText(sb.toString());
        // Relayout lets the wrapping label take the height its new text needs.
        detailLabel.getParent().layout(true);
    }

    // ── Fit to View ──

    private void fitToView() {
        // Needs a laid-out graph and a live canvas; the canvas's current client area sets the
        // scale.
        if (nodePositions.isEmpty() || canvas == null || canvas.isDisposed()) return;

        // Find bounding box of all nodes
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE, maxY = Double.MIN_VALUE;

        // The box spans node top-left corners through their bottom-right corners.
        for (double[] pos : nodePositions.values()) {
            minX = Math.min(minX, pos[0]);
            minY = Math.min(minY, pos[1]);
            maxX = Math.max(maxX, pos[0] + NODE_WIDTH);
            maxY = Math.max(maxY, pos[1] + NODE_HEIGHT);
        }

        Rectangle canvasBounds = canvas.getClientArea();
        // A 40-pixel margin is added to each dimension before scaling.
        double graphWidth = maxX - minX + 40;
        double graphHeight = maxY - minY + 40;

        // Example: nodes from x=50 to x=470+160=630 give width 620, so an 800-pixel-wide canvas
        // yields zoomX about 1.29.
        float zoomX = (float) (canvasBounds.width / graphWidth);
        float zoomY = (float) (canvasBounds.height / graphHeight);
        zoom = Math.min(zoomX, zoomY);
        // The smaller axis ratio is used so the whole graph fits, clamped to 0.1..3.0, which is
        // tighter than the wheel's upper limit of 5.
        zoom = Math.max(0.1f, Math.min(zoom, 3.0f));

        // Center the graph
        panX = (int) ((canvasBounds.width / 2) - (minX + graphWidth / 2.0) * zoom);
        // Both pan values place the middle of the padded box at the canvas center; with zoom 1 and
        // a width-800 canvas, minX=50 and width 620 give panX = 400 - 360 = 40.
        panY = (int) ((canvasBounds.height / 2) - (minY + graphHeight / 2.0) * zoom);

        canvas.redraw();
    }

    // ── Re-analyze ──

    private void reanalyze() {
        // Runs only after showImpact has supplied both a root and an engine.
        if (rootElement == null || engine == null) return;
        // The spinner is read again so the hop limit always matches the control.
        maxHops = hopSpinner.getSelection();
        LinkedHashMap<EObject, ImpactGraph.ImpactNode> result;
        if (useBFS) {
            result = engine.analyzeImpact(rootElement, maxHops);
        } else {
            result = engine.analyzeImpactDFS(rootElement, maxHops);
        }
        // Only the result map is replaced; the graph whose edges are drawn stays the one passed to
        // showImpact.
        this.impactResult = result;
        layoutNodes();
        fitToView();
        // Unlike showImpact, this status line shows no node or edge counts.
        statusLabel.setText("Impact Analysis: " + result.size() + " affected elements"
            + " | Max Hops: " + maxHops + " | Mode: " + (useBFS ? "BFS" : "DFS"));
        canvas.redraw();
    }

    @Override
    public void setFocus() {
        // Focus goes to the canvas only while it exists and is not disposed.
        if (canvas != null && !canvas.isDisposed()) {
            canvas.setFocus();
        }
    }
}
