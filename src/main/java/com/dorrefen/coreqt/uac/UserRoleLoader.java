/*
 * Delegates to a new UserStoreManager on each call, returning its decrypted map, or an empty map
 * on any failure.
 */
package com.dorrefen.coreqt.uac;

import java.util.Map;

/**
 * Thin facade over UserStoreManager.
 */
public class UserRoleLoader {

	private static final String FILE_NAME = "coreqt-users.json";

	public Map<String, UserRecord> loadUsers() {
		UserStoreManager mgr = new UserStoreManager();
		return mgr.loadUsers();
	}
}
