/* Stand-in for the role-based access library (not the real library): a token past its expiry time. */
package cern.accsoft.security.rba;

public class TokenExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenExpiredException(String message, Throwable cause) {
		super(message, cause);
	}
}
