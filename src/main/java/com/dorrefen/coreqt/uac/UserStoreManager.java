/*
 * Keeps the username-to-role map in one AES-GCM encrypted file and falls back to a bundled
 * plain-text list on first run. seedFromDefaultsIfNeeded acts only when the store file is absent:
 * it parses the bundled list through loadBundledDefaults and writes it with saveUsers. loadUsers
 * and saveUsers share getStorePath and getSecretKey, so a file written by one decrypts in the
 * other. Failures are logged, and the methods then return an empty map or false instead of
 * throwing.
 */
package com.dorrefen.coreqt.uac;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Loads and saves the map of { username -> Role } to coreqt-users.dat in the plugin state location.
 * This file is encrypted. On first run (when .dat doesn't exist),
 * it seeds initial users from a bundled `default-users.cfg` resource file.
 */
public class UserStoreManager {

	private static final String DAT_FILE_NAME = "coreqt-users.dat";
	private static final String DEFAULTS_PATH = "/Resources/default-users.cfg";

	// Simple obfuscation key salt and secret
	private static final String SECRET_PHRASE = "<secret-phrase>";
	private static final byte[] SALT = "<salt>".getBytes(StandardCharsets.UTF_8);
	private static final int ITERATIONS = 65536;
	private static final int KEY_LENGTH = 256;
	/**
	 * The IV length is in bytes and the tag length in bits, as GCMParameterSpec expects, so each
	 * file carries 12 IV bytes and a 16-byte tag.
	 */
	private static final int GCM_IV_LENGTH = 12;
	private static final int GCM_TAG_LENGTH = 128;

	/**
	 * Rederives the key on every call with PBKDF2-HMAC-SHA256 over the fixed phrase and salt;
	 * identical inputs always give the same 256-bit AES key, which lets loadUsers read what
	 * saveUsers wrote.
	 */
	private SecretKey getSecretKey() throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		KeySpec spec = new PBEKeySpec(SECRET_PHRASE.toCharArray(), SALT, ITERATIONS, KEY_LENGTH);
		SecretKey tmp = factory.generateSecret(spec);
		return new SecretKeySpec(tmp.getEncoded(), "AES");
	}

	/**
	 * Load and save both resolve the file here, so they agree: the bundle's state location under
	 * OSGi, else .coreqt in the user's home directory.
	 */
	private Path getStorePath() {
		// Store the database (.dat) in the plugin's private state directory
		Bundle bundle = FrameworkUtil.getBundle(UserStoreManager.class);
		if (bundle != null) {
			return Platform.getStateLocation(bundle).append(DAT_FILE_NAME).toFile().toPath();
		}
		// Fallback for tests or non-OSGi environments
		return Paths.get(System.getProperty("user.home"), ".coreqt", DAT_FILE_NAME);
	}

	/**
	 * Loads users from the bundled default-users.cfg in the JAR resources folder.
	 */
	public Map<String, UserRecord> loadBundledDefaults() {
		Map<String, UserRecord> users = new HashMap<>();
		try {
			InputStream is = null;
			// Try as an OSGi resource first
			Bundle bundle = FrameworkUtil.getBundle(UserStoreManager.class);
			if (bundle != null) {
				URL res = bundle.getResource(DEFAULTS_PATH);
				if (res != null) {
					is = res.openStream();
				}
			}
			
			// Fallback for non-OSGi environments
			if (is == null) {
				is = UserStoreManager.class.getResourceAsStream(DEFAULTS_PATH);
			}

			// With no resource the map stays empty, which makes seedFromDefaultsIfNeeded seed the
			// current OS user as ADMIN.
			if (is == null) {
				Platform.getLog(UserStoreManager.class).warn("No bundled default-users.cfg found in plugin JAR.");
				return users;
			}

			try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
				String line;
				while ((line = r.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#")) continue;
					int eq = line.indexOf('=');
					// Requires a non-empty key and value around the first '=': for "bob=APPROVER"
					// eq is 3 and both checks pass, while "=ADMIN" (eq 0) and "bob=" (eq 3, length
					// 4) are skipped.
					if (eq > 0 && eq < line.length() - 1) {
						String username = line.substring(0, eq).trim();
						String roleStr = line.substring(eq + 1).trim();
						Role role;
						// valueOf is case-sensitive, so "ann=admin" still adds ann, but as READER;
						// a repeated username keeps the role from its last line.
						try {
							role = Role.valueOf(roleStr);
						} catch (IllegalArgumentException e) {
							role = Role.READER; // fail safe
						}
						users.put(username, new UserRecord(username, role));
					}
				}
			}
		} catch (Exception e) {
			Platform.getLog(UserStoreManager.class).error("Failed to read bundled default-users.cfg", e);
		}
		return users;
	}

	/**
	 * Seeds the coreqt-users.dat file from default-users.cfg if it doesn't exist.
	 * If the defaults file is missing or empty,
	 * it falls back to the current OS user with ADMIN.
	 */
	public void seedFromDefaultsIfNeeded() {
		try {
			Path dat = getStorePath();
			// Only a missing file triggers seeding; an existing file that fails to decrypt is left
			// in place, and loadUsers then returns an empty map.
			if (!Files.exists(dat)) {
				Map<String, UserRecord> defaults = loadBundledDefaults();
				if (defaults.isEmpty()) {
					String me = System.getProperty("user.name");
					defaults.put(me, new UserRecord(me, Role.ADMIN));
				}

				// Create the file storing them
				if (saveUsers(defaults)) {
					Platform.getLog(UserStoreManager.class).info("Seeded user store from bundled defaults (" + defaults.size() + " users).");
				}
			}
		} catch (Exception e) {
			Platform.getLog(UserStoreManager.class).error("Failed to seed user store from defaults", e);
		}
	}

	public Map<String, UserRecord> loadUsers() {
		Map<String, UserRecord> users = new HashMap<>();
		try {
			Path filePath = getStorePath();
			if (!Files.exists(filePath)) {
				return users;
			}
			
			byte[] encryptedBytes = Files.readAllBytes(filePath);
			// An empty map still saves as 32 bytes (12 IV, 4 body, 16 tag), so a file of 12 bytes
			// or fewer holds no ciphertext to decrypt.
			if (encryptedBytes.length <= GCM_IV_LENGTH) {
				return users;
			}
			
			byte[] iv = new byte[GCM_IV_LENGTH];
			System.arraycopy(encryptedBytes, 0, iv, 0, GCM_IV_LENGTH);
			
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), gcmSpec);
			
			// Decrypts everything after the IV; doFinal also checks the tag and throws if the
			// bytes or key differ, which the catch turns into an empty map.
			byte[] decryptedBytes = cipher.doFinal(encryptedBytes, GCM_IV_LENGTH, encryptedBytes.length - GCM_IV_LENGTH);
			String jsonTxt = new String(decryptedBytes, StandardCharsets.UTF_8);
			
			return parseJson(jsonTxt);
		} catch (Exception e) {
			Platform.getLog(UserStoreManager.class).error("Failed to load encrypted coreqt-users.dat", e);
		}
		return users;
	}

	/** Returns whether the store file was written. */
	public boolean saveUsers(Map<String, UserRecord> users) {
		try {
			Path filePath = getStorePath();
			// Creates the parent directory, which is needed on the first save to the
			// home-directory fallback.
			Files.createDirectories(filePath.getParent());
			
			String jsonTxt = toJson(users);
			byte[] plainBytes = jsonTxt.getBytes(StandardCharsets.UTF_8);
			
			// A fresh random IV on every save keeps one key from reusing an IV across writes.
			byte[] iv = new byte[GCM_IV_LENGTH];
			SecureRandom random = new SecureRandom();
			random.nextBytes(iv);
			
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), gcmSpec);
			
			byte[] cipherBytes = cipher.doFinal(plainBytes);
			
			// Lays out the IV, then the ciphertext with its tag; loadUsers splits them again at
			// offset GCM_IV_LENGTH.
			byte[] finalBytes = new byte[GCM_IV_LENGTH + cipherBytes.length];
			System.arraycopy(iv, 0, finalBytes, 0, GCM_IV_LENGTH);
			System.arraycopy(cipherBytes, 0, finalBytes, GCM_IV_LENGTH, cipherBytes.length);
			
			Files.write(filePath, finalBytes);
			return true;
		} catch (Exception e) {
			Platform.getLog(UserStoreManager.class).error("Failed to save encrypted coreqt-users.dat", e);
		}
		return false;
	}

	private Map<String, UserRecord> parseJson(String jsonTxt) {
		Map<String, UserRecord> users = new HashMap<>();
		// Extracts only flat entries shaped "name": { "role": "X" }, with any whitespace between
		// tokens; any other text is ignored.
		Pattern p = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\\{\\s*\"role\"\\s*:\\s*\"([^\"]+)\"\\s*\\}");
		Matcher m = p.matcher(jsonTxt);
		while (m.find()) {
			String username = m.group(1);
			String roleStr = m.group(2);
			Role role;
			try {
				role = Role.valueOf(roleStr);
			} catch (IllegalArgumentException e) {
				role = Role.READER;
			}
			users.put(username, new UserRecord(username, role));
		}
		return users;
	}

	private String toJson(Map<String, UserRecord> users) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		int count = 0;
		for (Map.Entry<String, UserRecord> entry : users.entrySet()) {
			sb.append("  \"").append(entry.getKey()).append("\": { \"role\": \"").append(entry.getValue().getRole().name()).append("\" }");
			count++;
			// Adds a comma after all but the last entry: with two users, count 1 < 2 adds one and
			// count 2 < 2 does not.
			if (count < users.size()) sb.append(",");
			sb.append("\n");
		}
		sb.append("}\n");
		return sb.toString();
	}
}
