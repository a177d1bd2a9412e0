/*
 * With the japc.inca.mode property set, DISCRETE_FUNCTION and DISCRETE_FUNCTION_LIST values are
 * written under the given tag as double arrays and read back as DOUBLE_ARRAY values that keep
 * their descriptor. A DOUBLE descriptor still reads an int as DOUBLE.
 */
package cern.japc.ext.cmwrda;

import static org.junit.Assert.*;

import cern.cmw.Data;
import cern.japc.SimpleParameterValue;
import cern.japc.ValueType;
import cern.japc.spi.value.SimpleDescriptorSupport;
import cern.japc.spi.value.simple.DoubleArrayValue;
import org.junit.Test;

public class DataTranslatorIncaTest {

	static {
		// Set in the static block so the property is in place before the test method runs.
		System.setProperty("japc.inca.mode", "true");
	}

	@Test
	public void discreteFunctionsUseTheValueAndWireTypes() throws Exception {
		for (ValueType t : new ValueType[] { ValueType.DISCRETE_FUNCTION, ValueType.DISCRETE_FUNCTION_LIST }) {
			SimpleDescriptorSupport df = new SimpleDescriptorSupport(t);
			Data d = new Data();
			DataTranslator.writeData(d, new DoubleArrayValue(new double[] { 1, 2 }), "value", df);
			assertArrayEquals(new double[] { 1, 2 }, d.get("value").extractDoubleArray(), 0);
			// The read keeps the descriptor object itself, even though the value type is
			// DOUBLE_ARRAY and not the descriptor's function type.
			SimpleParameterValue v = (SimpleParameterValue) DataTranslator.readData(d, df);
			assertEquals(ValueType.DOUBLE_ARRAY, v.getValueType());
			assertSame(df, v.getDescriptor());
		}
		Data d = new Data();
		d.insert("value", 3);
		SimpleDescriptorSupport dd = new SimpleDescriptorSupport(ValueType.DOUBLE);
		assertEquals(ValueType.DOUBLE, ((SimpleParameterValue) DataTranslator.readData(d, dd)).getValueType());
	}
}
