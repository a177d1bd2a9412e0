/* Stand-in for the device middleware client (not the real library): an access refused by the role-based access check. */
package cern.cmw;

public class NoPermission extends CmwException {

	private static final long serialVersionUID = 1L;

	public NoPermission(String message) {
		super(message);
	}
}
