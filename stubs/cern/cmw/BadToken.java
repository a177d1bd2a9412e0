/* Stand-in for the device middleware client (not the real library): an access token that cannot be decoded. */
package cern.cmw;

public class BadToken extends NoPermission {

	private static final long serialVersionUID = 1L;

	public BadToken(String message) {
		super(message);
	}
}
