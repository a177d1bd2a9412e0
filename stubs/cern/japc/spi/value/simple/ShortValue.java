/* Stand-in for the parameter framework's value model (not the real library): a SHORT value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class ShortValue extends AbstractSimpleValue {
	public ShortValue(short value) {
		super(ValueType.SHORT, new short[] { value }, null);
	}
}
