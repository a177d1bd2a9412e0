/* Stand-in for the parameter framework's value model (not the real library): a BYTE value. */
package cern.japc.spi.value.simple;

import cern.japc.ValueType;

public class ByteValue extends AbstractSimpleValue {
	public ByteValue(byte value) {
		super(ValueType.BYTE, new byte[] { value }, null);
	}
}
