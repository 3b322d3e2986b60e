/*
 * Finds which Capella model elements a change can reach, and it does this in two separate ways.
 * Tree mode starts from one element and gathers its neighbours from Capella traces, Requirements
 * viewpoint relations and Sirius inverse references. It recurses down to a depth limit and then
 * rates each tree node's risk by how many descendants it has. Graph mode scans every object in
 * every resource of a session or resource set, turns each relation object into a pair of opposite
 * edges in an ImpactGraph held in the private graph field, and answers BFS, DFS or two-way
 * propagation queries against that stored graph. The analyze methods build the graph lazily on
 * first use and reuse it afterwards, so buildGraph or buildGraphFromElement must be called again
 * before later model edits are seen.
 */
package com.dorrefen.coreqt.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.polarsys.capella.common.data.modellingcore.AbstractTrace;
import org.polarsys.capella.common.data.modellingcore.TraceableElement;
import org.polarsys.capella.core.data.capellacore.CapellaElement;
import org.polarsys.capella.vp.requirements.CapellaRequirements.CapellaIncomingRelation;
import org.polarsys.capella.vp.requirements.CapellaRequirements.CapellaOutgoingRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.AbstractRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.InternalRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

/**
 * Impact Analysis Engine - performs change impact analysis by traversing
 * Capella model traces (requirements, allocations, realizations, etc.).
 * 
 * <p>This engine can work in two modes:</p>
 * <ol>
 *   <li><b>Tree mode</b> ({@link #analyzeImpactTree}): Simple tree traversal
 *       via Capella traces, returning an {@link ImpactNode} tree with risk levels.
 *       Good for showing "if I change X, what else is affected?"</li>
 *   <li><b>Graph mode</b> (buildGraph + analyzeImpact): Builds a bidirectional
 *       {@link ImpactGraph} from all relations found in the model resources, then uses BFS or DFS
 *       for impact analysis.</li>
 * </ol>
 */
public class ImpactAnalysisEngine {

    /**
     * Represents the risk level of an element in the impact analysis.
     */
    public enum RiskLevel {
        LOW, MEDIUM, HIGH
    }

    /**
     * Node for the impact analysis tree (tree mode).
     */
    public static class ImpactNode {
        public EObject element;
        /**
         * Hop count from the element passed to analyzeImpactTree: the root is 0 and each child is
         * its parent's depth plus one.
         */
        public int depth;
        public String label;
        /**
         * Holds the LOW set by the constructor until calculateRisk walks the finished tree.
         */
        public RiskLevel risk;
        public List<ImpactNode> children;

