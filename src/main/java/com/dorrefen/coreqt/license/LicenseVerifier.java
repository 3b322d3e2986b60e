/*
 * Turns license file text into a LicensePayload and accepts it only if its signature matches the
 * embedded RSA public key. parseAndVerify reads KEY=value lines into a fresh payload. It then
 * rebuilds the canonical text from the parsed fields and passes that text, with the SIGNATURE
 * value, to verifySignature. Failures are printed to standard error and returned as null or false,
 * not thrown, so callers only test the result.
 */
package com.dorrefen.coreqt.license;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifier parsing and checking Coreqt license files using the embedded public key.
 */
public class LicenseVerifier {

    /**
     * Hardcoded public key in X.509 Base64 format.
     */
    private static final String COMPAS_PUBLIC_KEY_B64 =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt5+usp5rBRa/t3peUpWE6e5UPUWm1fYXqkpcdBX8KYKSpoiRnShEUn450NJ4AJ9+oamkgmqFEht7x/vDNvkXc+jMCn7hfrvt0su0wLXsoI4GCARAaM98h2UHd64bQiGOkJUmkDQNkCi0tTom3yR8og+/BKql835NbFwv94mJAkAiOFDFjL++8m0YV6AMzdayu7loDF8O3R1GctPiXnfkGvSVxIK9HUc2nNcoamFi3UMN89CjPrcPBT9u1SK9YwoCZJhVQBfOWN6xeRJcxvzysy3INWFPVmqZ/8POuAMFFWxQjxi5+vYToMUjyycTMYOgdc2M7HOpScviNcKLQITdIQIDAQAB";

    /**
     * Parses and verifies a license content string.
     * Returns the verified LicensePayload, or null if content is missing, tampered, or malformed.
     */
    public static LicensePayload parseAndVerify(String licenseFileContent) {
        // Blank content is rejected before any parsing is done.
        if (licenseFileContent == null || licenseFileContent.trim().isEmpty()) {
            return null;
        }

        LicensePayload payload = new LicensePayload();

        try (BufferedReader reader = new BufferedReader(new StringReader(licenseFileContent))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines starting with # are skipped, which lets the generator's header line pass
                // without touching the signature.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Splitting at the first = keeps any later = characters in the value, such as
                // Base64 padding at the end of a signature.
                int eqIdx = line.indexOf('=');
                if (eqIdx == -1) {
                    continue;
                }
                String key = line.substring(0, eqIdx).trim();
                String val = line.substring(eqIdx + 1).trim();

                // Keys match case-insensitively; unknown keys are ignored, and a repeated key
                // overwrites the earlier value.
                switch (key.toUpperCase()) {
                    case "CUSTOMER":
                        payload.setCustomerName(val);
                        break;
                    case "EMAIL":
                        payload.setLicenseeEmail(val);
                        break;
                    case "TIER":
                        try {
                            // An unknown tier name becomes COMMUNITY, which then appears in the
                            // canonical text, so the signature fails unless COMMUNITY was what was
                            // signed.
                            payload.setTier(LicenseTier.valueOf(val.toUpperCase()));
                        } catch (Exception e) {
                            payload.setTier(LicenseTier.COMMUNITY);
                        }
                        break;
                    case "SEATS":
                        try {
                            // A bad number is stored as 1 here (and as 0 for the dates below),
                            // which changes the canonical text, so such a file does not verify.
                            payload.setMaxSeats(Integer.parseInt(val));
                        } catch (Exception e) {
                            payload.setMaxSeats(1);
                        }
                        break;
                    case "ISSUED":
                        try {
                            payload.setIssueDateEpoch(Long.parseLong(val));
                        } catch (Exception e) {
                            payload.setIssueDateEpoch(0);
                        }
                        break;
                    case "EXPIRES":
                        try {
                            payload.setExpirationDateEpoch(Long.parseLong(val));
                        } catch (Exception e) {
                            // If EXPIRES cannot be parsed it becomes 0, which isExpired treats as
                            // already past.
                            payload.setExpirationDateEpoch(0);
                        }
                        break;
                    case "SIGNATURE":
                        payload.setSignatureBase64(val);
                        break;
                }
            }
        } catch (Exception e) {
            System.err.println("[Coreqt License] Failed to parse license content: " + e.getMessage());
            return null;
        }

        // Verify signature
        if (payload.getSignatureBase64().isEmpty()) {
            System.err.println("[Coreqt License] Missing cryptographic signature.");
            return null;
        }

        // The check runs against text rebuilt from parsed values, not the raw file. Spacing around
        // = and comment lines therefore do not matter, but every signed value must match exactly.
        boolean isValid = verifySignature(payload.getCanonicalPayload(), payload.getSignatureBase64());
        if (!isValid) {
            System.err.println("[Coreqt License] Invalid cryptographic signature / Tampered license file.");
            return null;
        }

        return payload;
    }

    public static boolean verifySignature(String data, String signatureB64) {
        try {
            // The key is decoded and rebuilt on every call instead of being cached.
            byte[] keyBytes = Base64.getDecoder().decode(COMPAS_PUBLIC_KEY_B64);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(spec);

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            // A malformed signature string makes the decoder throw, and the catch below turns that
            // into false.
            byte[] sigBytes = Base64.getDecoder().decode(signatureB64);
            return sig.verify(sigBytes);
        } catch (Throwable t) {
            System.err.println("[Coreqt License] Signature verification error: " + t.getMessage());
            return false;
        }
    }
}
