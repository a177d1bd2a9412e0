/* Stand-in for the device middleware client (not the real library): a DataEntry read as another type than the one stored. */
package cern.cmw;

public class TypeMismatch extends CmwException {

	private static final long serialVersionUID = 1L;

	public TypeMismatch(String message) {
		super(message);
	}
}
