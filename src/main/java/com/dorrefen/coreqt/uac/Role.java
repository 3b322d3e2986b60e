package com.dorrefen.coreqt.uac;

/**
 * Roles in ascending privilege order (ordinal).
 * ADMIN has highest ordinal.
 */
public enum Role {
	READER, // Read-only access: open CoreQT model in Viewer, read all elements/diagrams
	REVIEWER, // Can do everything a Reader does, plus: add or edit Review Comments
	REQUIREMENTS_ENGINEER, // Can do everything a Reviewer does, plus: add/edit/delete Requirements, Use Cases, Analysis Packages, UML Packages
	APPROVER, // Can do everything a Requirements Engineer does, plus: approve/reject Reviews
	ADMIN; // Can do everything, plus: close the model, lock it against all others, manage and save user levels

	/**
	 * Returns true if this role is at least as privileged as `required`.
	 */
	public boolean canPerform(Role required) {
		if (required == null)
			return true; // no restriction
		return this.ordinal() >= required.ordinal();
	}
}
