/* Stand-in for the parameter framework's value model (not the real library): an acquired value, or the error in its place. */
package cern.japc.spi;

import cern.japc.AcquiredParameterValue;
import cern.japc.FailSafeParameterValue;
import cern.japc.ParameterException;
import cern.japc.ParameterValue;
import cern.japc.ValueHeader;

public class FailSafeParameterValueImpl implements FailSafeParameterValue {
	private final String parameterName;
	private final ParameterValue value;
	private final ValueHeader header;
	private final ParameterException exception;

	public FailSafeParameterValueImpl(AcquiredParameterValue value) {
		this(value.getParameterName(), value.getValue(), value.getHeader(), null);
	}

	public FailSafeParameterValueImpl(String parameterName, ParameterException exception) {
		this(parameterName, null, null, exception);
	}

	/** A value without a header. */
	public FailSafeParameterValueImpl(String parameterName, ParameterValue value) {
		this(parameterName, value, null, null);
	}

	private FailSafeParameterValueImpl(String parameterName, ParameterValue value, ValueHeader header, ParameterException exception) {
		this.parameterName = parameterName;
		this.value = value;
		this.header = header;
		this.exception = exception;
	}

	@Override
	public String getParameterName() {
		return parameterName;
	}

	@Override
	public ParameterValue getValue() {
		return value;
	}

	@Override
	public ValueHeader getHeader() {
		return header;
	}

	@Override
	public ParameterException getException() {
		return exception;
	}

	@Override
	public String toString() {
		return parameterName + (exception != null ? " failed: " + exception.getMessage()
				: " = " + (value == null ? null : value.getString()) + " (" + header + ")");
	}
}
