/*
 * Produces signed license files that LicenseVerifier can read back. generateLicenseFile fills a
 * LicensePayload and signs the text from its getCanonicalPayload. It then writes the same values
 * as KEY=value lines, followed by a SIGNATURE line. The verifier rebuilds the canonical text from
 * the parsed lines, so the written values and the signed values must stay identical.
 */
package com.dorrefen.coreqt.license;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Utility class for signing Coreqt license payloads using Private Key,
 * and generating key-value formatted license files.
 */
public class LicenseGenerator {

    /**
     * Signs a canonical payload string using the provided RSA PrivateKey.
     */
    public static String signPayload(String canonicalPayload, PrivateKey privateKey) throws Exception {
        // Must match the algorithm in LicenseVerifier.verifySignature, or every generated file is
        // rejected.
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(privateKey);
        // UTF-8 matches the verifier's encoding, so non-ASCII customer names sign and verify the
        // same way.
        sig.update(canonicalPayload.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sig.sign());
    }

    /**
     * Builds a complete license file content string (key-value pairs).
     */
    public static String generateLicenseFile(String customer, String email, LicenseTier tier,
                                             int seats, long issueEpoch, long expireEpoch,
                                             PrivateKey privateKey) throws Exception {
        LicensePayload payload = new LicensePayload();
        payload.setCustomerName(customer);
        payload.setLicenseeEmail(email);
        payload.setTier(tier);
        payload.setMaxSeats(seats);
        payload.setIssueDateEpoch(issueEpoch);
        payload.setExpirationDateEpoch(expireEpoch);

        // The canonical form is signed, not the file text, so the header comment line has no
        // effect on the signature.
        String canonical = payload.getCanonicalPayload();
        String sigB64 = signPayload(canonical, privateKey);

        StringBuilder sb = new StringBuilder();
        sb.append("# Coreqt RM License File \u00e2\u20ac\u201d Example Vendor\n");
        sb.append("CUSTOMER=").append(customer).append("\n");
        sb.append("EMAIL=").append(email).append("\n");
        // Writes name(), not the display name, because the verifier resolves the tier with
        // LicenseTier.valueOf.
        sb.append("TIER=").append(tier.name()).append("\n");
        sb.append("SEATS=").append(seats).append("\n");
        sb.append("ISSUED=").append(issueEpoch).append("\n");
        sb.append("EXPIRES=").append(expireEpoch).append("\n");
        sb.append("SIGNATURE=").append(sigB64).append("\n");
        return sb.toString();
    }
}
