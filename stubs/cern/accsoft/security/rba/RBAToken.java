/* Stand-in for the role-based access library (not the real library): a signed-in user's token, held in memory. */
package cern.accsoft.security.rba;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Encoded as the UTF-8 text "userName|expiresAtMillis"; decode reads that text back. There is no
 * signature: the stand-in checks only the form and the expiry.
 */
public class RBAToken {

	private static final char SEPARATOR = '|';

	private final String userName;
	private final long expiresAt;

	public RBAToken(String userName, long expiresAtMillis) {
		if (userName == null || userName.isEmpty()) {
			throw new IllegalArgumentException("a token needs a user name");
		}
		this.userName = userName;
		this.expiresAt = expiresAtMillis;
	}

	/** Reads a token from the bytes getEncoded gave; IllegalArgumentException when they are not one. */
	public static RBAToken decode(byte[] encoded) {
		if (encoded == null) {
			throw new IllegalArgumentException("no token bytes");
		}
		String text = new String(encoded, StandardCharsets.UTF_8);
		int separator = text.lastIndexOf(SEPARATOR);
		if (separator <= 0) {
			throw new IllegalArgumentException("not a token: \"" + text + "\"");
		}
		try {
			return new RBAToken(text.substring(0, separator), Long.parseLong(text.substring(separator + 1)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a token expiry time: \"" + text + "\"", e);
		}
	}

	public byte[] getEncoded() {
		return (userName + SEPARATOR + expiresAt).getBytes(StandardCharsets.UTF_8);
	}

	public String getUserName() {
		return userName;
	}

	/** The expiry time in milliseconds since the epoch. */
	public long getExpiresAt() {
		return expiresAt;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAt;
	}

	@Override
	public String toString() {
		return "RBAToken[user=" + userName + ", expires=" + Instant.ofEpochMilli(expiresAt) + (isExpired() ? " (expired)" : "") + "]";
	}
}
