/* Stand-in for the parameter framework's value model (not the real library): a value cannot be converted to the type asked for. */
package cern.japc;

public class ValueConversionException extends ParameterRuntimeException {
	private static final long serialVersionUID = 1L;

	public ValueConversionException(String message) {
		super(message);
	}
}
