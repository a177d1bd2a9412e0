/* Stand-in for the parameter framework's value model (not the real library): an acquired value, or the error in its place. */
package cern.japc.spi;

import cern.japc.AcquiredParameterValue;
import cern.japc.FailSafeParameterValue;
import cern.japc.ParameterException;
import cern.japc.ParameterValue;

public class FailSafeParameterValueImpl extends AcquiredParameterValueImpl implements FailSafeParameterValue {
	private final ParameterException exception;

	public FailSafeParameterValueImpl(AcquiredParameterValue value) {
		super(value);
		exception = null;
	}

	public FailSafeParameterValueImpl(String parameterName, ParameterException exception) {
		super(parameterName, null);
		this.exception = exception;
	}

	/** A value without a header. */
	public FailSafeParameterValueImpl(String parameterName, ParameterValue value) {
		super(parameterName, value);
		exception = null;
	}

	@Override
	public ParameterException getException() {
		return exception;
	}

	@Override
	public String toString() {
		return exception != null ? getParameterName() + " failed: " + exception.getMessage() : super.toString();
	}
}
