/*
 * Tests SlequipDescriptorProvider.get, which builds the provider class named by a system property
 * and keeps the first instance it builds. Also tests the descriptors that provider gives:
 * parameter descriptors that are readable, writable and monitorable with an SLEquip
 * characteristic, and value descriptors that take a length only for arrays and strings.
 */
package cern.japc.ext.cmwrda;

import static org.junit.Assert.*;

import cern.japc.ParameterDescriptor;
import cern.japc.SimpleDescriptor;
import cern.japc.ValueDescriptor;
import cern.japc.ValueType;
import cern.japc.factory.FactoryConfigurationError;
import cern.japc.spi.provider.DescriptorProvider;
import org.junit.Test;

public class SlequipDescriptorProviderTest {

	public static class Provider extends SlequipDescriptorProvider {
		@Override
		public ValueDescriptor findValueDescriptor(String name) {
			// Names ending in "Array" get a 16-element double array, so DEV/Array below reads back
			// that type and length.
			return name.endsWith("Array") ? new SlequipValueDescriptor(ValueType.DOUBLE_ARRAY, 16)
					: new SlequipValueDescriptor(ValueType.INT);
		}
	}

	private static final String KEY = SlequipDescriptorProvider.VALUE_DESCRIPTOR_CATALOG_ID;

	@Test
	public void providerIsLoadedFromThePropertyOnceAndDescribesParameters() {
		System.clearProperty(KEY);
		// Each case must fail with FactoryConfigurationError: the property unset, a missing class,
		// a class that is no provider, and the base provider class. The null entry leaves the
		// property cleared.
		for (String name : new String[] { null, "no.such.Provider", String.class.getName(),
				SlequipDescriptorProvider.class.getName() }) {
			if (name != null) {
				System.setProperty(KEY, name);
			}
			try {
				SlequipDescriptorProvider.get();
				fail(name);
			} catch (FactoryConfigurationError expected) {
			}
		}
		System.setProperty(KEY, Provider.class.getName());
		DescriptorProvider p = SlequipDescriptorProvider.get();
		assertTrue(p instanceof Provider);
		// Once a get has succeeded the property is no longer read, so a broken name still returns
		// the same instance.
		System.setProperty(KEY, "no.such.Provider");
		assertSame(p, SlequipDescriptorProvider.get());

		ParameterDescriptor pd = p.findParameterDescriptor("DEV/Prop");
		assertTrue(pd.isReadable() && pd.isMonitorable() && pd.isWritable());
		assertEquals("true", pd.getExtraCharacteristic("SLEquip"));
		((SlequipParameterDescriptor) pd).setExtraCharacteristic("other", "v");
		assertEquals("v", pd.getExtraCharacteristic("other"));
		assertArrayEquals(new String[] { "other", "SLEquip" }, pd.getExtraCharacteristicNames());
		SimpleDescriptor array = (SimpleDescriptor) p.findValueDescriptor("DEV/Array");
		assertEquals(ValueType.DOUBLE_ARRAY, array.getValueType());
		assertEquals(16, array.getLength());
	}

	@Test
	public void valueDescriptorsForScalarsArraysAndStrings() {
		SlequipValueDescriptor scalar = new SlequipValueDescriptor(ValueType.INT);
		assertEquals(ValueType.INT, scalar.getValueType());
		assertEquals(1, scalar.getLength());
		SlequipValueDescriptor string = new SlequipValueDescriptor(ValueType.STRING, 8);
		assertEquals(ValueType.STRING, string.getValueType());
		assertEquals(8, string.getLength());
		// An array type without a length and a scalar type with one are both refused.
		try {
			new SlequipValueDescriptor(ValueType.INT_ARRAY);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			new SlequipValueDescriptor(ValueType.INT, 4);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
