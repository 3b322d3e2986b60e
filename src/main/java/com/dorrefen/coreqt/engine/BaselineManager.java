/*
 * Records snapshots of a model's elements as named baselines in JSON files, then reads them back
 * to compare two baselines, count changes per element type, find elements one link away from a
 * change, and print a text index grouped by layer and type. A snapshot walks the given resources,
 * keeps elements that pass isBaselinableElement, and turns each into a SnapshotEntry holding an
 * id, a type, a label, a hash of its stored attributes, a layer and its outgoing links.
 * writeBaselineJson writes these entries by hand and loadEntries reads them back with regular
 * expressions, so both must keep the same key order. All files live in the one folder that
 * getBaselinesDir returns.
 */
package com.dorrefen.coreqt.engine;

import com.dorrefen.coreqt.audit.AuditEntry;
import com.dorrefen.coreqt.model.TraceabilityMatrix;
import com.dorrefen.coreqt.uac.UserSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.polarsys.capella.common.data.modellingcore.AbstractTrace;
import org.polarsys.capella.common.data.modellingcore.TraceableElement;
import org.polarsys.capella.core.data.capellacore.NamedElement;
import org.polarsys.kitalpha.vp.requirements.Requirements.AbstractRelation;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

/**
 * Engine for MBSE Configuration Management.
 * Creates semantic baselines, generates Configuration Index documents,
 * compares baselines and computes elements impacted by changes.
 */
public class BaselineManager {

    /**
     * Created lazily by getInstance; the class keeps no other state, so every method works only
     * from its arguments and from the files on disk.
     */
    private static BaselineManager instance;

    /**
     * One captured element, both when written to disk and when read back; the id is the URI
     * fragment that getId returns, and it is the key used to match elements across two baselines.
     */
    public static class SnapshotEntry {
        public String elementId;
        public String elementType;
        public String label;
        /**
         * A Base64 SHA-256 digest from deepHash; it is empty only when SHA-256 is unavailable, and
         * after loading it is never null, because unescapeJson turns null into an empty string.
         */
        public String attributeHash;       // deep attribute hash (covers changes)
        public String arcadiaLayer;        // OA, SA, LA, PA, EPBS or N/A
        /**
         * Ids of link targets; the list may hold the same id more than once when a target is found
         * through more than one of the link sources in captureElement.
         */
        public List<String> linkedTargets = new ArrayList<>();
        /**
         * Parallel to linkedTargets by index, so entry i names the kind of link to target i;
         * entries read from the older format leave this list empty.
         */
        public List<String> linkedTargetTypes = new ArrayList<>(); // link type per entry in linkedTargets
    }

    /**
     * One difference between two baselines; a single element can yield both a MODIFIED and a
     * LINK_CHANGED delta.
     */
    public static class BaselineDelta {
        public String status; // ADDED, REMOVED, MODIFIED, LINK_CHANGED
        public String elementId;
        public String elementType;
        public String elementLabel;
        public String details;

        /**
         * Leaves elementId and elementType null, so compareBaselinesSummaryByType counts such a
         * delta under "Unknown" and computeImpactedElements ignores it.
         */
        public BaselineDelta(String status, String elementLabel, String details) {
            this.status = status;
            this.elementLabel = elementLabel;
            this.details = details;
        }

        public BaselineDelta(String status, String elementId, String elementType,
                             String elementLabel, String details) {
            this.status = status;
            this.elementId = elementId;
            this.elementType = elementType;
            this.elementLabel = elementLabel;
            this.details = details;
        }
    }

    /**
     * Header values read from a baseline file by loadMetadata; a key missing from the file leaves
     * an empty string.
     */
    public static class BaselineMetadata {
        public String name;
        /**
         * Holds System.currentTimeMillis() as text, written by writeBaselineJson, not a formatted
         * date.
         */
        public String timestamp;
        public String author;
        public String milestoneTag;
        public int entryCount;
    }

    private BaselineManager() {}

    /**
     * Lazy creation on the first call; later calls return the same object.
     */
    public static BaselineManager getInstance() {
        if (instance == null) {
            instance = new BaselineManager();
        }
        return instance;
    }

