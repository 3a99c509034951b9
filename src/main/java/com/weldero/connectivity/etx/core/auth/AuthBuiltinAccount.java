/*
 * Keeps the built-in etxadmin account as a single line in the server configuration directory and
 * checks logins against it. Every public query or change re-reads and validates the file through
 * readBuiltinAccountFile, so no account state is held in memory between calls. Every change
 * rewrites the whole line through writeBuiltinAccountFile. The disabled and any-API-keys flags are
 * stored as one-character prefixes on the token. authenticate turns the credential check into a
 * success or failure event and passes it to the core's authentication handler.
 */
package com.weldero.connectivity.etx.core.auth;

import com.weldero.connectivity.etx.config.EtxCorePlatform;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.utils.Crypto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage the etxadmin built-in password account.
 */
public class AuthBuiltinAccount {
	private static final Logger logger = LoggerFactory.getLogger(AuthBuiltinAccount.class);

	/**
	 * This is the only account name the reader, the writer and the credential check accept, and it
	 * is appended to the password in every HMAC input.
	 */
	private static final String ETX_ADMIN_USER = "etxadmin";
	private static final String PREFIX_DISABLED_ACCOUNT = "*";
	private static final String PREFIX_ANY_API_KEYS_ENABLED = "!";

	/**
	 * Only authenticate uses this; the static methods work without it.
	 */
	@Inject private EtxCore _core;

	/**
	 * Parsed view of the account file. exists is set before any validation, so a file that is
	 * present but corrupt has exists true and isValid false, with the cause in invalidReason.
	 */
	static class BuiltinAccount
	{
		public String name;
		public long lastUpdate;
		public boolean isDisabled;
		public boolean anyApiKeysEnabled;
		public boolean isValid;
		public String invalidReason;
		public boolean exists;
		public String secToken;
	}

	public static boolean isEtxadminAccount(String name) {
		return ETX_ADMIN_USER.equals(name);
	}

	public boolean isEtxadminAccount(AuthContext authContext) {
		return isEtxadminAccount(authContext.getUserName());
	}

	/**
	 * Rejects any name other than etxadmin before reading the file, then compares the HMAC of
	 * password plus account name with the stored token after its flag prefixes are removed; a
	 * missing or invalid file always fails.
	 */
	public static boolean isValidCredentials(String username, String password) {
		if (!username.equals(ETX_ADMIN_USER)) return false;
		BuiltinAccount builtinAccount = readBuiltinAccountFile();
		if (!builtinAccount.isValid) return false;
		return Crypto.checkHmac(password + ETX_ADMIN_USER, builtinAccount.secToken);
	}

	/**
	 * When the file is absent it is created enabled with API keys off; a file that exists but
	 * fails validation is refused rather than overwritten, and otherwise both flags are kept and
	 * only the token changes.
	 */
	public static boolean updatePassword(String password) throws RuntimeException {
		if (password == null) throw new IllegalArgumentException("Empty password");
		BuiltinAccount builtinAccount = readBuiltinAccountFile();
		if (!builtinAccount.exists) {
			builtinAccount.isDisabled = false;
		} else if (!builtinAccount.isValid) {
			throw new RuntimeException("Invalid built-in account file");
		}
		String secToken = Crypto.buildHmac(password + ETX_ADMIN_USER);
		return writeBuiltinAccountFile(builtinAccount.isDisabled, builtinAccount.anyApiKeysEnabled, secToken);
	}

	/**
	 * Like enableAccount and enableAnyApiKeys, this keeps the token and the other flag as read,
	 * and throws on a missing or invalid file instead of writing a new one.
	 */
	public static boolean disableAccount() throws RuntimeException {
		BuiltinAccount builtinAccount = readBuiltinAccountFile();
		if (!builtinAccount.isValid) throw new RuntimeException("Invalid built-in account file");
		return writeBuiltinAccountFile(true, builtinAccount.anyApiKeysEnabled, builtinAccount.secToken);
	}

