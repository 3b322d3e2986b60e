/*
 * Stores model elements as nodes and typed directed edges in two indexes, one keyed by source and
 * one keyed by target, both holding the same Edge objects. Callers fill it through addNode and
 * addEdge. They then query it with bfs or dfs, which follow only outgoing edges, or with
 * getAffectedNodes, which follows both indexes. Each query returns an insertion-ordered map from
 * element to an ImpactNode that carries the hop distance, a severity derived from it and the edge
 * path used to reach the element. Queries keep no state between calls, and the graph only grows
 * until clear is called.
 */
package com.dorrefen.coreqt.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * A bidirectional impact graph built from Capella model elements.
 * 
 * The graph stores:
 * - Nodes: EObject model elements (requirements, functions, components, etc.)
 * - Forward edges (outgoing): source → targets
 * - Backward edges (incoming): target → sources (inverse navigation)
 *
 * It supports both BFS (breadth-first) and DFS (depth-first) traversals
 * for impact propagation analysis.
 */
public class ImpactGraph {

    /**
     * Represents an edge in the impact graph.
     */
    public static class Edge {
        private final EObject source;
        private final EObject target;
        private final String type; // relation type name, "Trace" if none was given

        public Edge(EObject source, EObject target, String type) {
            this.source = source;
            this.target = target;
            this.type = type;
        }

        public EObject getSource() { return source; }
        public EObject getTarget() { return target; }
        public String getType() { return type; }

        @Override
        public String toString() {
            return type + ": " + source + " -> " + target;
        }
    }

    /**
     * Represents an impact result with severity information.
     */
    public static class ImpactNode {
        private final EObject element;
        private final int hopDistance;
        private final String severity; // SOURCE, CRITICAL, HIGH, MEDIUM, LOW
        private final List<Edge> incomingPath; // The path that led to this node

        public ImpactNode(EObject element, int hopDistance, List<Edge> incomingPath) {
            this.element = element;
            this.hopDistance = hopDistance;
            // A null path becomes an immutable empty list, so getIncomingPath never returns null.
            this.incomingPath = incomingPath != null ? incomingPath : Collections.emptyList();
            this.severity = computeSeverity(hopDistance);
        }

        /**
         * Severity depends on distance alone: 0 is the changed element, 1 CRITICAL, 2 HIGH, 3 or 4
         * MEDIUM, and 5 or more LOW.
         */
        private static String computeSeverity(int hops) {
            if (hops == 0) return "SOURCE";
            if (hops == 1) return "CRITICAL";
            if (hops == 2) return "HIGH";
            if (hops <= 4) return "MEDIUM";
            return "LOW";
        }

        public EObject getElement() { return element; }
        public int getHopDistance() { return hopDistance; }
        public String getSeverity() { return severity; }
        public List<Edge> getIncomingPath() { return incomingPath; }
    }

    // ── Graph data ────────────────────────────────────────────────────────

    /** All nodes in the graph */
    private final Set<EObject> nodes = new HashSet<>();

    /** Forward edges: element → list of edges going out */
    private final Map<EObject, List<Edge>> outgoingEdges = new HashMap<>();

    /** Backward edges: element → list of edges coming in */
    private final Map<EObject, List<Edge>> incomingEdges = new HashMap<>();

    // ── Graph construction ───────────────────────────────────────────────

    /**
     * Adds a node to the graph (if not already present).
     */
    public void addNode(EObject node) {
        // Null is ignored, and because nodes is a set, adding an element twice has no effect.
        if (node == null) return;
        nodes.add(node);
    }

    /**
     * Adds a directed edge to the graph. Both forward and backward indices are updated.
     */
    public void addEdge(EObject source, EObject target, String type) {
        // An edge with a missing end is dropped silently, without adding either end as a node.
        if (source == null || target == null) return;
        // Ensure both nodes are in the graph
        addNode(source);
        addNode(target);
        
        // Edges are not deduplicated: the same source, target and type added twice produce two
        // parallel edges, and both are counted.
        Edge edge = new Edge(source, target, type != null ? type : "Trace");
        
        // Forward index
        outgoingEdges.computeIfAbsent(source, k -> new ArrayList<>()).add(edge);
        
        // Backward index
        incomingEdges.computeIfAbsent(target, k -> new ArrayList<>()).add(edge);
    }

