package com.dorrefen.coreqt.uac;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the logged-in user for this JVM session.
 * Thread-safe via AtomicReference.
 */
public class UserSession {

	private static final UserSession INSTANCE = new UserSession();
	private final AtomicReference<UserRecord> currentUser = new AtomicReference<>();

	private UserSession() {
	}

	public static UserSession getCurrent() {
		return INSTANCE;
	}

	/**
	 * Initialize the session with username + role.
	 */
	public void init(String username, Role role) {
		currentUser.set(new UserRecord(username, role));
	}

	/**
	 * The currently logged-in user, or null if not yet initialized.
	 */
	public UserRecord getUser() {
		return currentUser.get();
	}

}
