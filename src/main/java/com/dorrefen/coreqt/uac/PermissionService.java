package com.dorrefen.coreqt.uac;

/**
 * Role check by action. Returns boolean so callers can disable UI.
 */
public class PermissionService {

	// ─── Action Constants ────────────────────────────────────────────────────
	public static final String READ_MODEL = "READ_MODEL";
	public static final String ADD_REVIEW_COMMENT = "ADD_REVIEW_COMMENT";
	public static final String EDIT_REQUIREMENT = "EDIT_REQUIREMENT";
	public static final String ADD_REQUIREMENT = "ADD_REQUIREMENT";
	public static final String APPROVE_BASELINE = "APPROVE_BASELINE";
	public static final String EDIT_ELEMENT = "EDIT_ELEMENT";
	public static final String MANAGE_USERS = "MANAGE_USERS";

	private static Role getMinimumRoleFor(String action) {
		return switch (action) {
			case READ_MODEL -> Role.READER;
			case ADD_REVIEW_COMMENT -> Role.REVIEWER;
			case EDIT_REQUIREMENT, ADD_REQUIREMENT -> Role.REQUIREMENTS_ENGINEER;
			case APPROVE_BASELINE -> Role.APPROVER;
			case EDIT_ELEMENT, MANAGE_USERS -> Role.ADMIN;
			default -> Role.ADMIN; // fail closed: unknown actions require highest privilege
		};
	}

	/**
	 * Checks whether the current session has sufficient privilege for {@code action}.
	 *
	 * @param action one of the constants defined in this class
	 * @param session the active UserSession
	 * @return true if allowed
	 */
	public static boolean checkRole(String action, UserSession session) {
		UserRecord rec = session.getUser();
		Role userRole = (rec != null ? rec.getRole() : Role.READER);
		String username = (rec != null ? rec.getUsername() : "SYSTEM");

		Role required = getMinimumRoleFor(action);
		boolean allowed = userRole.canPerform(required);
		AuditLogger.log(username, userRole, action, allowed);
		return allowed;
	}
}