    /**
     * Resolves the folder under the workspace root and creates it on demand, so callers can list,
     * read or write without checking that it exists.
     */
    public File getBaselinesDir() {
        String workspacePath;
        try {
            // Throws when no workspace is open, and fails with NoClassDefFoundError when the
            // resources plugin is absent, for example when run outside the Eclipse runtime.
            workspacePath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
        } catch (IllegalStateException | NoClassDefFoundError e) {
            // Fallback so baselines still work outside a workspace; files then go under the system
            // temp folder.
            workspacePath = System.getProperty("java.io.tmpdir");
        }
        // Every baseline is stored in this folder as "<name>.json", and listBaselines,
        // loadMetadata and loadEntries all derive file paths the same way.
        File dir = new File(workspacePath, ".coreqt/baselines");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Creates a semantic snapshot by walking Capella resources.
     */
    public void createSemanticBaseline(String name, ResourceSet resourceSet, TraceabilityMatrix matrix) throws IOException {
        List<Resource> semanticResources = new ArrayList<>();
        if (resourceSet != null) {
            // Iterates over a copy, so resources added to the set while the walk runs do not
            // disturb the loop.
            for (Resource resource : new ArrayList<>(resourceSet.getResources())) {
                if (resource == null || resource.getURI() == null) continue;
                String uri = resource.getURI().toString();
                // Only semantic model files are kept; diagram resources and any other URIs are
                // left out before the walk.
                if (uri.endsWith(".capella") || uri.endsWith(".melodymodeller")
                        || uri.endsWith(".capellafragment") || uri.endsWith(".melodyfragment")) {
                    semanticResources.add(resource);
                }
            }
        }
        createSemanticBaselineFromResources(name, semanticResources, matrix);
    }

    /**
     * Creates a semantic baseline from a specific set of Resources.
     */
    public void createSemanticBaselineFromResources(String name, Collection<Resource> resources,
                                                     TraceabilityMatrix matrix) throws IOException {
        // Keyed by element id: an element met twice overwrites the earlier entry but keeps its
        // first position, and that order is the order written to the file.
        Map<String, SnapshotEntry> entries = new LinkedHashMap<>();

        if (resources != null) {
            for (Resource resource : resources) {
                if (resource == null) continue;
                String uri = (resource.getURI() != null) ? resource.getURI().toString() : "";
                // Repeats the diagram filter for callers who pass resources directly instead of
                // going through createSemanticBaseline.
                if (uri.endsWith(".aird") || uri.endsWith(".airdfragment")) continue;

                try {
                    TreeIterator<EObject> allContents = resource.getAllContents();
                    while (allContents.hasNext()) {
                        EObject obj = allContents.next();
                        if (isBaselinableElement(obj)) {
                            SnapshotEntry entry = captureElement(obj);
                            // Elements with no id are dropped here, since an empty key would make
                            // every such element collide.
                            if (!entry.elementId.isEmpty()) {
                                entries.put(entry.elementId, entry);
                            }
                        }
                    }
                } catch (Throwable t) {
                    System.err.println("[Coreqt] BaselineManager: Skipping resource: " + uri
                            + " - " + t.getMessage());
                }
            }
        }

        // Adds matrix sources and targets the resource walk did not reach, without replacing
        // entries already captured from resources.
        if (matrix != null) {
            for (EObject src : matrix.getSources()) {
                String id = getId(src);
                if (!entries.containsKey(id)) {
                    entries.put(id, captureElement(src));
                }
            }
            for (EObject tgt : matrix.getTargets()) {
                String id = getId(tgt);
                if (!entries.containsKey(id)) {
                    entries.put(id, captureElement(tgt));
                }
            }
        }

        // The whole snapshot is built in memory first and written once at the end, so a failure
        // during the walk never leaves a partial file.
        writeBaselineJson(name, entries.values());
    }

    /**
     * Legacy fallback.
     */
    public void createBaseline(String name, TraceabilityMatrix matrix) throws IOException {
        // Passes a null resource set, so the baseline holds only the matrix's sources and targets.
        createSemanticBaseline(name, null, matrix);
    }

    // ══════════════════════════════════════════════════════════════════════
    // ELEMENT CAPTURE
    // ══════════════════════════════════════════════════════════════════════

    private SnapshotEntry captureElement(EObject obj) {
        // Collects links from three sources in turn: outgoing traces, a requirement's owned
        // relations, and other contained children whose class name looks like a relation; the two
        // link lists are always appended together so their indexes stay aligned.
        SnapshotEntry entry = new SnapshotEntry();
        entry.elementId = getId(obj);
        entry.elementType = obj.eClass().getName();
        entry.label = getLabel(obj);
        // Deep hash via EStructuralFeatures
        entry.attributeHash = deepHash(obj);
        entry.arcadiaLayer = detectArcadiaLayer(obj);

        // Traces with no target element are skipped, so both link lists grow only when a target id
        // exists.
        if (obj instanceof TraceableElement traceable) {
            for (AbstractTrace trace : traceable.getOutgoingTraces()) {
                if (trace.getTargetElement() != null) {
                    entry.linkedTargets.add(getId(trace.getTargetElement()));
                    entry.linkedTargetTypes.add(trace.eClass().getName());
                }
            }
        }

        // The target is read reflectively through a feature named "target", so relation kinds
        // lacking that feature add no link instead of failing.
        if (obj instanceof Requirement req) {
            for (AbstractRelation rel : req.getOwnedRelations()) {
                EObject target = null;
                String relType = rel.eClass().getName();
                try {
                    EStructuralFeature targetFeat = rel.eClass().getEStructuralFeature("target");
                    if (targetFeat != null) {
                        Object val = rel.eGet(targetFeat);
                        if (val instanceof EObject) target = (EObject) val;
                    }
                } catch (Throwable ignored) {}
                if (target != null) {
                    entry.linkedTargets.add(getId(target));
                    entry.linkedTargetTypes.add(relType);
                }
            }
        }

        // Scan contained relation objects (Relation, Realization, Allocation, Involvement)
        for (EObject child : obj.eContents()) {
            if (obj instanceof Requirement req && req.getOwnedRelations().contains(child)) continue;
            // Matches by substring of the class name, so any class whose name contains one of
            // these four words is treated as a link holder; the feature "target" is tried before
            // "targetElement".
            String childType = child.eClass().getName();
            if (childType.contains("Relation") || childType.contains("Realization")
                    || childType.contains("Allocation") || childType.contains("Involvement")) {
                EObject target = getFeatureValue(child, "target");
                if (target == null) target = getFeatureValue(child, "targetElement");
                if (target != null) {
                    entry.linkedTargets.add(getId(target));
                    entry.linkedTargetTypes.add(childType);
                }
            }
        }

        return entry;
    }

    /**
     * Decides which elements enter a snapshot, checked in order: requirements always, named
     * elements except two excluded class names, and otherwise any class whose name contains one of
     * the listed words.
     */
    private boolean isBaselinableElement(EObject obj) {
        if (obj == null) return false;
        String className = obj.eClass().getName();

        // Checked first, so a requirement is kept even when it would fail the named-element
        // exclusions.
        if (obj instanceof Requirement) return true;

        // Almost every named element is kept; only KeyValue and EnumerationPropertyType are
        // excluded by exact class name.
        if (obj instanceof NamedElement) {
            if (className.equals("KeyValue") || className.equals("EnumerationPropertyType")) {
                return false;
            }
            return true;
        }

        // Substring tests, not exact names: a class named "ComponentPort", for instance, passes on
        // "Component" before "Port" is ever tested.
        return className.contains("Component")
            || className.contains("Function")
            || className.contains("Interface")
            || className.contains("ExchangeItem")
            || className.contains("Class")
            || className.contains("DataPkg")
            || className.contains("DataType")
            || className.contains("BooleanType")
            || className.contains("NumericType")
            || className.contains("StringType")
            || className.contains("Enumeration")
            || className.contains("Union")
            || className.contains("PhysicalLink")
            || className.contains("ComponentExchange")
            || className.contains("FunctionalExchange")
            || className.contains("FunctionalChain")
            || className.contains("Capability")
            || className.contains("Scenario")
            || className.contains("StateMachine")
            || className.contains("State")
            || className.contains("Mode")
            || className.contains("Transition")
            || className.contains("Port")
            || className.contains("Part")
            || className.contains("Entity")
            || className.contains("Actor")
            || className.contains("Mission")
            || className.contains("Activity")
            || className.contains("TestCase")
            || className.contains("Constraint");
    }

    /**
     * Deep hash via EStructuralFeatures.
     * Covers all stored (non-derived, non-transient, non-volatile) attributes;
     * if any of them changes, the hash changes.
     */
    private String deepHash(EObject obj) {
        // Builds one text line per attribute as name=value, sorts the lines by attribute name and
        // digests them in that order, so the result does not depend on feature order in the
        // metamodel.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Sort features by name for deterministic ordering
            TreeMap<String, String> featureValues = new TreeMap<>();

            // References are skipped here; only EAttribute values enter the hash.
            for (EStructuralFeature feature : obj.eClass().getEAllStructuralFeatures()) {
                if (!(feature instanceof EAttribute)) continue;
                // Derived, transient and volatile values are computed or not saved, so including
                // them could change the hash while the saved model stays the same.
                if (feature.isDerived() || feature.isTransient() || feature.isVolatile()) continue;

                try {
                    Object value = obj.eGet(feature);
                    if (value == null) continue;

                    // Values are sorted before joining, so reordering a multi-valued attribute
                    // leaves the hash unchanged; for example, [b, a] and [a, b] both become "a|b".
                    if (feature.isMany()) {
                        // Multi-valued: join sorted
                        List<?> list = (List<?>) value;
                        List<String> sorted = new ArrayList<>();
                        for (Object item : list) {
                            sorted.add(item != null ? item.toString() : "null");
                        }
                        Collections.sort(sorted);
                        featureValues.put(feature.getName(), String.join("|", sorted));
                    } else {
                        featureValues.put(feature.getName(), value.toString());
                    }
                } catch (Throwable ignored) {
                    // Some features may throw on access — skip gracefully
                }
            }

            // Each feature contributes the bytes of "key=value\n"; for example, name "Pump" adds
            // "name=Pump\n", so two features with the same values always give the same digest.
            for (Map.Entry<String, String> kv : featureValues.entrySet()) {
                digest.update(kv.getKey().getBytes());
                digest.update((byte) '=');
                digest.update(kv.getValue().getBytes());
                digest.update((byte) '\n');
            }

            // SHA-256 gives 32 bytes, which encode to a 44-character Base64 string.
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // An empty hash compares equal to another empty hash, so changes would then go
            // undetected by compareBaselines.
            return "";
        }
    }

