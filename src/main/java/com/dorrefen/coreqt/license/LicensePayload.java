/*
 * Carries the fields of one license and decides expiry and feature access from them. Verification
 * and generation both depend on getCanonicalPayload producing identical text for identical field
 * values, because that text is what the signature covers. Feature access is the union of the
 * tier's built-in set and the features set, and nothing is granted once the license has expired.
 */
package com.dorrefen.coreqt.license;

import java.util.HashSet;
import java.util.Set;

/**
 * Model representing decoded, verified Coreqt license information.
 */
public class LicensePayload {
    private String customerName;
    private String licenseeEmail;
    /**
     * Defaults describe the Community case: one seat and no expiry.
     */
    private LicenseTier tier = LicenseTier.COMMUNITY;
    private int maxSeats = 1;
    private long issueDateEpoch = 0;
    /**
     * Long.MAX_VALUE keeps isExpired false for any clock value, so a file without an EXPIRES line
     * never expires.
     */
    private long expirationDateEpoch = Long.MAX_VALUE;
    private Set<LicenseFeature> features = new HashSet<>();
    private String signatureBase64 = "";

    public String getCustomerName() { return customerName; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }

    public String getLicenseeEmail() { return licenseeEmail; }
    public void setLicenseeEmail(String licenseeEmail) { this.licenseeEmail = licenseeEmail; }

    public LicenseTier getTier() { return tier; }
    public void setTier(LicenseTier tier) { this.tier = tier; }

    public int getMaxSeats() { return maxSeats; }
    public void setMaxSeats(int maxSeats) { this.maxSeats = maxSeats; }

    public long getIssueDateEpoch() { return issueDateEpoch; }
    public void setIssueDateEpoch(long issueDateEpoch) { this.issueDateEpoch = issueDateEpoch; }

    public long getExpirationDateEpoch() { return expirationDateEpoch; }
    public void setExpirationDateEpoch(long expirationDateEpoch) { this.expirationDateEpoch = expirationDateEpoch; }

    public Set<LicenseFeature> getFeatures() { return features; }
    public void setFeatures(Set<LicenseFeature> features) { this.features = features; }

    public String getSignatureBase64() { return signatureBase64; }
    public void setSignatureBase64(String signatureBase64) { this.signatureBase64 = signatureBase64; }

    public boolean isExpired() {
        // The expiration value is compared with the current time in milliseconds; a license is
        // still valid at exactly that instant and expired one millisecond later.
        long now = System.currentTimeMillis();
        return now > expirationDateEpoch;
    }

    public boolean isFeatureEnabled(LicenseFeature feature) {
        // Expiry overrides both the tier's features and any extra features.
        if (isExpired()) return false;
        return tier.hasFeature(feature) || (features != null && features.contains(feature));
    }

    /**
     * Returns the canonical string that is signed and verified.
     */
    public String getCanonicalPayload() {
        // Null strings become empty and a null tier becomes COMMUNITY, so missing fields still
        // give a stable string. Field order and every newline are part of the signed bytes, so
        // changing either invalidates all issued licenses.
        return "CUSTOMER=" + (customerName != null ? customerName : "") + "\n"
             + "EMAIL=" + (licenseeEmail != null ? licenseeEmail : "") + "\n"
             + "TIER=" + (tier != null ? tier.name() : LicenseTier.COMMUNITY.name()) + "\n"
             + "SEATS=" + maxSeats + "\n"
             + "ISSUED=" + issueDateEpoch + "\n"
             + "EXPIRES=" + expirationDateEpoch + "\n";
    }
}
