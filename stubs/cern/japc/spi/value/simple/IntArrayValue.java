/* Stand-in for the parameter framework's value model (not the real library): a INT_ARRAY or INT_ARRAY_2D value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class IntArrayValue extends AbstractSimpleValue {
	public IntArrayValue(int[] value) {
		super(ValueType.INT_ARRAY, value, null);
	}

	/** A INT_ARRAY_2D value: value row by row, dims {rows, columns}. */
	public IntArrayValue(int[] value, int[] dims) {
		super(ValueType.INT_ARRAY_2D, value, dims);
	}
}
