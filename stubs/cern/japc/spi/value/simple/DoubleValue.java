/* Stand-in for the parameter framework's value model (not the real library): a DOUBLE value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class DoubleValue extends AbstractSimpleValue {
	public DoubleValue(double value) {
		super(ValueType.DOUBLE, new double[] { value }, null);
	}
}
