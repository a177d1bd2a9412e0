/* Stand-in for the parameter framework's value model (not the real library): a plain acquired value. */
package cern.japc.spi;

import cern.japc.AcquiredParameterValue;
import cern.japc.ParameterValue;
import cern.japc.ValueDescriptor;
import cern.japc.ValueHeader;

public class AcquiredParameterValueImpl implements AcquiredParameterValue {
	private final String parameterName;
	private final ParameterValue value;
	private ValueHeader header;
	private ValueDescriptor descriptor;

	public AcquiredParameterValueImpl(String parameterName, ParameterValue value) {
		this.parameterName = parameterName;
		this.value = value;
	}

	/** Shares the other's value; header and descriptor are copied as references. */
	public AcquiredParameterValueImpl(AcquiredParameterValue other) {
		this(other.getParameterName(), other.getValue());
		header = other.getHeader();
		if (other instanceof AcquiredParameterValueImpl impl) {
			descriptor = impl.descriptor;
		}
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

	public void setHeader(ValueHeader header) {
		this.header = header;
	}

	public ValueDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(ValueDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public String toString() {
		return parameterName + " = " + (value == null ? null : value.getString()) + " (" + header + ")";
	}
}
