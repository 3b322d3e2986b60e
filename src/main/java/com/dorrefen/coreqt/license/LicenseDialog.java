/*
 * Builds a modal JFace dialog that shows the license currently held by LicenseManager and lets the
 * user import a replacement file. createDialogArea reads the active payload and tier once, when
 * the dialog opens. It lays out caption and value labels in a two-column grid, then adds the EULA
 * text, a separator and an import button, each spanning both columns. The import handler reads the
 * chosen file and verifies it with LicenseVerifier. It then copies the file into the user's home
 * folder, asks LicenseManager to reload, records an audit entry and closes the dialog.
 */
package com.dorrefen.coreqt.license;

import com.dorrefen.coreqt.audit.AuditAction;
import com.dorrefen.coreqt.audit.AuditTrailService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog showing Coreqt license status, active tier, EULA text, and import button.
 */
public class LicenseDialog extends Dialog {

    public LicenseDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Coreqt RM \u00e2\u20ac\u201d License & Legal Terms");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Two columns put each caption label and its value label on the same row; every full-width
        // widget below sets horizontalSpan to 2.
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(2, false));

        // reloadLicense always ends with a payload assigned, so lic is at least the Community
        // fallback, but the null checks below still cover a null return.
        LicensePayload lic = LicenseManager.getInstance().getActiveLicense();
        LicenseTier tier = LicenseManager.getInstance().getCurrentTier();

        // 1. Tier Info
        Label tierLabel = new Label(container, SWT.NONE);
        tierLabel.setText("Current Tier:");

        Label tierVal = new Label(container, SWT.BOLD);
        tierVal.setText(tier.getDisplayName());

        Label custLabel = new Label(container, SWT.NONE);
        custLabel.setText("Licensee:");

        Label custVal = new Label(container, SWT.NONE);
        // Falls back to "Community User" when there is no payload or the payload carries no
        // customer name.
        custVal.setText(lic != null && lic.getCustomerName() != null ? lic.getCustomerName() : "Community User");

        Label seatsLabel = new Label(container, SWT.NONE);
        seatsLabel.setText("Max Seats:");

        Label seatsVal = new Label(container, SWT.NONE);
        // ENTERPRISE stores Integer.MAX_VALUE as its user limit, and that value is shown as
        // "Unlimited" instead of the raw number.
        seatsVal.setText(tier.getMaxUsers() == Integer.MAX_VALUE ? "Unlimited" : String.valueOf(tier.getMaxUsers()));

        Label statusLabel = new Label(container, SWT.NONE);
        statusLabel.setText("Status:");

        Label statusVal = new Label(container, SWT.NONE);
        // Any non-null, unexpired payload counts as active here, including the Community fallback,
        // whose expiration defaults to Long.MAX_VALUE.
        statusVal.setText(lic != null && !lic.isExpired() ? "Active / Valid (100% On-Premise)" : "Community / Unlicensed");

        // 2. Legal Title
        Label legalNoticeLabel = new Label(container, SWT.NONE);
        legalNoticeLabel.setText("EULA & Legal Terms:");
        GridData legalData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        legalData.horizontalSpan = 2;
        legalNoticeLabel.setLayoutData(legalData);

        // 3. Scrollable Read-Only Text Area for EULA
        Text eulaText = new Text(container, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true);
        textData.horizontalSpan = 2;
        // Size hints give the EULA box an initial size of 500 by 140; the fill and grab settings
        // let it grow with the dialog.
        textData.heightHint = 140;
        textData.widthHint = 500;
        eulaText.setLayoutData(textData);
        eulaText.setText(getEulaText());

        // Separator
        Label sep = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData sepData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        sepData.horizontalSpan = 2;
        sep.setLayoutData(sepData);

        // Import button
        Button importBtn = new Button(container, SWT.PUSH);
        importBtn.setText("Import License (.lic)...");
        GridData btnData = new GridData();
        btnData.horizontalSpan = 2;
        importBtn.setLayoutData(btnData);

        importBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // open() returns the chosen path, or null when the user cancels, in which case the
                // handler does nothing.
                FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
                // The second filter lets the user also pick files without the .lic extension.
                fd.setFilterExtensions(new String[]{"*.lic", "*.*"});
                fd.setText("Select Coreqt License File");
                String path = fd.open();

                if (path != null) {
                    try {
                        File source = new File(path);
                        String content = new String(Files.readAllBytes(source.toPath()));
                        // Yields null for blank, unsigned, malformed or tampered content; the
                        // verifier reports those cases by returning null, not by throwing.
                        LicensePayload verified = LicenseVerifier.parseAndVerify(content);

                        // Expired licenses are rejected even when the signature is valid, which
                        // matches the rule LicenseManager applies when loading.
                        if (verified != null && !verified.isExpired()) {
                            // Save to ~/.coreqt/coreqt.lic
                            File dest = new File(System.getProperty("user.home"), ".coreqt/coreqt.lic");
                            // Creates the .coreqt folder if it is missing so the copy does not
                            // fail; this is the second location reloadLicense searches.
                            dest.getParentFile().mkdirs();
                            // The original file bytes are copied, so the saved file keeps its
                            // header and signature exactly. REPLACE_EXISTING overwrites any
                            // license already stored there.
                            Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);

                            // The new license becomes active application-wide only if no valid
                            // license exists in the workspace .metadata folder, because
                            // reloadLicense checks that location first.
                            LicenseManager.getInstance().reloadLicense();

                            MessageDialog.openInformation(getShell(), "License Activated",
                                "Successfully activated " + verified.getTier().getDisplayName() + " license for " + verified.getCustomerName() + "!");

                            // Log license import to audit trail
                            try {
                                // Audit failures are swallowed so they cannot turn an import that
                                // has already been saved and activated into a reported failure.
                                AuditTrailService.getInstance().log(
                                    AuditAction.LICENSE_IMPORTED,
                                    null, verified.getCustomerName(),
                                    "Imported " + verified.getTier().getDisplayName() + " license");
                            } catch (Throwable ignored) {}

                            close();
                        } else {
                            MessageDialog.openError(getShell(), "Invalid License", "The selected license file is invalid, tampered, or expired.");
                        }
                    } catch (Exception ex) {
                        // Read or copy errors end up here; a failed copy means reloadLicense was
                        // never called, so the previous license stays active.
                        MessageDialog.openError(getShell(), "Import Failed", "Failed to import license: " + ex.getMessage());
                    }
                }
            }
        });

        return container;
    }

    /**
     * Returns the read-only EULA and Governance summary.
     */
    private String getEulaText() {
        // Fixed text that does not depend on the active license or tier.
        return "Coreqt RM \u00e2\u20ac\u201d Commercial & Community EULA Highlights:\n\n"
             + "1. DATA SOVEREIGNTY: 100% On-Premise operation. Zero cloud telemetry or external network calls.\n"
             + "2. DATA OWNERSHIP: Customer retains full ownership of all models, traces, and metadata.\n"
             + "3. EXPORT CONTROL: Customer is responsible for classifying ITAR/EAR/Dual-Use data placed into the tool.\n"
             + "4. AUDIT vs CERTIFICATION: Coreqt generates audit evidence; it does not independently guarantee certification outcomes.\n"
             + "5. EPL-2.0 COMPLIANCE: Coreqt interfaces via standard public APIs as an independent proprietary plugin.\n"
             + "6. ELECTRONIC SIGNATURES: Simple Electronic Signatures (SES) under eIDAS.\n\n"
             + "For full terms, see LICENSE.txt or visit https://vendor.example";
    }
}
