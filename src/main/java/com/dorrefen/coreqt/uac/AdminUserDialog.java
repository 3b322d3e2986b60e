/*
 * Presents the stored user map in an editable table and writes it back only when the dialog is
 * confirmed. The constructor loads the map from UserStoreManager once. The add, edit and remove
 * actions change that same in-memory map and then refresh the viewer, whose input is the map's
 * values view, so the table follows the map without new input being set. Nothing reaches the store
 * until Save Changes calls saveUsers, and Cancel drops every edit made in the dialog. A failed
 * save keeps the dialog open.
 */
package com.dorrefen.coreqt.uac;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class AdminUserDialog extends Dialog {

    private TableViewer viewer;
    /**
     * Keyed by username, with the key equal to the record's own username; removeUser and the role
     * editor find entries by calling getUsername on a row's record.
     */
    private Map<String, UserRecord> users;
    private UserStoreManager storeManager;

    public AdminUserDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.MAX
                | SWT.TITLE | SWT.RESIZE | SWT.BORDER);
        storeManager = new UserStoreManager();
        users = storeManager.loadUsers();
        // loadUsers may return null, so an empty map is put in its place and the table and actions
        // never see a null map.
        if (users == null) {
            users = new HashMap<>();
        }
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("CoreQT - Manage Users");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two columns: the table fills the left cell and the button column sits in the right one.
        GridLayout layout = new GridLayout(2, false);
        container.setLayout(layout);

        createViewer(container);
        createButtons(container);

        return area;
    }

    private void createViewer(Composite parent) {
        // SWT.MULTI lets Remove User act on several rows at once, while Edit Role uses only the
        // first selected row.
        viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

        createColumns(parent, viewer);
        final Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        viewer.setContentProvider(new ArrayContentProvider());
        // Get the content for the viewer, setInput will call getElements() on the content provider
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.horizontalSpan = 1;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        viewer.getControl().setLayoutData(gridData);
        // The input is the live values() view of the map. ArrayContentProvider reads the
        // collection again on each refresh, so later put and remove calls on users show up without
        // setInput being called again.
        viewer.setInput(users.values());
    }

    private void createColumns(Composite parent, TableViewer viewer) {
        String[] titles = { "Username", "Role" };
        int[] bounds = { 200, 200 };

        // Column 1: Username
        TableViewerColumn colUsername = new TableViewerColumn(viewer, SWT.NONE);
        colUsername.getColumn().setWidth(bounds[0]);
        colUsername.getColumn().setText(titles[0]);
        colUsername.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                UserRecord p = (UserRecord) element;
                return p.getUsername();
            }
        });

        // Column 2: Role
        TableViewerColumn colRole = new TableViewerColumn(viewer, SWT.NONE);
        colRole.getColumn().setWidth(bounds[1]);
        colRole.getColumn().setText(titles[1]);
        colRole.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                UserRecord p = (UserRecord) element;
                // Shows the enum constant name, the same text the role combo lists and parses back
                // with Role.valueOf.
                return p.getRole().name();
            }
        });
    }

    private void createButtons(Composite parent) {
        Composite buttonContainer = new Composite(parent, SWT.NONE);
        buttonContainer.setLayout(new GridLayout(1, false));
        buttonContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

        Button btnAdd = new Button(buttonContainer, SWT.PUSH);
        btnAdd.setText("Add User");
        btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        btnAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addUser();
            }
        });

        Button btnEdit = new Button(buttonContainer, SWT.PUSH);
        btnEdit.setText("Edit Role");
        btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        btnEdit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editRole();
            }
        });

        Button btnRemove = new Button(buttonContainer, SWT.PUSH);
        btnRemove.setText("Remove User");
        btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        btnRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeUser();
            }
        });
    }

    /**
     * Trims the entered name and silently ignores it if it is blank or already a key; for example
     * " alice " is stored as "alice" unless "alice" exists. New users always start as READER.
     */
    private void addUser() {
        // No validator is given, so any text can be confirmed and the filtering happens after the
        // dialog closes.
        InputDialog dlg = new InputDialog(getShell(), "Add User", "Enter new username:", "", null);
        if (dlg.open() == Window.OK) {
            String name = dlg.getValue().trim();
            if (!name.isEmpty() && !users.containsKey(name)) {
                users.put(name, new UserRecord(name, Role.READER));
                viewer.refresh();
            }
        }
    }

    /**
     * Opens a nested modal dialog for the first selected record only; with no UserRecord selected
     * nothing happens.
     */
    private void editRole() {
        Object selected = viewer.getStructuredSelection().getFirstElement();
        if (selected instanceof UserRecord) {
            UserRecord record = (UserRecord) selected;
            Dialog roleDialog = new Dialog(getShell()) {
                private Combo combo;
                // Starts at the record's current role, so pressing OK without touching the combo
                // writes the same role back.
                private Role selectedRole = record.getRole();

                @Override
                protected void configureShell(Shell newShell) {
                    super.configureShell(newShell);
                    newShell.setText("Edit Role");
                }

                @Override
                protected Control createDialogArea(Composite parent) {
                    Composite area = (Composite) super.createDialogArea(parent);
                    Composite container = new Composite(area, SWT.NONE);
                    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                    container.setLayout(new GridLayout(2, false));

                    Label label = new Label(container, SWT.NONE);
                    label.setText("Role for " + record.getUsername() + ":");
                    
                    combo = new Combo(container, SWT.READ_ONLY);
                    for (Role r : Role.values()) {
                        combo.add(r.name());
                    }
                    // The combo is read-only, so setText selects the matching item, which always
                    // exists because the items are built from Role.values().
                    combo.setText(record.getRole().name());
                    combo.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // valueOf cannot fail here because every item is exactly a Role
                            // constant name.
                            selectedRole = Role.valueOf(combo.getText());
                        }
                    });
                    return area;
                }

                @Override
                protected void okPressed() {
                    // Replaces the record under the same key with a new UserRecord instead of
                    // changing the old one; the change is still only in memory until Save Changes.
                    users.put(record.getUsername(), new UserRecord(record.getUsername(), selectedRole));
                    viewer.refresh();
                    super.okPressed();
                }
            };
            roleDialog.open();
        }
    }

    /**
     * Removes every selected record by its username key; rows that are not UserRecord instances
     * are skipped.
     */
    private void removeUser() {
        for (Object selected : viewer.getStructuredSelection().toList()) {
            if (selected instanceof UserRecord) {
                UserRecord record = (UserRecord) selected;
                users.remove(record.getUsername());
                viewer.refresh();
            }
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button is relabelled; the okPressed override below does the actual save.
        createButton(parent, OK, "Save Changes", true);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // When the save reports false, the error is shown and the early return skips
        // super.okPressed, so the dialog stays open with the edits intact and the user can retry
        // or cancel.
        if (!storeManager.saveUsers(users)) {
            MessageDialog.openError(getShell(), "Save Changes", "The user store could not be saved.");
            return;
        }
        super.okPressed();
    }
}
