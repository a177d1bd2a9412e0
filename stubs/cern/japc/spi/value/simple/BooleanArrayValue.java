/* Stand-in for the parameter framework's value model (not the real library): a BOOLEAN_ARRAY or BOOLEAN_ARRAY_2D value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class BooleanArrayValue extends AbstractSimpleValue {
	public BooleanArrayValue(boolean[] value) {
		super(ValueType.BOOLEAN_ARRAY, value, null);
	}

	/** A BOOLEAN_ARRAY_2D value: value row by row, dims {rows, columns}. */
	public BooleanArrayValue(boolean[] value, int[] dims) {
		super(ValueType.BOOLEAN_ARRAY_2D, value, dims);
	}
}
