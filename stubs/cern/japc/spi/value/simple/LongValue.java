/* Stand-in for the parameter framework's value model (not the real library): a LONG value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class LongValue extends AbstractSimpleValue {
	public LongValue(long value) {
		super(ValueType.LONG, new long[] { value }, null);
	}
}
