/*
 * Unchecked exception carrying the refused action and the caller's role, so a handler can report
 * which privilege was missing; the message embeds both, printing "null" for a null role.
 */
package com.dorrefen.coreqt.uac;

/**
 * Thrown when an action is attempted without sufficient privilege.
 */
public class PermissionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String deniedAction;
	private final Role currentRole;

	public PermissionException(String deniedAction, Role currentRole) {
		super("Action '" + deniedAction + "' denied for role '" + currentRole + "'");
		this.deniedAction = deniedAction;
		this.currentRole = currentRole;
	}

	public String getDeniedAction() {
		return deniedAction;
	}

	public Role getCurrentRole() {
		return currentRole;
	}
}
