/*
 * Holds the one license in effect for the application and answers feature checks from it. The
 * singleton loads a license by trying the workspace .metadata/coreqt.lic and then
 * ~/.coreqt/coreqt.lic. It keeps the first file that verifies and is unexpired; otherwise it
 * builds a Community payload. Every read or write of the license is synchronized on the instance,
 * so a reload from the import dialog and concurrent feature checks see either the old or the new
 * license.
 */
package com.dorrefen.coreqt.license;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Headless singleton registry managing active license tier and feature permissions.
 * It checks standard locations in workspace metadata and user home directories.
 */
public class LicenseManager {
    /**
     * Created eagerly, so the license files are read as soon as this class is initialized.
     */
    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicensePayload activeLicense = null;

    private LicenseManager() {
        reloadLicense();
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Scans standard file paths to load, parse, and verify the active Coreqt license.
     */
    public synchronized void reloadLicense() {
        // Cleared first so a reload can never keep a license that neither lookup accepted.
        activeLicense = null;

        // Try 1: Workspace metadata directory
        try {
            // Any failure here, such as a missing workspace or an unreadable file, is caught below
            // and falls through to the home-folder lookup.
            if (ResourcesPlugin.getWorkspace() != null
                && ResourcesPlugin.getWorkspace().getRoot() != null) {
                File wsRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
                File licFile = new File(wsRoot, ".metadata/coreqt.lic");
                if (licFile.exists()) {
                    String content = new String(Files.readAllBytes(licFile.toPath()));
                    LicensePayload payload = LicenseVerifier.parseAndVerify(content);
                    if (payload != null && !payload.isExpired()) {
                        activeLicense = payload;
                        System.out.println("[Coreqt License] Loaded valid license for: "
                            + payload.getCustomerName() + " (" + payload.getTier() + ")");
                        // Returning here means a valid workspace license always takes precedence
                        // over the home-folder one.
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Try 2: User home Coreqt license directory
        try {
            File userLic = new File(System.getProperty("user.home"), ".coreqt/coreqt.lic");
            if (userLic.exists()) {
                String content = new String(Files.readAllBytes(userLic.toPath()));
                LicensePayload payload = LicenseVerifier.parseAndVerify(content);
                if (payload != null && !payload.isExpired()) {
                    activeLicense = payload;
                    System.out.println("[Coreqt License] Loaded user-level license for: " + payload.getCustomerName());
                    return;
                }
            }
        } catch (Throwable ignored) {}

        // Fallback: Community Free Tier (single-user general edition)
        activeLicense = new LicensePayload();
        // The fallback keeps LicensePayload defaults: one seat, no extra features, no expiry and
        // an empty signature.
        activeLicense.setTier(LicenseTier.COMMUNITY);
        activeLicense.setCustomerName("Community User");
    }

    public synchronized LicenseTier getCurrentTier() {
        // The COMMUNITY branch applies only if activeLicense is null, a state reloadLicense never
        // leaves behind.
        return activeLicense != null ? activeLicense.getTier() : LicenseTier.COMMUNITY;
    }

    public synchronized LicensePayload getActiveLicense() {
        return activeLicense;
    }

    /**
     * Checks if a premium feature is licensed dynamically.
     */
    public synchronized boolean isFeatureEnabled(LicenseFeature feature) {
        if (activeLicense == null) {
            return false;
        }
        return activeLicense.isFeatureEnabled(feature);
    }

    /**
     * Shows a dynamic, clean Coreqt upgrade prompt if the feature is locked.
     * Returns true if authorized, false if denied.
     */
    public boolean checkFeatureWithPrompt(LicenseFeature feature, Shell shell) {
        // This method is not synchronized itself; only the feature check holds the lock, and the
        // prompt runs without it.
        if (isFeatureEnabled(feature)) {
            return true;
        }

        // With no usable shell the denial is silent; callers receive false either way.
        if (shell != null && !shell.isDisposed()) {
            MessageDialog.openInformation(shell,
                "Coreqt License Required",
                "The feature \"" + feature.getDisplayName() + "\" is not available under your current license ("
                + getCurrentTier().getDisplayName() + ").\n\n"
                + "To unlock Milestones, Baselines, Approvals, and Compliance Exports, please upgrade to a Coreqt Team License.\n\n"
                + "Contact: sales@vendor.example");
        }
        return false;
    }
}
