/* Stand-in for the parameter framework's value model (not the real library): a STRING value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class StringValue extends AbstractSimpleValue {
	public StringValue(String value) {
		super(ValueType.STRING, new String[] { value }, null);
	}
}
