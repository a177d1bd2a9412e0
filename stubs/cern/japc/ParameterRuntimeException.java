/* Stand-in for the parameter framework's value model (not the real library): an unchecked parameter error. */
package cern.japc;

public class ParameterRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ParameterRuntimeException(String message) {
		super(message);
	}
}
