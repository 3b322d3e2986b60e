package com.dorrefen.coreqt.uac;

/**
 * One known user: the username and the role it was granted.
 */
public class UserRecord {

	private final String username;
	private final Role role;

	public UserRecord(String username, Role role) {
		this.username = username;
		this.role = role;
	}

	public String getUsername() {
		return username;
	}

	public Role getRole() {
		return role;
	}
}
