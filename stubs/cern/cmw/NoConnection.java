/* Stand-in for the device middleware client (not the real library): a device server that cannot be reached. */
package cern.cmw;

public class NoConnection extends CmwException {

	private static final long serialVersionUID = 1L;

	public NoConnection(String message) {
		super(message);
	}
}
