/* Stand-in for the parameter framework's value model (not the real library): a BOOLEAN value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class BooleanValue extends AbstractSimpleValue {
	public BooleanValue(boolean value) {
		super(ValueType.BOOLEAN, new boolean[] { value }, null);
	}
}
