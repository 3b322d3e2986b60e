/*
 * Login prompt prefilled with the OS user name; its validator rejects only null, empty or
 * whitespace-only text and accepts anything else.
 */
package com.dorrefen.coreqt.uac;

import java.util.Map;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

public class UsernameDialog extends InputDialog {

	public UsernameDialog(Shell parentShell, Map<String, UserRecord> validUsers) {
		super(parentShell, "CoreQT Login", "Confirm your OS username:", System.getProperty("user.name"),
				new IInputValidator() {
					@Override
					public String isValid(String newText) {
						// A returned message disables OK and is shown; null marks the input valid.
						if (newText == null || newText.trim().isEmpty()) {
							return "Username cannot be empty";
						}
						return null;
					}
				});
	}
}