    // ── Queries ──────────────────────────────────────────────────────────

    public Set<EObject> getNodes() {
        return Collections.unmodifiableSet(nodes);
    }

    public List<Edge> getOutgoingEdges(EObject node) {
        // Returns the stored list itself when one exists, so a caller that modifies it changes the
        // graph. The empty default cannot be modified.
        return outgoingEdges.getOrDefault(node, Collections.emptyList());
    }

    public List<Edge> getIncomingEdges(EObject node) {
        return incomingEdges.getOrDefault(node, Collections.emptyList());
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public int getEdgeCount() {
        int count = 0;
        // Counts through the outgoing index only. Both indexes share each Edge object, so counting
        // one index counts every edge once.
        for (List<Edge> edges : outgoingEdges.values()) {
            count += edges.size();
        }
        return count;
    }

    // ── BFS (Breadth-First Search) ───────────────────────────────────────

    /**
     * Performs a BFS traversal starting from the given element.
     * Follows outgoing edges to find all elements downstream of the
     * changed element.
     * 
     * @param start The starting EObject (the element being changed)
     * @param maxDepth Maximum hop distance to explore (-1 for unlimited)
     * @return Ordered map of element → ImpactNode (level-ordered: hop 0 first, then hop 1, etc.)
     */
    public LinkedHashMap<EObject, ImpactNode> bfs(EObject start, int maxDepth) {
        LinkedHashMap<EObject, ImpactNode> result = new LinkedHashMap<>();
        // The start must already be a node; an element with no edges that was never added gives an
        // empty map.
        if (start == null || !nodes.contains(start)) return result;

        // BFS queue
        Set<EObject> visited = new HashSet<>();
        Queue<EObject> queue = new LinkedList<>();
        
        // Track hop distances and paths
        Map<EObject, Integer> distances = new HashMap<>();
        Map<EObject, List<Edge>> paths = new HashMap<>();

        queue.add(start);
        // Nodes are marked visited when they are queued rather than when they are polled, so each
        // one is queued once. Its first discovery, which in BFS is its shortest hop distance, is
        // the one kept.
        visited.add(start);
        distances.put(start, 0);
        paths.put(start, new ArrayList<>());
        result.put(start, new ImpactNode(start, 0, new ArrayList<>()));

        while (!queue.isEmpty()) {
            EObject current = queue.poll();
            int currentDist = distances.get(current);
            
            // A node at maxDepth is recorded but not expanded. With maxDepth 2 the result holds
            // the start, its targets and their targets; any negative maxDepth means no limit.
            if (maxDepth >= 0 && currentDist >= maxDepth) continue;

            // Follow outgoing edges
            for (Edge edge : getOutgoingEdges(current)) {
                EObject neighbor = edge.getTarget();
                if (!visited.contains(neighbor)) {
                    visited.add(neighbor);
                    int neighborDist = currentDist + 1;
                    distances.put(neighbor, neighborDist);
                    
                    // Each path is a fresh copy of the parent's path plus one edge, so its length
                    // always equals the node's hop distance and paths never share a list.
                    List<Edge> path = new ArrayList<>(paths.get(current));
                    path.add(edge);
                    paths.put(neighbor, path);
                    
                    ImpactNode impactNode = new ImpactNode(neighbor, neighborDist, path);
                    result.put(neighbor, impactNode);
                    
                    queue.add(neighbor);
                }
            }
        }
        
        return result;
    }

    // ── DFS (Depth-First Search) ─────────────────────────────────────────

    /**
     * Performs a DFS traversal starting from the given element.
     * Follows outgoing edges to find all elements that depend on or
     * are downstream of the changed element.
     * 
     * @param start The starting EObject
     * @param maxDepth Maximum hop distance to explore (-1 for unlimited)
     * @return Ordered map of element → ImpactNode (depth-ordered)
     */
    public LinkedHashMap<EObject, ImpactNode> dfs(EObject start, int maxDepth) {
        LinkedHashMap<EObject, ImpactNode> result = new LinkedHashMap<>();
        if (start == null || !nodes.contains(start)) return result;

        Set<EObject> visited = new HashSet<>();
        result.put(start, new ImpactNode(start, 0, new ArrayList<>()));
        visited.add(start);

        // The start is recorded at depth 0 before recursion, and only its neighbours are added by
        // dfsRecursive.
        dfsRecursive(start, 0, maxDepth, visited, new ArrayList<>(), result);
        
        return result;
    }

    private void dfsRecursive(EObject current, int currentDepth, int maxDepth,
                              Set<EObject> visited, List<Edge> currentPath,
                              LinkedHashMap<EObject, ImpactNode> result) {
        // The same limit as in bfs: nodes at maxDepth are recorded by their parent's call but
        // produce no children.
        if (maxDepth >= 0 && currentDepth >= maxDepth) return;

        for (Edge edge : getOutgoingEdges(current)) {
            EObject neighbor = edge.getTarget();
            // Visited is shared across branches, so a node keeps the depth of the first branch
            // that reaches it. With a depth limit, a node first met deep on one branch may
            // therefore be left out even though a shorter route to it exists.
            if (!visited.contains(neighbor)) {
                visited.add(neighbor);
                
                List<Edge> path = new ArrayList<>(currentPath);
                path.add(edge);
                
                int neighborDepth = currentDepth + 1;
                result.put(neighbor, new ImpactNode(neighbor, neighborDepth, path));
                
                // With no depth limit, recursion goes as deep as the longest chain of unvisited
                // nodes.
                dfsRecursive(neighbor, neighborDepth, maxDepth, visited, path, result);
            }
        }
    }

    // ── Combined impact analysis ─────────────────────────────────────────

    /**
     * Full impact propagation: performs BFS in both directions (via incoming + outgoing edges)
     * to find all upstream and downstream impacts.
     * 
     * @param changed The element being changed
     * @param maxDepth Maximum hop distance (-1 for unlimited)
     * @return Complete map of all affected elements
     */
    public LinkedHashMap<EObject, ImpactNode> getAffectedNodes(EObject changed, int maxDepth) {
        LinkedHashMap<EObject, ImpactNode> result = new LinkedHashMap<>();
        if (changed == null || !nodes.contains(changed)) return result;

        Set<EObject> visited = new HashSet<>();
        // Each queue entry carries its own distance and path, so no separate lookup maps are
        // needed.
        Queue<Object[]> queue = new LinkedList<>(); // [EObject, int depth, List<Edge> path]

        visited.add(changed);
        result.put(changed, new ImpactNode(changed, 0, new ArrayList<>()));
        queue.add(new Object[]{changed, 0, new ArrayList<Edge>()});

        while (!queue.isEmpty()) {
            Object[] entry = queue.poll();
            EObject current = (EObject) entry[0];
            // The casts match the layout of the arrays built at the two add sites in this method.
            int dist = (int) entry[1];
            @SuppressWarnings("unchecked")
            List<Edge> path = (List<Edge>) entry[2];

            if (maxDepth >= 0 && dist >= maxDepth) continue;

            // Follow outgoing edges (downstream)
            for (Edge edge : getOutgoingEdges(current)) {
                EObject neighbor = edge.getTarget();
                if (!visited.contains(neighbor)) {
                    visited.add(neighbor);
                    List<Edge> newPath = new ArrayList<>(path);
                    newPath.add(edge);
                    int newDist = dist + 1;
                    result.put(neighbor, new ImpactNode(neighbor, newDist, newPath));
                    queue.add(new Object[]{neighbor, newDist, newPath});
                }
            }

            // Follow incoming edges (upstream)
            for (Edge edge : getIncomingEdges(current)) {
                // For an upstream step the stored edge is added unchanged, so in the path it
                // points toward the current node rather than away from it.
                EObject neighbor = edge.getSource();
                if (!visited.contains(neighbor)) {
                    visited.add(neighbor);
                    List<Edge> newPath = new ArrayList<>(path);
                    newPath.add(edge);
                    int newDist = dist + 1;
                    result.put(neighbor, new ImpactNode(neighbor, newDist, newPath));
                    queue.add(new Object[]{neighbor, newDist, newPath});
                }
            }
        }

        return result;
    }

    // ── Graph utilities ──────────────────────────────────────────────────

    /**
     * Clears the graph (removes all nodes and edges).
     */
    public void clear() {
        // Empties both indexes together with the node set, so no edge is left pointing at a
        // removed node.
        nodes.clear();
        outgoingEdges.clear();
        incomingEdges.clear();
    }
}
