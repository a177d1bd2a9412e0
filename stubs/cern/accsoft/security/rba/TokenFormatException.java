/* Stand-in for the role-based access library (not the real library): a token that cannot be read. */
package cern.accsoft.security.rba;

public class TokenFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
