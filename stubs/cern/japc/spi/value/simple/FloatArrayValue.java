/* Stand-in for the parameter framework's value model (not the real library): a FLOAT_ARRAY or FLOAT_ARRAY_2D value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class FloatArrayValue extends AbstractSimpleValue {
	public FloatArrayValue(float[] value) {
		super(ValueType.FLOAT_ARRAY, value, null);
	}

	/** A FLOAT_ARRAY_2D value: value row by row, dims {rows, columns}. */
	public FloatArrayValue(float[] value, int[] dims) {
		super(ValueType.FLOAT_ARRAY_2D, value, dims);
	}
}
