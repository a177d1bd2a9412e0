/* Stand-in for the parameter framework's value model (not the real library): a DOUBLE_ARRAY or DOUBLE_ARRAY_2D value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class DoubleArrayValue extends AbstractSimpleValue {
	public DoubleArrayValue(double[] value) {
		super(ValueType.DOUBLE_ARRAY, value, null);
	}

	/** A DOUBLE_ARRAY_2D value: value row by row, dims {rows, columns}. */
	public DoubleArrayValue(double[] value, int[] dims) {
		super(ValueType.DOUBLE_ARRAY_2D, value, dims);
	}
}
