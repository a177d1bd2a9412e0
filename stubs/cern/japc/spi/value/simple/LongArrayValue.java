/* Stand-in for the parameter framework's value model (not the real library): a LONG_ARRAY or LONG_ARRAY_2D value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class LongArrayValue extends AbstractSimpleValue {
	public LongArrayValue(long[] value) {
		super(ValueType.LONG_ARRAY, value, null);
	}

	/** A LONG_ARRAY_2D value: value row by row, dims {rows, columns}. */
	public LongArrayValue(long[] value, int[] dims) {
		super(ValueType.LONG_ARRAY_2D, value, dims);
	}
}
