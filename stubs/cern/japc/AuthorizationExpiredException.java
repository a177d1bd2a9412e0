/* Stand-in for the parameter framework's value model (not the real library): the caller's access token has expired. */
package cern.japc;

public class AuthorizationExpiredException extends ParameterException {
	private static final long serialVersionUID = 1L;

	public AuthorizationExpiredException(String message, Throwable cause) {
		super(message, cause);
	}
}
