/* Stand-in for the device middleware client (not the real library): the checked root of its errors. */
package cern.cmw;

public class CmwException extends Exception {

	private static final long serialVersionUID = 1L;

	public CmwException(String message) {
		super(message);
	}
}