        public ImpactNode(EObject element, int depth, String label) {
            this.element = element;
            this.depth = depth;
            this.label = label;
            this.children = new ArrayList<>();
            this.risk = RiskLevel.LOW;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  IMPACT GRAPH
    // ════════════════════════════════════════════════════════════════════════

    /** The last-built impact graph */
    private ImpactGraph graph;

    // ════════════════════════════════════════════════════════════════════════
    //  TREE ANALYSIS
    // ════════════════════════════════════════════════════════════════════════

    public ImpactNode analyzeImpactTree(EObject root, int maxDepth) {
        // One set is shared by the whole recursion. An element already expanded on one branch is
        // not expanded again on another, and this also stops trace cycles from looping forever.
        Set<EObject> visited = new HashSet<>();
        ImpactNode rootNode = new ImpactNode(root, 0, getLabel(root));
        
        traverse(rootNode, visited, maxDepth);
        // Risk must be computed after traversal, because it counts every descendant of a node and
        // so needs the complete tree.
        calculateRisk(rootNode);
        
        return rootNode;
    }

    private void traverse(ImpactNode node, Set<EObject> visited, int maxDepth) {
        // This returns before the node is marked visited, so a leaf at maxDepth is never recorded
        // and the same element can show up as a leaf under several parents. With maxDepth 0 the
        // result is the root alone; with 1 it is the root plus its direct neighbours.
        if (node.depth >= maxDepth) return;

        visited.add(node.element);
        // The list can hold duplicates and the same element from different lookup methods. A
        // repeat is skipped only if its first occurrence was already expanded and so added to
        // visited.
        List<EObject> linked = findLinkedElements(node.element);
        
        for (EObject link : linked) {
            if (!visited.contains(link)) {
                ImpactNode child = new ImpactNode(link, node.depth + 1, getLabel(link));
                node.children.add(child);
                traverse(child, visited, maxDepth);
            }
        }
    }

    /**
     * Concatenates results from three independent lookups without removing duplicates, so callers
     * must tolerate repeated elements.
     */
    private List<EObject> findLinkedElements(EObject input) {
        List<EObject> links = new ArrayList<>();
        
        // Method 1: Standard EMF Traces (Capella AbstractTrace)
        if (input instanceof TraceableElement) {
            TraceableElement te = (TraceableElement) input;
            
            // Outgoing (Source -> Target)
            for (AbstractTrace trace : te.getOutgoingTraces()) {
                if (trace.getTargetElement() != null) {
                    links.add(trace.getTargetElement());
                }
            }
            
            // Incoming (Target <- Source)
            for (AbstractTrace trace : te.getIncomingTraces()) {
                if (trace.getSourceElement() != null) {
                    links.add(trace.getSourceElement());
                }
            }
        }
        
        // Method 2: Requirements VP Specific Relations
        if (input instanceof Requirement) {
            // Because of the else-if below, a Requirement reads only its owned relations and never
            // the content scan. For each relation only the target is taken, whatever the
            // relation's direction class.
            Requirement req = (Requirement) input;
            for (AbstractRelation rel : req.getOwnedRelations()) {
                EObject target = null;
                if (rel instanceof CapellaIncomingRelation) {
                    target = ((CapellaIncomingRelation) rel).getTarget();
                } else if (rel instanceof CapellaOutgoingRelation) {
                    target = ((CapellaOutgoingRelation) rel).getTarget();
                } else if (rel instanceof InternalRelation) {
                    target = ((InternalRelation) rel).getTarget();
                }
                if (target != null) {
                    links.add(target);
                }
            }
        } else if (input instanceof CapellaElement) {
            // Only direct children are scanned, so relation objects nested deeper inside this
            // element are not found.
            for (EObject content : input.eContents()) {
                if (content instanceof AbstractRelation) {
                    AbstractRelation rel = (AbstractRelation) content;
                    EObject target = null;
                    if (rel instanceof CapellaOutgoingRelation) {
                        target = ((CapellaOutgoingRelation) rel).getTarget();
                    } else if (rel instanceof CapellaIncomingRelation) {
                        target = ((CapellaIncomingRelation) rel).getTarget();
                    } else if (rel instanceof InternalRelation) {
                        target = ((InternalRelation) rel).getTarget();
                    }
                    if (target != null) {
                        links.add(target);
                    }
                }
            }
        }

        // Method 3: Semantic Cross-Referencer Query
        // This catches links that are defined from the OTHER side (Inverse Navigation)
        if (input != null && input.eResource() != null && input.eResource().getResourceSet() != null) {
            try {
                // This runs only for elements that sit in a resource set; a detached object gets
                // links from the first two lookups alone.
                Session session = SessionManager.INSTANCE.getSession(input);
                if (session != null && session.getSemanticCrossReferencer() != null) {
                    // Find EVERYTHING that points to 'input'
                    Collection<EStructuralFeature.Setting> settings = session.getSemanticCrossReferencer()
                            .getInverseReferences(input);
                    
                    if (settings != null) {
                        for (EStructuralFeature.Setting setting : settings) {
                            // An inverse reference counts only if it comes from a Requirement, or
                            // from a relation owned by a Requirement, in which case the owning
                            // Requirement is added. For example, a relation owned by requirement R
                            // that targets function F makes R a neighbour of F; referencers of any
                            // other kind are dropped.
                            EObject referencer = setting.getEObject();
                            
                            // If the referencer is a Requirement VP relation or a Requirement itself,
                            // we want the REQUIREMENT as the impacted element to follow.
                            if (referencer instanceof AbstractRelation && referencer.eContainer() instanceof Requirement) {
                                links.add(referencer.eContainer());
                            } else if (referencer instanceof Requirement) {
                                links.add(referencer);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Ignore session errors
            }
        }

        return links;
    }

    /**
     * Returns the total number of descendants, found by adding each child's own count to the
     * number of direct children. Example: a root with two children that each have two leaf
     * children gives leaves 0 (LOW), children 2 (MEDIUM) and root 2+2+2=6 (HIGH).
     */
    private int calculateRisk(ImpactNode node) {
        int downstreamCount = node.children.size();
        boolean hasUnverified = false;
        
        for (ImpactNode child : node.children) {
            downstreamCount += calculateRisk(child);
            if (isUnverifiedRequirement(child.element)) {
                hasUnverified = true;
            }
        }
        
        // More than 5 descendants, or any direct child that is an unverified requirement, gives
        // HIGH; 2 to 5 gives MEDIUM; 0 or 1 gives LOW. The unverified test looks only at direct
        // children, so a leaf never turns HIGH and a grandchild affects only its own parent.
        if (downstreamCount > 5 || hasUnverified) {
            node.risk = RiskLevel.HIGH;
        } else if (downstreamCount >= 2) {
            node.risk = RiskLevel.MEDIUM;
        } else {
            node.risk = RiskLevel.LOW;
        }
        
        return downstreamCount;
    }

    private boolean isUnverifiedRequirement(EObject element) {
        if (element instanceof Requirement) {
            Requirement req = (Requirement) element;
            String text = req.getReqIFText();
            // A case-insensitive substring test on the ReqIF text; null text counts as verified.
            return text != null && text.toLowerCase().contains("unverified");
        }
        return false;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  IMPACT GRAPH BUILDING (bidirectional graph)
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Builds a complete bidirectional impact graph from all model elements in the session.
     * Scans ALL resources and EObjects for known relation types:
     * - Capella Requirements VP relations (CapellaIncomingRelation, CapellaOutgoingRelation, InternalRelation)
     * - Realizations, allocations, traces and involvements
     * 
     * @param session The Sirius session
     * @return The built ImpactGraph
     */
    public ImpactGraph buildGraph(Session session) {
        // The field is replaced before the checks below, so an early return stores an empty graph
        // that the analyze methods will then reuse instead of building a new one.
        graph = new ImpactGraph();
        
        if (session == null) {
            System.err.println("[Coreqt] ImpactAnalysisEngine: No session provided.");
            return graph;
        }
        
        TransactionalEditingDomain domain = session.getTransactionalEditingDomain();
        if (domain == null) {
            System.err.println("[Coreqt] ImpactAnalysisEngine: No editing domain found.");
            return graph;
        }
        
        ResourceSet resourceSet = domain.getResourceSet();
        if (resourceSet == null) {
            System.err.println("[Coreqt] ImpactAnalysisEngine: No ResourceSet found.");
            return graph;
        }
        
        System.out.println("[Coreqt] ImpactAnalysisEngine: Building impact graph from session...");
        
        // Iterate all resources and their contents
        List<Resource> resources = new ArrayList<>(resourceSet.getResources());
        // The loop runs over a snapshot of the resource list, because eGet in processEObject can
        // resolve proxies and load new resources into the set during the loop. Resources loaded
        // this way are not scanned.
        for (Resource resource : resources) {
            if (resource == null) continue;
            try {
                // If traversal fails partway through a resource, the rest of that resource is
                // skipped, but edges already added from it stay in the graph.
                TreeIterator<EObject> allContents = resource.getAllContents();
                while (allContents.hasNext()) {
                    EObject obj = allContents.next();
                    processEObject(obj);
                }
            } catch (Throwable t) {
                // Skip resources that can't be traversed
            }
        }
        
        System.out.println("[Coreqt] ImpactAnalysisEngine: Graph built with "
                + graph.getNodeCount() + " nodes and " + graph.getEdgeCount() + " edges.");
        return graph;
    }
    
    /**
     * Builds a bidirectional impact graph starting from the model that contains
     * the given EObject. Uses the element's session if one exists, otherwise
     * its resource set.
     * 
     * @param element Any EObject from the target model
     * @return The built ImpactGraph
     */
    public ImpactGraph buildGraphFromElement(EObject element) {
        // A null or detached element gets a fresh empty graph, and the stored field is left as it
        // was.
        if (element == null || element.eResource() == null) {
            return new ImpactGraph();
        }
        
        // Try getting session first
        Session session = null;
        try {
            // A failed session lookup is handled the same way as having no session.
            session = SessionManager.INSTANCE.getSession(element);
        } catch (Throwable t) {
            // ignore
        }
        
        if (session != null) {
            return buildGraph(session);
        }
        
        // Fallback: iterate the resource set directly
        graph = new ImpactGraph();
        // The fallback repeats buildGraph's scan over the element's own resource set. A null
        // resource set leaves the newly stored graph empty.
        ResourceSet resourceSet = element.eResource().getResourceSet();
        if (resourceSet != null) {
            List<Resource> resources = new ArrayList<>(resourceSet.getResources());
            for (Resource resource : resources) {
                if (resource == null) continue;
                try {
                    TreeIterator<EObject> allContents = resource.getAllContents();
                    while (allContents.hasNext()) {
                        EObject obj = allContents.next();
                        processEObject(obj);
                    }
                } catch (Throwable t) {
                    // skip
                }
            }
        }
        
        System.out.println("[Coreqt] ImpactAnalysisEngine: Graph built (fallback) with "
                + graph.getNodeCount() + " nodes and " + graph.getEdgeCount() + " edges.");
        return graph;
    }
    
    /**
     * Process a single EObject to extract any relation edges.
     */
    private void processEObject(EObject obj) {
        // Relations are recognised by their EClass name rather than by instanceof. Each one
        // becomes two edges, so the edge count is twice the number of relations found.
        if (obj == null) return;
        
        String className = obj.eClass().getName();
        
        // 1. Capella Requirements VP relations
        if (className.equals("CapellaIncomingRelation")) {
            // The source is the object that owns the relation. Example: an outgoing relation owned
            // by requirement R with target F and relation type "satisfies" yields R→F "satisfies"
            // and F→R "satisfies (reverse)".
            EObject source = obj.eContainer();
            EObject target = getFeatureValue(obj, "target");
            // The last argument is used as the edge type only when extractRelationType finds no
            // name.
            String type = extractRelationType(obj, "Incoming");
            if (source != null && target != null) {
                graph.addEdge(source, target, type);
                // Bidirectional: also add reverse edge
                graph.addEdge(target, source, type + " (reverse)");
            }
        } else if (className.equals("CapellaOutgoingRelation")) {
            EObject source = obj.eContainer();
            EObject target = getFeatureValue(obj, "target");
            String type = extractRelationType(obj, "Outgoing");
            if (source != null && target != null) {
                graph.addEdge(source, target, type);
                graph.addEdge(target, source, type + " (reverse)");
            }
        } else if (className.equals("InternalRelation")) {
            EObject source = obj.eContainer();
            EObject target = getFeatureValue(obj, "target");
            String type = extractRelationType(obj, "Internal");
            if (source != null && target != null) {
                graph.addEdge(source, target, type);
                graph.addEdge(target, source, type + " (reverse)");
            }
        }
        // 2. Standard traces (AbstractTrace)
        else if (className.endsWith("Realization") || className.endsWith("Allocation")
                || className.contains("Trace") || className.contains("Involvement")) {
            // This branch catches any class ending in Realization or Allocation or containing
            // Trace or Involvement; the three relation names above are tested first and never
            // reach it. It reads sourceElement/targetElement first and falls back to source/target
            // only for an end that is still null.
            EObject sourceElem = getFeatureValue(obj, "sourceElement");
            EObject targetElem = getFeatureValue(obj, "targetElement");
            // Fall back to 'source'/'target' features
            if (sourceElem == null) sourceElem = getFeatureValue(obj, "source");
            if (targetElem == null) targetElem = getFeatureValue(obj, "target");
            
            // The edge type is the class name with "Impl" removed, and the reverse edge repeats it
            // with a " (reverse)" suffix.
            String type = className.replace("Impl", "");
            if (sourceElem != null && targetElem != null) {
                graph.addEdge(sourceElem, targetElem, type);
                graph.addEdge(targetElem, sourceElem, type + " (reverse)");
            }
        }
        
        // Also add all meaningful model elements as nodes
        if (isRelevantElement(obj)) {
            // This runs after any edge handling, so relation objects whose class names contain one
            // of the listed words also become nodes. Endpoints of edges are already nodes through
            // addEdge, so this step matters most for elements without relations.
            graph.addNode(obj);
        }
    }
    
    /**
     * Check if an EObject is a relevant model element (requirement, function, component, etc.).
     */
    private boolean isRelevantElement(EObject obj) {
        // Matching is a case-sensitive substring test on the EClass name, so any class whose name
        // merely contains one of these words qualifies.
        String cn = obj.eClass().getName();
        return cn.contains("Requirement") ||
               cn.contains("Component") ||
               cn.contains("Function") ||
               cn.contains("Activity") ||
               cn.contains("Capability") ||
               cn.contains("Interface") ||
               cn.contains("Class") ||
               cn.contains("ExchangeItem") ||
               cn.contains("DataPkg") ||
               cn.contains("TestCase") ||
               cn.contains("Scenario") ||
               cn.contains("Entity") ||
               cn.contains("Mission") ||
               cn.contains("Actor") ||
               cn.contains("Part");
    }
    
    /**
     * Safely get a feature value from an EObject.
     */
    private EObject getFeatureValue(EObject obj, String featureName) {
        // Returns null when the feature is missing, unset, many-valued (eGet then returns a list)
        // or when eGet throws. Otherwise it returns the single referenced object, and eGet
        // resolves a proxy on the way.
        try {
            EStructuralFeature sf = obj.eClass().getEStructuralFeature(featureName);
            if (sf != null) {
                Object val = obj.eGet(sf);
                if (val instanceof EObject) {
                    return (EObject) val;
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }
    
    /**
     * Extract a human-readable relation type from a Requirements VP relation element.
     */
    String extractRelationType(EObject rel, String fallback) {
        // Try to get the relationType reference's ReqIFLongName
        try {
            // Names are tried in a fixed order: the relationType's ReqIFLongName, then the
            // relation's own ReqIFLongName, then its name, and finally the fallback. The first
            // non-empty string wins, and a failure at any step just moves on to the next.
            EStructuralFeature relTypeFeat = rel.eClass().getEStructuralFeature("relationType");
            if (relTypeFeat != null) {
                Object relTypeObj = rel.eGet(relTypeFeat);
                if (relTypeObj instanceof EObject) {
                    EObject relType = (EObject) relTypeObj;
                    EStructuralFeature longNameFeat = relType.eClass().getEStructuralFeature("ReqIFLongName");
                    if (longNameFeat != null) {
                        Object name = relType.eGet(longNameFeat);
                        if (name instanceof String && !((String) name).isEmpty()) {
                            return (String) name;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        
        // Try the relation's own ReqIFLongName
        try {
            EStructuralFeature longNameFeat = rel.eClass().getEStructuralFeature("ReqIFLongName");
            if (longNameFeat != null) {
                Object name = rel.eGet(longNameFeat);
                if (name instanceof String && !((String) name).isEmpty()) {
                    return (String) name;
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        
        // Try the element's name feature
        try {
            EStructuralFeature nameFeat = rel.eClass().getEStructuralFeature("name");
            if (nameFeat != null) {
                Object name = rel.eGet(nameFeat);
                if (name instanceof String && !((String) name).isEmpty()) {
                    return (String) name;
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        
        // Reached when no name feature holds a non-empty string; an unnamed outgoing relation, for
        // example, is labelled "Outgoing".
        return fallback;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  BFS / DFS IMPACT ANALYSIS (using the ImpactGraph)
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Performs impact analysis using BFS (breadth-first search) on the impact graph.
     * Finds all elements affected by a change to the given element.
     * 
     * If no graph has been built yet, builds one from the element's model first.
     * 
     * @param changedElement The element being changed
     * @param maxDepth Maximum traversal depth (-1 for unlimited)
     * @return LinkedHashMap of affected EObjects to their ImpactNode info
     */
    public LinkedHashMap<EObject, ImpactGraph.ImpactNode> analyzeImpact(EObject changedElement, int maxDepth) {
        // The first call builds a graph from the changed element's model, and every later call
        // reuses it, even for elements from another model, until a build method replaces it.
        if (graph == null) {
            return buildGraphFromElement(changedElement).bfs(changedElement, maxDepth);
        }
        // Every relation is stored in both directions, so following outgoing edges here also
        // reaches elements upstream of the changed one.
        return graph.bfs(changedElement, maxDepth);
    }
    
    /**
     * Performs impact analysis using DFS (depth-first search) on the impact graph.
     * 
     * @param changedElement The element being changed
     * @param maxDepth Maximum traversal depth (-1 for unlimited)
     * @return LinkedHashMap of affected EObjects to their ImpactNode info
     */
    public LinkedHashMap<EObject, ImpactGraph.ImpactNode> analyzeImpactDFS(EObject changedElement, int maxDepth) {
        if (graph == null) {
            // DFS depths are the length of the first path found, so they can be larger than the
            // hop distances BFS reports for the same graph.
            return buildGraphFromElement(changedElement).dfs(changedElement, maxDepth);
        }
        return graph.dfs(changedElement, maxDepth);
    }
    
    /**
     * Change propagation: bidirectional BFS showing both downstream and upstream impacts.
     * If you change an element, what else will be affected? And what references it?
     * 
     * @param changedElement The element being changed
     * @param maxDepth Maximum traversal depth (-1 for unlimited)
     * @return LinkedHashMap of all affected EObjects to their ImpactNode info
     */
    public LinkedHashMap<EObject, ImpactGraph.ImpactNode> getChangePropagation(EObject changedElement, int maxDepth) {
        if (graph == null) {
            // Follows both edge indexes. On a graph built by this engine, the reverse edges
            // already make plain BFS bidirectional, so this mainly changes which edge appears in
            // each path.
            return buildGraphFromElement(changedElement).getAffectedNodes(changedElement, maxDepth);
        }
        return graph.getAffectedNodes(changedElement, maxDepth);
    }
    
    /**
     * Returns the current impact graph. May be null if no graph has been built yet.
     */
    public ImpactGraph getGraph() {
        // Null until a build method or one of the analyze methods has run.
        return graph;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  UTILITY
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Gets the human-readable label for an EObject, trying multiple feature names.
     */
    public static String getLabel(EObject obj) {
        // Returns the first non-empty string among the listed features, in order. For example, a
        // requirement with an empty ReqIFLongName but a set ReqIFName is labelled with its
        // ReqIFName.
        if (obj == null) return "<null>";
        
        // Try common name-like features
        String[] nameFeatures = {"ReqIFLongName", "ReqIFName", "name", "ReqIFChapterName", "ReqIFText", "ReqIFIdentifier"};
        for (String feat : nameFeatures) {
            try {
                EStructuralFeature sf = obj.eClass().getEStructuralFeature(feat);
                if (sf != null) {
                    Object val = obj.eGet(sf);
                    if (val instanceof String && !((String) val).isEmpty()) {
                        return (String) val;
                    }
                }
            } catch (Throwable t) {
                // ignore
            }
        }
        
        // Fallback when none of the features exists or all are empty, so the label is never null
        // for a non-null object.
        return obj.eClass().getName();
    }
    
    /**
     * Gets a type label for an EObject (e.g., "Requirement", "SystemFunction").
     */
    public static String getTypeLabel(EObject obj) {
        if (obj == null) return "Unknown";
        return obj.eClass().getName();
    }
}
