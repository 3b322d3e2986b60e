/*
 * Runs as a plain main program, not as a JUnit test. It signs a TEAM-tier license with a new RSA
 * key pair, signs the canonical payload of a LicensePayload built with the same values, and checks
 * which features the COMMUNITY and TEAM tiers include. Its checks are Java assert statements,
 * which run only when the JVM is started with -ea. Any Throwable, including AssertionError, is
 * printed and reported as FAILED rather than ending the program abnormally.
 */
package com.dorrefen.coreqt.test;

import com.dorrefen.coreqt.license.LicenseFeature;
import com.dorrefen.coreqt.license.LicenseGenerator;
import com.dorrefen.coreqt.license.LicensePayload;
import com.dorrefen.coreqt.license.LicenseTier;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

/**
 * LicensingSystemTest - Exercises license file generation, payload signing
 * and tier feature checks.
 */
public class LicensingSystemTest {

    public static void main(String[] args) {
        try {
            System.out.println("Running LicensingSystemTest...");

            // 1. Generate an RSA KeyPair for this test run
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            // A new 2048-bit key is made on each run, so the printed license and the signature
            // differ between runs and no stored key is needed.
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            PrivateKey privKey = kp.getPrivate();
            kp.getPublic();

            // 2. Build test license payload details
            long now = System.currentTimeMillis();
            // 365L forces long arithmetic: 365 × 86,400,000 ms is 31,536,000,000, which is beyond
            // the int range.
            long oneYear = now + (365L * 24 * 60 * 60 * 1000);

            String licFileContent = LicenseGenerator.generateLicenseFile(
                "Acme Aerospace Corp",
                "chief.engineer@acme.example",
                LicenseTier.TEAM,
                5,
                now,
                oneYear,
                privKey
            );

            System.out.println("Generated License:\n" + licFileContent);

            // 3. Sign the same payload directly
            LicensePayload parsed = new LicensePayload();
            // The fields are set to the values passed to generateLicenseFile above, so the signed
            // canonical payload is built from the same inputs.
            parsed.setCustomerName("Acme Aerospace Corp");
            parsed.setLicenseeEmail("chief.engineer@acme.example");
            parsed.setTier(LicenseTier.TEAM);
            parsed.setMaxSeats(5);
            parsed.setIssueDateEpoch(now);
            parsed.setExpirationDateEpoch(oneYear);

            String sig = LicenseGenerator.signPayload(parsed.getCanonicalPayload(), privKey);
            assert sig != null && !sig.isEmpty() : "Signature must not be empty";

            // 4. Verify LicenseTier features
            assert !LicenseTier.COMMUNITY.hasFeature(LicenseFeature.BASELINES) : "Community tier must not have Baselines";
            assert !LicenseTier.COMMUNITY.hasFeature(LicenseFeature.APPROVALS) : "Community tier must not have Approvals";

            assert LicenseTier.TEAM.hasFeature(LicenseFeature.BASELINES) : "Team tier must have Baselines";
            assert LicenseTier.TEAM.hasFeature(LicenseFeature.IMPACT_ANALYSIS) : "Team tier must have Impact Analysis";

            System.out.println("LicensingSystemTest: ALL CHECKS PASSED SUCCESSFULLY.");

        } catch (Throwable t) {
            t.printStackTrace();
            System.err.println("LicensingSystemTest: FAILED.");
        }
    }
}
