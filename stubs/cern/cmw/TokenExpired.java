/* Stand-in for the device middleware client (not the real library): an access token past its expiry time. */
package cern.cmw;

public class TokenExpired extends NoPermission {

	private static final long serialVersionUID = 1L;

	public TokenExpired(String message) {
		super(message);
	}
}
