/*
 * Defines each tier's display label, seat limit and the set of features it unlocks;
 * LicensePayload.isFeatureEnabled consults hasFeature before the payload's own feature set.
 */
package com.dorrefen.coreqt.license;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Enum defining Coreqt licensing tiers.
 */
public enum LicenseTier {
    /**
     * Only COMMUNITY has no built-in features; every other tier gets every LicenseFeature value.
     */
    COMMUNITY("Community (Free)", 1, Collections.emptySet()),
    ACADEMIC("Academic / Pilot", 100, new HashSet<>(Arrays.asList(LicenseFeature.values()))),
    PER_SEAT("Commercial (Single Seat)", 1, new HashSet<>(Arrays.asList(LicenseFeature.values()))),
    TEAM("Commercial (Team)", 5, new HashSet<>(Arrays.asList(LicenseFeature.values()))),
    /**
     * Integer.MAX_VALUE is the value the license dialog displays as Unlimited.
     */
    ENTERPRISE("Commercial (Enterprise)", Integer.MAX_VALUE, new HashSet<>(Arrays.asList(LicenseFeature.values())));

    private final String displayName;
    private final int maxUsers;
    private final Set<LicenseFeature> enabledFeatures;

    LicenseTier(String displayName, int maxUsers, Set<LicenseFeature> enabledFeatures) {
        this.displayName = displayName;
        this.maxUsers = maxUsers;
        this.enabledFeatures = enabledFeatures;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public boolean hasFeature(LicenseFeature feature) {
        // Each tier owns its own set, so membership is a plain lookup with no dependence on the
        // payload.
        return enabledFeatures.contains(feature);
    }
}
