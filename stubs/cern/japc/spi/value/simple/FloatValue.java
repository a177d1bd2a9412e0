/* Stand-in for the parameter framework's value model (not the real library): a FLOAT value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class FloatValue extends AbstractSimpleValue {
	public FloatValue(float value) {
		super(ValueType.FLOAT, new float[] { value }, null);
	}
}
