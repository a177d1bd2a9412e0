/* Stand-in for the parameter framework's value model (not the real library): a BYTE_ARRAY or BYTE_ARRAY_2D value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class ByteArrayValue extends AbstractSimpleValue {
	public ByteArrayValue(byte[] value) {
		super(ValueType.BYTE_ARRAY, value, null);
	}

	/** A BYTE_ARRAY_2D value: value row by row, dims {rows, columns}. */
	public ByteArrayValue(byte[] value, int[] dims) {
		super(ValueType.BYTE_ARRAY_2D, value, dims);
	}
}
