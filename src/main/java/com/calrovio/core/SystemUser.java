/*
 * Stores a system user with a login, a linked person, a status bit mask and a password kept as
 * "salt:hash". verify checks a password against the stored value, and changePassword builds a new
 * salted SHA-256 value with the private hash helper and saves the user. The login and password
 * setters accept values only while loading, so a password changes only through changePassword.
 */
package com.calrovio.core;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * A user of the system. The password is kept as a salted SHA-256 hash ("salt:hash"). Status
 * bit 1 means disabled, bit 2 administrator.
 */
public class SystemUser extends StoredObject {

	public static void columns(Columns columns) {
		columns.add("Login", "char(30)");
		columns.add("Person", "id");
		columns.add("Password", "char(90)");
		columns.add("Status", "int");
	}

	public static void indices(Indices indices) {
		indices.add("Login", true, true);
	}

	private String login;
	private Id personId;
	/**
	 * With "" there is no ':', so verify rejects every non-null password until changePassword sets
	 * one.
	 */
	private String password = "";
	private int status;

	public SystemUser() {
	}

	public SystemUser(String login, Id personId) {
		this.login = login;
		this.personId = personId;
	}

	public static SystemUser getForLogin(String login) {
		return first(list(null, SystemUser.class, "Login=?", null, login));
	}

	public void setLogin(String login) {
		if (!loading())
			throw new Set_Not_Allowed("Login");
		this.login = login;
	}

	public String getLogin() {
		return login;
	}

	public void setPerson(Id personId) {
		this.personId = personId;
	}

	public void setPerson(BigDecimal idValue) {
		setPerson(new Id(idValue));
	}

	public Id getPersonId() {
		return personId;
	}

	public Person getPerson() {
		// Fetches the Person by the stored id on each call.
		return get(Person.class, personId);
	}

	public void setPassword(String password) {
		if (!loading())
			throw new Set_Not_Allowed("Password");
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public boolean isAdmin() {
		// Tests bit 2 alone, so a status of 3 is both disabled and admin.
		return (status & 2) == 2;
	}

	/**
	 * A null password is right only for the login the database connection was made with.
	 */
	public boolean verify(String password) {
		// The null case compares the login, ignoring case, with Database.user() and checks no hash
		// at all.
		if (password == null)
			return login.equalsIgnoreCase(Database.user());
		// p > 0 requires a non-empty salt before the colon. A stored "ab12:…" is checked by
		// hashing "ab12" plus the given password and comparing the result with the text after the
		// colon.
		int p = this.password.indexOf(':');
		return p > 0 && this.password.substring(p + 1).equals(hash(this.password.substring(0, p), password));
	}

	/**
	 * Sets a new password, at least minLength long, and saves the user in its transaction. The
	 * old password is checked unless it is null.
	 */
	public void changePassword(String oldPassword, String newPassword, int minLength) throws Exception {
		// A null old password skips the check entirely.
		if (oldPassword != null && !verify(oldPassword))
			throw new Invalid_Value("Old Password");
		if (newPassword == null || newPassword.length() < minLength)
			throw new Invalid_Value("Password");
		// 8 random bytes give a 16-character hex salt, and the SHA-256 hex is 64 characters, so
		// the stored text is 16+1+64 = 81 characters, within the char(90) column.
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		String s = HexFormat.of().formatHex(salt);
		password = s + ":" + hash(s, newPassword);
		// Saves in the transaction returned by getTransaction(), so the new hash is written only
		// when that transaction commits.
		save(getTransaction());
	}

	private static String hash(String salt, String password) {
		try {
			// The salt text comes before the password, and UTF-8 bytes are hashed. The digest is
			// turned into lower-case hex as produced by HexFormat.of().
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes("UTF-8")));
		} catch (Exception e) {
			// Checked errors, such as a missing algorithm, are turned into an unchecked
			// SORuntimeException.
			throw new SORuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return login;
	}
}
