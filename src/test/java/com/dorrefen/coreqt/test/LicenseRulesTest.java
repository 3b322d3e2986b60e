/*
 * The rules the licence gate rests on: what the verifier rejects, when a payload expires, which
 * features it grants, the canonical text that is signed, and the silent denial without a shell.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.license.LicenseFeature;
import com.dorrefen.coreqt.license.LicenseGenerator;
import com.dorrefen.coreqt.license.LicenseManager;
import com.dorrefen.coreqt.license.LicensePayload;
import com.dorrefen.coreqt.license.LicenseTier;
import com.dorrefen.coreqt.license.LicenseVerifier;

import java.security.KeyPairGenerator;

import org.junit.Test;

/**
 * Runs against LicenseVerifier, LicensePayload and LicenseManager directly, without any licence
 * file installed.
 */
public class LicenseRulesTest {

    @Test
    public void theVerifierRejectsBlankUnsignedTamperedAndMalformedFiles() throws Exception {
        // Text that is only whitespace yields no payload.
        assertNull(LicenseVerifier.parseAndVerify("  \n"));
        // Fields without any signature line are rejected.
        assertNull(LicenseVerifier.parseAndVerify("CUSTOMER=Acme\nTIER=ENTERPRISE\nEXPIRES=4102444800000\n"));
        // Signs a TEAM file for five seats, valid from 0 to Long.MAX_VALUE, with a fresh 2048-bit
        // RSA key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String file = LicenseGenerator.generateLicenseFile("Acme", "ops@acme.example", LicenseTier.TEAM, 5, 0L,
                Long.MAX_VALUE, generator.generateKeyPair().getPrivate());
        // A tier name the enum does not know makes the file rejected.
        assertNull(LicenseVerifier.parseAndVerify(file.replace("TIER=TEAM", "TIER=UNKNOWN")));
        // A signature that is not Base64 gives false rather than an exception.
        assertFalse(LicenseVerifier.verifySignature("CUSTOMER=Acme\n", "not base64!"));
    }

    @Test
    public void aPayloadGrantsItsTierAndExtraFeaturesUntilItExpires() {
        LicensePayload payload = new LicensePayload();
        // The defaults are an empty customer and email, COMMUNITY, one seat, issued at 0 and never
        // expiring. Each field is written as KEY=value ending in a newline.
        assertEquals("CUSTOMER=\nEMAIL=\nTIER=COMMUNITY\nSEATS=1\nISSUED=0\nEXPIRES=" + Long.MAX_VALUE + "\n",
                payload.getCanonicalPayload());
        assertFalse(payload.isFeatureEnabled(LicenseFeature.BASELINES));
        // Features added to the returned set are granted beyond the tier. BASELINES is granted,
        // while APPROVALS stays locked.
        payload.getFeatures().add(LicenseFeature.BASELINES);
        assertTrue(payload.isFeatureEnabled(LicenseFeature.BASELINES));
        assertFalse(payload.isFeatureEnabled(LicenseFeature.APPROVALS));

        payload.setTier(LicenseTier.TEAM);
        payload.setExpirationDateEpoch(System.currentTimeMillis() + 60_000);
        // TEAM grants APPROVALS while the payload is unexpired. An expiry one millisecond in the
        // past takes it away.
        assertTrue(payload.isFeatureEnabled(LicenseFeature.APPROVALS));
        payload.setExpirationDateEpoch(System.currentTimeMillis() - 1);
        assertTrue(payload.isExpired());
        assertFalse(payload.isFeatureEnabled(LicenseFeature.APPROVALS));
    }

    @Test
    public void aLockedFeatureIsDeniedSilentlyWithoutAShell() {
        TestWorkspace.init();
        assertEquals(LicenseTier.COMMUNITY, LicenseManager.getInstance().getCurrentTier());
        // With no shell to show a prompt on, the check just returns false.
        assertFalse(LicenseManager.getInstance().checkFeatureWithPrompt(LicenseFeature.APPROVALS, null));
    }
}
