/* Stand-in for the device middleware client (not the real library): an internal failure of the middleware. */
package cern.cmw;

public class InternalException extends CmwException {

	private static final long serialVersionUID = 1L;

	public InternalException(String message) {
		super(message);
	}
}
