/*
 * The user management and licence jobs run as the host runs them: the admin-only user dialog, the
 * licence dialog, and licence files signed by the generator and checked by the verifier.
 */
package com.dorrefen.coreqt.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrefen.coreqt.handlers.LicenseHandler;
import com.dorrefen.coreqt.license.LicenseFeature;
import com.dorrefen.coreqt.license.LicenseGenerator;
import com.dorrefen.coreqt.license.LicenseManager;
import com.dorrefen.coreqt.license.LicensePayload;
import com.dorrefen.coreqt.license.LicenseTier;
import com.dorrefen.coreqt.license.LicenseVerifier;
import com.dorrefen.coreqt.uac.AdminUserHandler;
import com.dorrefen.coreqt.uac.Role;
import com.dorrefen.coreqt.uac.UserRecord;
import com.dorrefen.coreqt.uac.UserSession;
import com.dorrefen.coreqt.uac.UserStoreManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

/**
 * Covers who may manage users, what the licence dialog shows, and how generated licence files
 * relate to the verifier. Each handler is run directly with an event and judged by the text its
 * dialog showed.
 */
public class AdminLicenseJobsTest {

    @Before
    public void setUp() {
        Ui.workbench();
    }

    /**
     * Selects the table row whose first cell equals the username. The loop does not stop at a
     * match, so with duplicate names the last match ends up selected; with no match the table's
     * selection is left as it was.
     */
    private static void selectRow(Shell shell, String username) {
        Table table = Ui.find(shell, Table.class, t -> true);
        for (int i = 0; i < table.getItemCount(); i++) {
            if (table.getItem(i).getText(0).equals(username)) {
                table.setSelection(i);
            }
        }
    }

    @Test
    public void onlyAnAdminManagesUsers() throws Exception {
        // A reader is refused before any user dialog opens, and the refusal quotes the username
        // and role exactly as set here.
        UserSession.getCurrent().init("rita", Role.READER);
        Ui.Answer denied = Ui.answer("CoreQT", "OK");
        new AdminUserHandler().execute(Ui.event());
        assertTrue(denied.all().contains("User 'rita' (role: READER) is not authorized to manage users."));

        // Seeding the store first gives the dialog the default users the checks below rely on: the
        // reviewer row to remove and the admin account that must survive.
        new UserStoreManager().seedFromDefaultsIfNeeded();
        UserSession.getCurrent().init("admin", Role.ADMIN);
        // The order matters: the new user must exist before its row can be selected for Edit Role,
        // and the reviewer row is selected afresh before Remove User so the removal hits that row
        // and not the one just edited.
        Ui.Answer manage = Ui.answer("CoreQT - Manage Users", "Save Changes", shell -> {
            Ui.press(shell, "Add User");
            selectRow(shell, "newbie");
            Ui.press(shell, "Edit Role");
            selectRow(shell, "reviewer");
            Ui.press(shell, "Remove User");
        });
        Ui.answer("Add User", "OK", shell -> Ui.find(shell, Text.class, t -> true).setText("newbie"));
        Ui.answer("Edit Role", "OK", shell -> Ui.choose(Ui.find(shell, Combo.class, c -> true), "APPROVER"));
        new AdminUserHandler().execute(Ui.event());

        assertTrue(manage.all().contains("newbie|APPROVER|"));
        // A fresh UserStoreManager reads the users again, so these checks see what Save Changes
        // kept rather than the dialog's own state.
        Map<String, UserRecord> users = new UserStoreManager().loadUsers();
        assertEquals(Role.APPROVER, users.get("newbie").getRole());
        assertFalse(users.containsKey("reviewer"));
        assertEquals(Role.ADMIN, users.get("admin").getRole());
    }

    @Test
    public void licenceDialogShowsTheCommunityTier() throws Exception {
        Ui.Answer dialog = Ui.answer("Coreqt RM", "OK");
        new LicenseHandler().execute(Ui.event());
        // Passing the dialog text as the assertion message puts the whole text in the failure
        // report when the tier, licensee or seat count differ.
        assertTrue(dialog.all(), dialog.all().contains("Current Tier:\nCommunity (Free)\nLicensee:\nCommunity User\nMax Seats:\n1"));
    }

    @Test
    public void generatedLicencesAreSignedButOnlyTheEmbeddedKeyIsAccepted() throws Exception {
        // A freshly generated key pair differs from the key the verifier embeds, so the file below
        // is validly signed yet must be rejected.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // The licence is valid for one day: 86,400,000 ms is 24 hours after issue.
        String file = LicenseGenerator.generateLicenseFile("Acme", "ops@acme.example", LicenseTier.TEAM, 5, now,
                now + 86_400_000L, keys.getPrivate());

        // Each non-comment line is split at its first '=', so a value may itself hold '=', such as
        // the padding at the end of the Base64 signature.
        Map<String, String> lines = new HashMap<>();
        for (String line : file.split("\n")) {
            if (!line.startsWith("#")) {
                lines.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        // The payload is rebuilt from the file's own fields, so its canonical form is exactly what
        // the generator signed; verifying with the matching public key proves the signature covers
        // those fields.
        LicensePayload payload = new LicensePayload();
        payload.setCustomerName(lines.get("CUSTOMER"));
        payload.setLicenseeEmail(lines.get("EMAIL"));
        payload.setTier(LicenseTier.valueOf(lines.get("TIER")));
        payload.setMaxSeats(Integer.parseInt(lines.get("SEATS")));
        payload.setIssueDateEpoch(Long.parseLong(lines.get("ISSUED")));
        payload.setExpirationDateEpoch(Long.parseLong(lines.get("EXPIRES")));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keys.getPublic());
        signature.update(payload.getCanonicalPayload().getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(lines.get("SIGNATURE"))));

        // The same file fails the verifier, and once stored at the path the manager reloads from,
        // the tier stays COMMUNITY and baselines stay disabled.
        assertNull(LicenseVerifier.parseAndVerify(file));
        Path stored = Paths.get(System.getProperty("user.home"), ".coreqt", "coreqt.lic");
        Files.createDirectories(stored.getParent());
        Files.writeString(stored, file);
        LicenseManager.getInstance().reloadLicense();
        assertEquals(LicenseTier.COMMUNITY, LicenseManager.getInstance().getCurrentTier());
        assertFalse(LicenseManager.getInstance().isFeatureEnabled(LicenseFeature.BASELINES));
    }
}
