/*
 * Fixed set of audit action kinds, each with a readable label. AuditTrailService stores the
 * constant's name() rather than the label, so renaming a constant leaves older log lines unmatched
 * by readByAction.
 */
package com.dorrefen.coreqt.audit;

/**
 * Categorized audit actions recorded in the audit trail.
 */
public enum AuditAction {

    // Link operations
    LINK_CREATED("Link Created"),
    LINK_APPROVED("Link Approved"),
    LINK_SUSPECTED("Link Suspected"),

    // Baseline
    BASELINE_CREATED("Baseline Created"),
    BASELINE_COMPARED("Baseline Compared"),

    // Element changes
    ELEMENT_MODIFIED("Element Modified"),
    ATTRIBUTE_CHANGED("Attribute Changed"),

    // User / license
    USER_LOGIN("User Login"),
    USER_ROLE_CHANGED("User Role Changed"),
    LICENSE_IMPORTED("License Imported"),

    // Export
    EXPORT_GENERATED("Export Generated");

    private final String displayName;

    AuditAction(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the label only; stored entries hold name().
     */
    public String getDisplayName() {
        return displayName;
    }
}
