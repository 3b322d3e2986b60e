/*
 * Holds a source-by-target grid of model elements where each cell is a relation type string, and
 * renders the grid as CSV. Source and target lists are kept ordered and free of duplicates.
 * addLink fills a nested map keyed by source and then target, and registers both ends, so a
 * matrix rebuilt from links alone has its rows and columns. generateCSV walks both lists, so only
 * listed elements get a row or a column.
 */
package com.dorrefen.coreqt.model;

import com.dorrefen.coreqt.audit.AuditTrailExporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.polarsys.capella.core.data.capellacore.NamedElement;
import org.polarsys.kitalpha.vp.requirements.Requirements.Requirement;

public class TraceabilityMatrix {
    /**
     * The lists keep insertion order, which fixes the CSV row and column order; duplicates are
     * kept out with a linear contains check.
     */
    private List<EObject> sources = new ArrayList<>();
    private List<EObject> targets = new ArrayList<>();
    /**
     * The outer key is the source, the inner key the target, and the value the relation type,
     * possibly several joined by a comma and a space.
     */
    private Map<EObject, Map<EObject, String>> links = new HashMap<>();

    public void addSource(EObject element) {
        if (!sources.contains(element)) {
            sources.add(element);
        }
    }

    public void addTarget(EObject element) {
        if (!targets.contains(element)) {
            targets.add(element);
        }
    }

    public void addLink(EObject source, EObject target) {
        // Without a type, the cell gets the default marker X.
        addLink(source, target, "X");
    }

    public void addLink(EObject source, EObject target, String type) {
        if (!links.containsKey(source)) {
            links.put(source, new HashMap<>());
        }
        Map<EObject, String> sourceLinks = links.get(source);
        if (sourceLinks.containsKey(target)) {
            // Already exists: append the type if not already present
            String existingType = sourceLinks.get(target);
            // The check looks for the whole type among the joined ones: an existing X plus Trace
            // gives X, Trace, and adding X or Trace again leaves it unchanged, while Tra is added.
            if (!(", " + existingType + ", ").contains(", " + type + ", ")) {
                sourceLinks.put(target, existingType + ", " + type);
            }
        } else {
            sourceLinks.put(target, type);
        }
        // Both ends are registered, so the source appears in getSources and in the CSV.
        addSource(source);
        addTarget(target);
    }

    public List<EObject> getSources() {
        // The live list is returned, so changes made through it alter the matrix.
        return sources;
    }

    public List<EObject> getTargets() {
        return targets;
    }

    public boolean hasNoLinks(EObject source) {
        // Returns true both for a source that was never linked and for one whose inner map is
        // empty.
        return !links.containsKey(source) || links.get(source).isEmpty();
    }



    public Map<EObject, String> getLinksForSource(EObject source) {
        // Returns the live inner map, or null for a source with no links.
        return links.get(source);
    }

    public String generateCSV() {
        StringBuilder csv = new StringBuilder();
        // Header
        csv.append("Source \\ Target");
        for (EObject target : targets) {
            csv.append(",").append(AuditTrailExporter.csvEsc(getLabel(target)));
        }
        csv.append("\n");

        // Rows
        for (EObject source : sources) {
            csv.append(AuditTrailExporter.csvEsc(getLabel(source)));
            Map<EObject, String> sourceLinks = links.get(source);
            for (EObject target : targets) {
                csv.append(",");
                if (sourceLinks != null && sourceLinks.containsKey(target)) {
                    // Cells are quoted because merged types contain commas; an unlinked cell stays
                    // empty between two commas.
                    csv.append("\"").append(sourceLinks.get(target)).append("\"");
                }
            }
            csv.append("\n");
        }

        return csv.toString();
    }

    private String getLabel(EObject obj) {
        try {
            // Requirements prefer their text, then long name, name and identifier, and fall back
            // to Req when all of these are empty.
            if (obj instanceof Requirement) {
                Requirement req = (Requirement) obj;
                if (req.getReqIFText() != null && !req.getReqIFText().isEmpty()) return req.getReqIFText();
                if (req.getReqIFLongName() != null && !req.getReqIFLongName().isEmpty()) return req.getReqIFLongName();
                if (req.getReqIFName() != null && !req.getReqIFName().isEmpty()) return req.getReqIFName();
                if (req.getReqIFIdentifier() != null && !req.getReqIFIdentifier().isEmpty()) return req.getReqIFIdentifier();
                return "Req";
            }
            // A named element with no name returns null, which csvEsc writes as "".
            if (obj instanceof NamedElement) return ((NamedElement) obj).getName();
        } catch (Throwable e) {
            // ignore
        }
        return obj.eClass().getName();
    }

    public void merge(TraceabilityMatrix other) {
        // Sources and targets are merged first, so the other matrix's order is appended after
        // existing entries; links then go through addLink, so types for a pair already present are
        // combined.
        for (EObject src : other.getSources()) {
            addSource(src);
        }
        for (EObject tgt : other.getTargets()) {
            addTarget(tgt);
        }
        for (EObject src : other.getSources()) {
            Map<EObject, String> otherLinks = other.getLinksForSource(src);
            if (otherLinks != null) {
                for (Map.Entry<EObject, String> entry : otherLinks.entrySet()) {
                    addLink(src, entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @Override
    public String toString() {
        // links.size() counts the sources that have a link map, not individual links.
        return "Matrix with " + sources.size() + " sources, " + targets.size() + " targets, and " + links.size() + " types of sources linked.";
    }
}