    /**
     * Walks up the containment tree to detect the Arcadia layer.
     */
    private String detectArcadiaLayer(EObject obj) {
        // Starts at the element itself and climbs through its containers; the first matching class
        // name wins, so the nearest enclosing architecture decides the layer.
        EObject cursor = obj;
        while (cursor != null) {
            String name = cursor.eClass().getName();
            // Substring matches on the class name, tested in this fixed order at each level.
            if (name.contains("OperationalAnalysis")) return "OA";
            if (name.contains("SystemAnalysis"))      return "SA";
            if (name.contains("LogicalArchitecture")) return "LA";
            if (name.contains("PhysicalArchitecture")) return "PA";
            if (name.contains("EPBSArchitecture"))     return "EPBS";
            cursor = cursor.eContainer();
        }
        return "N/A";
    }

    // ══════════════════════════════════════════════════════════════════════
    // COMPARISON
    // ══════════════════════════════════════════════════════════════════════

    public List<BaselineDelta> compareBaselines(String nameA, String nameB) throws IOException {
        // Looks up entries by id in both baselines: ids only in A become REMOVED, ids only in B
        // become ADDED, and shared ids are checked for attribute and link changes; deltas follow
        // map iteration order, not file order.
        List<BaselineDelta> deltas = new ArrayList<>();
        Map<String, SnapshotEntry> entriesA = loadEntries(nameA);
        Map<String, SnapshotEntry> entriesB = loadEntries(nameB);

        // loadEntries returns a HashMap, so the order of REMOVED, MODIFIED and LINK_CHANGED deltas
        // is not the order of the file.
        for (String id : entriesA.keySet()) {
            SnapshotEntry a = entriesA.get(id);
            if (!entriesB.containsKey(id)) {
                deltas.add(new BaselineDelta("REMOVED", id, a.elementType, a.label, "Removed in " + nameB));
            } else {
                SnapshotEntry b = entriesB.get(id);

                // Attribute hash changed?
                boolean attrChanged = !a.attributeHash.equals(b.attributeHash);
                // A label change alone is noticed only through the hash, because the label usually
                // comes from a hashed attribute; the rename note is then added to the detail.
                if (attrChanged) {
                    String detail = "Attributes changed";
                    // The delta carries B's label, so a renamed element appears under its new
                    // name.
                    if (!a.label.equals(b.label)) {
                        detail += " (renamed: \"" + a.label + "\" \u00e2\u2020\u2019 \"" + b.label + "\")";
                    }
                    deltas.add(new BaselineDelta("MODIFIED", id, a.elementType, b.label, detail));
                }

                // Trace links changed?
                boolean linksChanged = !a.linkedTargets.equals(b.linkedTargets);
                // List.equals is sensitive to order, so the same targets in a different order
                // still produce LINK_CHANGED, reported as "+0 / -0".
                if (linksChanged) {
                    int addedLinks = 0, removedLinks = 0;
                    // Counts targets by presence, not by multiplicity; for example, A=[x, y] and
                    // B=[y, z] gives "Links: +1 / -1".
                    for (String lt : b.linkedTargets) {
                        if (!a.linkedTargets.contains(lt)) addedLinks++;
                    }
                    for (String lt : a.linkedTargets) {
                        if (!b.linkedTargets.contains(lt)) removedLinks++;
                    }
                    deltas.add(new BaselineDelta("LINK_CHANGED", id, a.elementType, b.label,
                            "Links: +" + addedLinks + " / -" + removedLinks));
                }
            }
        }

        // Second pass for ids present only in B.
        for (String id : entriesB.keySet()) {
            if (!entriesA.containsKey(id)) {
                SnapshotEntry b = entriesB.get(id);
                deltas.add(new BaselineDelta("ADDED", id, b.elementType, b.label, "Added in " + nameB));
            }
        }

        return deltas;
    }