	public static boolean enableAccount() throws RuntimeException {
		BuiltinAccount builtinAccount = readBuiltinAccountFile();
		if (!builtinAccount.isValid) throw new RuntimeException("Invalid built-in account file");
		return writeBuiltinAccountFile(false, builtinAccount.anyApiKeysEnabled, builtinAccount.secToken);
	}

	public static boolean isAccountEnabled() {
		BuiltinAccount builtinAccount = readBuiltinAccountFile();
		if (!builtinAccount.isValid) return false;
		return !builtinAccount.isDisabled;
	}

	public static boolean enableAnyApiKeys(boolean enable) throws RuntimeException {
		BuiltinAccount builtinAccount = readBuiltinAccountFile();
		if (!builtinAccount.isValid) throw new RuntimeException("Invalid built-in account file");
		return writeBuiltinAccountFile(builtinAccount.isDisabled, enable, builtinAccount.secToken);
	}

	public static boolean anyApiKeysEnabled() {
		BuiltinAccount builtinAccount = readBuiltinAccountFile();
		if (!builtinAccount.isValid) return false;
		return builtinAccount.anyApiKeysEnabled;
	}

	public static boolean isAccountFileExist() {
		BuiltinAccount builtinAccount = readBuiltinAccountFile();
		return builtinAccount.exists;
	}

