/* Stand-in for the parameter framework's value model (not the real library): a INT value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class IntValue extends AbstractSimpleValue {
	public IntValue(int value) {
		super(ValueType.INT, new int[] { value }, null);
	}
}