    /**
     * Returns, per element type sorted by name, an int[4] laid out as {added, removed, modified,
     * linkChanged}; for example, one ADDED and two MODIFIED LogicalFunction deltas give
     * LogicalFunction -> [1, 0, 2, 0].
     */
    public Map<String, int[]> compareBaselinesSummaryByType(String nameA, String nameB) throws IOException {
        List<BaselineDelta> deltas = compareBaselines(nameA, nameB);
        Map<String, int[]> summary = new TreeMap<>();

        for (BaselineDelta d : deltas) {
            String type = d.elementType != null ? d.elementType : "Unknown";
            // A new array starts at zero and is created only on the first delta of its type.
            int[] counts = summary.computeIfAbsent(type, k -> new int[4]);
            switch (d.status) {
                case "ADDED"        -> counts[0]++;
                case "REMOVED"      -> counts[1]++;
                case "MODIFIED"     -> counts[2]++;
                case "LINK_CHANGED" -> counts[3]++;
            }
        }

        return summary;
    }

    /**
     * Follows one hop forward along the links recorded in baseline B, from each modified or
     * link-changed element to its targets; elements that are themselves changed are never listed,
     * and targets of targets are not reached.
     */
    public Map<String, String> computeImpactedElements(String nameB, List<BaselineDelta> deltas) throws IOException {
        Map<String, SnapshotEntry> entriesB = loadEntries(nameB);
        Map<String, String> impacted = new LinkedHashMap<>();

        // ADDED and REMOVED deltas are not used as starting points, and deltas without an id are
        // skipped.
        Map<String, String> changedIds = new HashMap<>();
        for (BaselineDelta d : deltas) {
            // When one element has both a MODIFIED and a LINK_CHANGED delta, the later put wins,
            // so its note names only one status.
            if (d.elementId != null && ("MODIFIED".equals(d.status) || "LINK_CHANGED".equals(d.status))) {
                changedIds.put(d.elementId, d.elementLabel + " (" + d.status + ")");
            }
        }

        // Forward propagation
        for (Map.Entry<String, String> changed : changedIds.entrySet()) {
            // Links come from B only; a changed element missing from B contributes nothing.
            SnapshotEntry entry = entriesB.get(changed.getKey());
            if (entry != null) {
                // A target reached from several changed elements is kept once, at its first
                // position, with the message of whichever source is processed last.
                for (int i = 0; i < entry.linkedTargets.size(); i++) {
                    String targetId = entry.linkedTargets.get(i);
                    // Entries from the older file format have no link types, so the type falls
                    // back to "Trace".
                    String linkType = (i < entry.linkedTargetTypes.size())
                            ? entry.linkedTargetTypes.get(i) : "Trace";
                    // Changed elements are already reported as changes, so they are not listed a
                    // second time as impacted.
                    if (!changedIds.containsKey(targetId)) {
                        SnapshotEntry targetEntry = entriesB.get(targetId);
                        String targetLabel = targetEntry != null ? targetEntry.label : targetId;
                        // A target absent from B is shown by its id instead of a label.
                        impacted.put(targetId, targetLabel
                                + " \u00e2\u2020\ufffd impacted by " + changed.getValue()
                                + " via " + linkType);
                    }
                }
            }
        }

        return impacted;
    }

