/* Stand-in for the device middleware client (not the real library): a request with a bad argument (name, property, request). */
package cern.cmw;

public class BadParameter extends CmwException {

	private static final long serialVersionUID = 1L;

	public BadParameter(String message) {
		super(message);
	}
}
