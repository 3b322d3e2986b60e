/*
 * Lists the features a license can unlock, each with the label used in upgrade prompts;
 * LicenseTier and LicensePayload hold sets of these constants to decide access.
 */
package com.dorrefen.coreqt.license;

/**
 * Enum of premium features controlled by Coreqt licensing.
 */
public enum LicenseFeature {
    BASELINES("Milestone Baselines & Delta Diff"),
    APPROVALS("Granular Link Approval & Electronic Signatures"),
    IMPACT_ANALYSIS("Multi-Hop Impact Analysis Tree"),
    AUDIT_EXPORT("Audit Trail & Compliance Report Export"),
    EXTENDED_GAP_ANALYSIS("Comprehensive Gap & Orphan Analysis");

    private final String displayName;

    LicenseFeature(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