    // ══════════════════════════════════════════════════════════════════════
    // CONFIGURATION INDEX
    // ══════════════════════════════════════════════════════════════════════

    public String generateConfigurationIndex(String baselineName) throws IOException {
        // Reads the baseline file twice, once for entries and once for the header, so both reads
        // need the same file to exist.
        Map<String, SnapshotEntry> entries = loadEntries(baselineName);
        BaselineMetadata meta = loadMetadata(baselineName);

        StringBuilder ci = new StringBuilder();

        ci.append("\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\n");
        // Header values come from loadMetadata; Milestone shows the baseline name, because
        // writeBaselineJson stores the name as the milestone tag.
        ci.append("  CONFIGURATION INDEX (SCI/HCI)\n");
        ci.append("  Baseline: ").append(meta.name).append("\n");
        ci.append("  Date: ").append(meta.timestamp).append("\n");
        ci.append("  Author: ").append(meta.author).append("\n");
        ci.append("  Milestone: ").append(meta.milestoneTag).append("\n");
        ci.append("  Total Elements: ").append(entries.size()).append("\n");
        ci.append("\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\u00e2\u2022\ufffd\n\n");

        // TreeMap sorts layers alphabetically, so sections appear as EPBS, LA, N/A, OA, PA, SA
        // rather than in Arcadia order.
        Map<String, List<SnapshotEntry>> byLayer = new TreeMap<>();
        for (SnapshotEntry entry : entries.values()) {
            byLayer.computeIfAbsent(
                entry.arcadiaLayer != null ? entry.arcadiaLayer : "N/A",
                k -> new ArrayList<>()
            ).add(entry);
        }

        // For each layer, entries are grouped again by element type in a sorted map, and each type
        // heading shows its entry count.
        for (Map.Entry<String, List<SnapshotEntry>> layerGroup : byLayer.entrySet()) {
            ci.append("\u00e2\u201d\u20ac\u00e2\u201d\u20ac Layer: ").append(layerGroup.getKey()).append(" \u00e2\u201d\u20ac\u00e2\u201d\u20ac\n");

            Map<String, List<SnapshotEntry>> byType = new TreeMap<>();
            for (SnapshotEntry entry : layerGroup.getValue()) {
                byType.computeIfAbsent(entry.elementType, k -> new ArrayList<>()).add(entry);
            }

            for (Map.Entry<String, List<SnapshotEntry>> typeGroup : byType.entrySet()) {
                ci.append("  ").append(typeGroup.getKey()).append(" (").append(typeGroup.getValue().size()).append(")\n");
                // Within a type, entries keep the order of loadEntries, a HashMap, so this order
                // is not fixed.
                for (SnapshotEntry entry : typeGroup.getValue()) {
                    ci.append("    \u00e2\u20ac\u00a2 ").append(entry.label).append("  [").append(entry.elementId).append("]\n");
                    ci.append("      Hash: ").append(entry.attributeHash).append("\n");
                    // Only the number of links is printed, not their targets, and the line is
                    // omitted for elements with none.
                    if (!entry.linkedTargets.isEmpty()) {
                        ci.append("      Links: ").append(entry.linkedTargets.size()).append("\n");
                    }
                }
            }
            ci.append("\n");
        }

        return ci.toString();
    }

