/* Stand-in for the parameter framework's value model (not the real library): a SHORT_ARRAY or SHORT_ARRAY_2D value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class ShortArrayValue extends AbstractSimpleValue {
	public ShortArrayValue(short[] value) {
		super(ValueType.SHORT_ARRAY, value, null);
	}

	/** A SHORT_ARRAY_2D value: value row by row, dims {rows, columns}. */
	public ShortArrayValue(short[] value, int[] dims) {
		super(ValueType.SHORT_ARRAY_2D, value, dims);
	}
}
