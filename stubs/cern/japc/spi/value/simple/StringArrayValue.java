/* Stand-in for the parameter framework's value model (not the real library): a STRING_ARRAY or STRING_ARRAY_2D value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class StringArrayValue extends AbstractSimpleValue {
	public StringArrayValue(String[] value) {
		super(ValueType.STRING_ARRAY, value, null);
	}

	/** A STRING_ARRAY_2D value: value row by row, dims {rows, columns}. */
	public StringArrayValue(String[] value, int[] dims) {
		super(ValueType.STRING_ARRAY_2D, value, dims);
	}
}