    // ══════════════════════════════════════════════════════════════════════
    // PERSISTENCE
    // ══════════════════════════════════════════════════════════════════════

    public List<String> listBaselines() {
        // Baseline names are the file names without the .json suffix, in the order File.listFiles
        // returns them, which is not guaranteed to be sorted.
        File dir = getBaselinesDir();
        List<String> result = new ArrayList<>();
        // Returns null if the folder cannot be read; the check below then yields an empty list.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                result.add(f.getName().replace(".json", ""));
            }
        }
        return result;
    }

    /**
     * Throws when no file exists for the name; any header key that is missing reads back as an
     * empty string.
     */
    public BaselineMetadata loadMetadata(String name) throws IOException {
        File file = new File(getBaselinesDir(), name + ".json");
        String content = Files.readString(file.toPath());
        BaselineMetadata meta = new BaselineMetadata();
        meta.name = extractJsonString(content, "name");
        meta.timestamp = extractJsonString(content, "timestamp");
        meta.author = extractJsonString(content, "author");
        meta.milestoneTag = extractJsonString(content, "milestoneTag");
        return meta;
    }

    /**
     * Parses entries with regular expressions instead of a JSON parser, first in the current
     * layout and, when that finds nothing, in the older layout without the layer and link types;
     * keys must appear in exactly the order writeBaselineJson writes them.
     */
    Map<String, SnapshotEntry> loadEntries(String name) throws IOException {
        File file = new File(getBaselinesDir(), name + ".json");
        String content = Files.readString(file.toPath());
        Map<String, SnapshotEntry> map = new HashMap<>();

        // Each field is matched lazily up to its closing quote or bracket, and whitespace between
        // fields may include newlines, which matches the layout writeBaselineJson produces.
        Pattern pFull = Pattern.compile(
            "\\{\\s*" +
            "\"elementId\":\\s*\"(.*?)\"\\s*,\\s*" +
            "\"elementType\":\\s*\"(.*?)\"\\s*,\\s*" +
            "\"label\":\\s*\"(.*?)\"\\s*,\\s*" +
            "\"attributeHash\":\\s*\"(.*?)\"\\s*,\\s*" +
            "\"arcadiaLayer\":\\s*\"(.*?)\"\\s*,\\s*" +
            "\"linkedTargets\":\\s*\\[(.*?)\\]\\s*,\\s*" +
            "\"linkedTargetTypes\":\\s*\\[(.*?)\\]\\s*" +
            "\\}"
        );
        Matcher mFull = pFull.matcher(content);
        // Set by the first match, so a file is read in one layout only and never mixes both.
        boolean newFormat = false;
        while (mFull.find()) {
            newFormat = true;
            SnapshotEntry e = new SnapshotEntry();
            // extractUuid reduces an id stored as a full URI to its fragment, so ids match those
            // produced by getId; an id without '#' is returned unchanged.
            e.elementId = extractUuid(unescapeJson(mFull.group(1)));
            e.elementType = unescapeJson(mFull.group(2));
            e.label = unescapeJson(mFull.group(3));
            e.attributeHash = unescapeJson(mFull.group(4));
            e.arcadiaLayer = unescapeJson(mFull.group(5));
            List<String> rawLinks = parseJsonStringArray(mFull.group(6));
            e.linkedTargets = new ArrayList<>();
            for (String link : rawLinks) {
                e.linkedTargets.add(extractUuid(link));
            }
            // Link types are kept as written; only the target ids pass through extractUuid.
            e.linkedTargetTypes = parseJsonStringArray(mFull.group(7));
            map.put(e.elementId, e);
        }
        // Older-layout entries get layer "N/A" and keep the empty default link-type list, which
        // computeImpactedElements handles by falling back to "Trace".
        if (!newFormat) {
            Pattern pLegacy = Pattern.compile(
                "\\{\\s*" +
                "\"elementId\":\\s*\"(.*?)\"\\s*,\\s*" +
                "\"elementType\":\\s*\"(.*?)\"\\s*,\\s*" +
                "\"label\":\\s*\"(.*?)\"\\s*,\\s*" +
                "\"attributeHash\":\\s*\"(.*?)\"\\s*,\\s*" +
                "\"linkedTargets\":\\s*\\[(.*?)\\]\\s*" +
                "\\}"
            );
            Matcher mLegacy = pLegacy.matcher(content);
            while (mLegacy.find()) {
                SnapshotEntry e = new SnapshotEntry();
                e.elementId = extractUuid(unescapeJson(mLegacy.group(1)));
                e.elementType = unescapeJson(mLegacy.group(2));
                e.label = unescapeJson(mLegacy.group(3));
                e.attributeHash = unescapeJson(mLegacy.group(4));
                List<String> rawLinks = parseJsonStringArray(mLegacy.group(5));
                e.linkedTargets = new ArrayList<>();
                for (String link : rawLinks) {
                    e.linkedTargets.add(extractUuid(link));
                }
                e.arcadiaLayer = "N/A";
                map.put(e.elementId, e);
            }
        }
        return map;
    }

    /**
     * Writes the header first and the entries after it, one field per line in a fixed key order
     * that loadEntries depends on.
     */
    private void writeBaselineJson(String name, Collection<SnapshotEntry> entries) throws IOException {
        File baselineFile = new File(getBaselinesDir(), name + ".json");
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"name\": \"").append(escapeJson(name)).append("\",\n");
        // Stored as a string of epoch milliseconds, so loadMetadata reads it back through
        // extractJsonString like the other header values.
        json.append("  \"timestamp\": \"").append(System.currentTimeMillis()).append("\",\n");
        json.append("  \"milestoneTag\": \"").append(escapeJson(name)).append("\",\n");
        // Uses the session user's username when one is logged in, keeps "unknown" when the session
        // has no user, and falls back to the OS user name only when the session lookup throws.
        String author = "unknown";
        try {
            if (UserSession.getCurrent().getUser() != null) {
                author = UserSession.getCurrent().getUser().getUsername();
            }
        } catch (Throwable e) {
            author = System.getProperty("user.name", "unknown");
        }
        json.append("  \"author\": \"").append(escapeJson(author)).append("\",\n");
        json.append("  \"entryCount\": ").append(entries.size()).append(",\n");
        json.append("  \"entries\": [\n");

        // Counter used only to put a comma after every entry except the last, keeping the array
        // valid JSON.
        int i = 0;
        for (SnapshotEntry entry : entries) {
            json.append("    {\n");
            json.append("      \"elementId\": \"").append(escapeJson(entry.elementId)).append("\",\n");
            json.append("      \"elementType\": \"").append(escapeJson(entry.elementType)).append("\",\n");
            json.append("      \"label\": \"").append(escapeJson(entry.label)).append("\",\n");
            json.append("      \"attributeHash\": \"").append(escapeJson(entry.attributeHash)).append("\",\n");
            json.append("      \"arcadiaLayer\": \"").append(escapeJson(entry.arcadiaLayer != null ? entry.arcadiaLayer : "N/A")).append("\",\n");
            json.append("      \"linkedTargets\": [");
            for (int j = 0; j < entry.linkedTargets.size(); j++) {
                json.append("\"").append(escapeJson(entry.linkedTargets.get(j))).append("\"");
                if (j < entry.linkedTargets.size() - 1) json.append(", ");
            }
            json.append("],\n");
            json.append("      \"linkedTargetTypes\": [");
            for (int j = 0; j < entry.linkedTargetTypes.size(); j++) {
                json.append("\"").append(escapeJson(entry.linkedTargetTypes.get(j))).append("\"");
                if (j < entry.linkedTargetTypes.size() - 1) json.append(", ");
            }
            json.append("]\n");
            json.append("    }");
            if (i < entries.size() - 1) json.append(",");
            json.append("\n");
            i++;
        }
        json.append("  ]\n}\n");
        Files.writeString(baselineFile.toPath(), json.toString());
        // Marks the saved snapshot read-only right after writing, so it is not edited in place.
        baselineFile.setReadOnly();
    }

    // ──────────── Utility Helpers ────────────

    private String getId(EObject obj) {
        // Takes the fragment of the element's URI as its id, falling back to the hash code as text
        // when the URI cannot be built.
        if (obj == null) return "";
        try {
            // For example, "platform:/resource/p/m.capella#abc-123" yields "abc-123".
            String uriStr = EcoreUtil.getURI(obj).toString();
            return extractUuid(uriStr);
        } catch (Exception e) {
            // A hash-code id is not stable between sessions, so such an element would not match
            // itself across two baselines.
            return String.valueOf(obj.hashCode());
        }
    }

    /**
     * Returns the text after the first '#'; when there is no '#', or '#' is the last character,
     * the whole string is returned, and null becomes "".
     */
    private String extractUuid(String uriStr) {
        if (uriStr == null) return "";
        int idx = uriStr.indexOf('#');
        if (idx >= 0 && idx < uriStr.length() - 1) {
            return uriStr.substring(idx + 1);
        }
        return uriStr;
    }

    /**
     * Picks the first non-empty label among a requirement's ReqIF text, its ReqIF name, a named
     * element's name and a reflective "name" attribute, and falls back to the class name, so the
     * label is never null or empty.
     */
    private String getLabel(EObject obj) {
        if (obj instanceof Requirement req) {
            if (req.getReqIFText() != null && !req.getReqIFText().isEmpty()) {
                return req.getReqIFText();
            }
            if (req.getReqIFName() != null && !req.getReqIFName().isEmpty()) {
                return req.getReqIFName();
            }
        }
        if (obj instanceof NamedElement) {
            String name = ((NamedElement) obj).getName();
            if (name != null && !name.isEmpty()) return name;
        }
        // Covers elements that have a "name" attribute without being NamedElement; any access
        // error falls through to the class name.
        try {
            EStructuralFeature nameFeat = obj.eClass().getEStructuralFeature("name");
            if (nameFeat != null) {
                Object val = obj.eGet(nameFeat);
                if (val instanceof String && !((String) val).isEmpty()) {
                    return (String) val;
                }
            }
        } catch (Throwable t) {
        }
        // Last resort, so elements with no name still get a readable label in deltas and in the
        // index.
        return obj.eClass().getName();
    }

    /**
     * Returns the value only when it is an EObject; a missing feature, a non-object value or any
     * access error gives null.
     */
    private EObject getFeatureValue(EObject obj, String featureName) {
        try {
            EStructuralFeature feature = obj.eClass().getEStructuralFeature(featureName);
            if (feature == null) return null;
            Object val = obj.eGet(feature);
            if (val instanceof EObject) return (EObject) val;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Backslash is escaped first so the backslashes added by later replacements are not doubled;
     * null becomes an empty string.
     */
    private String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t");
    }

    private String unescapeJson(String s) {
        if (s == null) return "";
        return AuditEntry.unescape(s);
    }

    /**
     * Returns the first match in the whole file; header keys are written before the entries, so
     * the header value is the one found.
     */
    private String extractJsonString(String json, String key) {
        Pattern p = Pattern.compile("\"" + key + "\":\\s*\"(.*?)\"");
        Matcher m = p.matcher(json);
        if (m.find()) {
            return unescapeJson(m.group(1));
        }
        return "";
    }

    /**
     * Reads the quoted items from the text between an array's brackets, unescaping each item.
     */
    private List<String> parseJsonStringArray(String arrayContent) {
        List<String> result = new ArrayList<>();
        // An empty or blank array gives an empty list, which happens for elements written with no
        // links.
        if (arrayContent == null || arrayContent.trim().isEmpty()) return result;
        Pattern p = Pattern.compile("\"(.*?)\"");
        Matcher m = p.matcher(arrayContent);
        while (m.find()) {
            result.add(unescapeJson(m.group(1)));
        }
        return result;
    }
}