	private static BuiltinAccount readBuiltinAccountFile()
	{
		BuiltinAccount builtinAccount = new BuiltinAccount();
		builtinAccount.isValid = false;
		Path path = getBuiltinAccountFilePath();
		if (!Files.exists(path)) {
			builtinAccount.exists = false;
			return builtinAccount;
		}
		builtinAccount.exists = true;
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(path);
		} catch (IOException e) {
			builtinAccount.invalidReason = e.getMessage();
			return builtinAccount;
		}
		if (bytes.length <= 0) {
			builtinAccount.invalidReason = "Reading file " + path + "returned empty";
			return builtinAccount;
		}
		String line = new String(bytes);
		// The checksum covers everything up to and including the last '|', which is exactly the
		// text the writer hashed before appending the hex digest.
		String strWithoutChecksum = line.substring(0, line.lastIndexOf('|') + 1);
		String[] fields = line.split(Pattern.quote("|"));
		// Six fields are expected because the writer leaves an empty field before the checksum:
		// name|time|token|random||checksum.
		if (fields.length != 6) {
			builtinAccount.invalidReason = "Incorrect number of fields: " + line;
			return builtinAccount;
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ex) {
			builtinAccount.invalidReason = "Cannot generate checksum string: " + ex.getMessage();
			return builtinAccount;
		}
		md.update(strWithoutChecksum.getBytes());
		if (!Crypto.bytesToHex(md.digest()).equals(fields[5])) {
			builtinAccount.invalidReason = "Invalid checksum: " + line;
			return builtinAccount;
		}
		if (!fields[0].equals(ETX_ADMIN_USER)) {
			builtinAccount.invalidReason = "Invalid built-in account name: " + fields[0];
			return builtinAccount;
		}
		builtinAccount.name = fields[0];
		builtinAccount.secToken = fields[2];
		// Prefixes are stripped in the order the writer adds them, disabled first, so "*!abc"
		// gives disabled, API keys on and token "abc", while "!*abc" would keep "*abc" as the
		// token.
		if (builtinAccount.secToken.startsWith(PREFIX_DISABLED_ACCOUNT)) {
			builtinAccount.isDisabled = true;
			builtinAccount.secToken = builtinAccount.secToken.substring(1);
		}
		if (builtinAccount.secToken.startsWith(PREFIX_ANY_API_KEYS_ENABLED)) {
			builtinAccount.anyApiKeysEnabled = true;
			builtinAccount.secToken = builtinAccount.secToken.substring(1);
		}
		builtinAccount.lastUpdate = Long.parseLong(fields[1]);
		builtinAccount.isValid = true;
		return builtinAccount;
	}

	private static Path getBuiltinAccountFilePath() {
		return Paths.get(ServerDir.getConfPath(".etxpasswd"));
	}

	/**
	 * The line is rebuilt from scratch, so the time becomes now and the random field changes on
	 * every write, which changes the checksum even when flags and token stay the same.
	 */
	private static boolean writeBuiltinAccountFile(boolean disabled, boolean anyapikeys, String secToken) {
		StringBuilder sb = new StringBuilder();
		sb.append(ETX_ADMIN_USER);
		sb.append("|");
		sb.append(Instant.now().getEpochSecond());
		sb.append("|");
		if (disabled) sb.append(PREFIX_DISABLED_ACCOUNT);
		if (anyapikeys) sb.append(PREFIX_ANY_API_KEYS_ENABLED);
		sb.append(secToken);
		sb.append("|");
		try {
			// If this fails, false is returned before anything is written, and the existing file
			// stays as it was.
			sb.append(Crypto.buildRandomHexToken(16));
			sb.append("|");
		} catch (NoSuchAlgorithmException e) {
			logger.warn("Cannot generate random string: {}", e.getMessage());
			return false;
		}
		// This second separator creates the empty fifth field that the reader's six-field check
		// relies on.
		sb.append("|");
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ex) {
			logger.warn("Cannot generate checksum string: {}", ex.getMessage());
			return false;
		}
		md.update(sb.toString().getBytes());
		sb.append(Crypto.bytesToHex(md.digest()));
		byte[] bytes = sb.toString().getBytes();
		Path path = getBuiltinAccountFilePath();
		try {
			Files.write(path, bytes);
			// On Windows the owner-only POSIX mode is skipped, and the write alone counts as
			// success.
			if (EtxCorePlatform.isWindows()) return true;
			try {
				Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
				return true;
			} catch (IOException e) {
				logger.warn("Cannot chmod {}: {}", path, e.getMessage());
				// If the owner-only mode cannot be set, the new file is removed and false is
				// returned; if the delete also fails, the outer handler logs it as a write
				// failure.
				Files.delete(path);
			}
		} catch (IOException e) {
			logger.warn("Cannot write {} bytes to {}: {}", bytes.length, path, e.getMessage());
		}
		return false;
	}

	/**
	 * On success the event carries the fixed colon-separated user record and goes to
	 * processSucceedAuth with the caller's IP; on failure it carries the invalid-credentials
	 * message and goes to processFailedAuth.
	 */
	public CoreAuthEvent authenticate(AuthContext authContext) {
		CoreAuthEvent ret;
		if (isValidCredentials(authContext.getUserName(), authContext.getPassword())) {
			ret = new CoreAuthEvent(EventType.AuthenticationStep, CoreSettings.AuthTypes.BuiltinAccount, CoreAuthEvent.AuthReply.SUCCESS,
					CoreAuthEvent.PromptType.Echo, ETX_ADMIN_USER, authContext.getSessionToken(),
					ETX_ADMIN_USER + ":" + ETX_ADMIN_USER + ":-1:-1:/tmp:/bin/sh:");
			ret = _core.authenticate().processSucceedAuth(authContext, ret, authContext.getUserName(), authContext.getRemoteIP());
		} else {
			ret = new CoreAuthEvent(EventType.AuthenticationStep, CoreSettings.AuthTypes.BuiltinAccount, CoreAuthEvent.AuthReply.AUTH_FAILED,
					CoreAuthEvent.PromptType.Echo, authContext.getUserName(), authContext.getSessionToken(),
					"i18n.login_error_invalid_credentials:Credentials you provided are invalid.");
			ret = _core.authenticate().processFailedAuth(ret, authContext);
		}
		return ret;
	}

}
