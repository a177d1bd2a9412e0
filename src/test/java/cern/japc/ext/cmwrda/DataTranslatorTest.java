/*
 * Checks how DataTranslator turns Data into parameter values and back. Header tags such as stamps,
 * flags and cycle data go into the ValueHeader, not the value. Suffix and dim_ tags fold into
 * their base entry. A descriptor, where given, decides the type over the wire type. The read
 * helper wraps createParameterValue with an RDAParameter that carries the given value descriptor
 * and mutability, so every read goes through the same path as a real parameter.
 */
package cern.japc.ext.cmwrda;

import static org.junit.Assert.*;

import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.SLEquipData;
import cern.cmw.TimeOut;
import cern.japc.*;
import cern.japc.factory.ParameterValueFactory;
import cern.japc.spi.ParameterDescriptorImpl;
import cern.japc.spi.adaptation.ParameterValueReceivedAdapter;
import cern.japc.spi.adaptation.ParameterValueSentAdapter;
import cern.japc.spi.value.SimpleDescriptorSupport;
import cern.japc.spi.value.simple.*;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

public class DataTranslatorTest {

	private static final Selector SEL = ParameterValueFactory.newSelector("CPS.USER.ALL");

	/**
	 * The mutable flag on the parameter descriptor decides whether the returned map accepts put,
	 * as loneTagShapeAndImmutability shows.
	 */
	private static AcquiredParameterValue read(Data d, ValueDescriptor vd, boolean mutable) {
		RDAParameter p = new RDAParameter("DEV/Prop");
		ParameterDescriptorImpl pd = new ParameterDescriptorImpl();
		pd.setValueMutable(mutable);
		p.setParameterDescriptor(pd);
		p.setValueDescriptor(vd);
		return DataTranslator.createParameterValue(d, SEL, p);
	}

	private static ParameterValue read(Data d, ValueDescriptor vd) {
		return read(d, vd, true).getValue();
	}

	private static SimpleDescriptorSupport desc(ValueType t) {
		return new SimpleDescriptorSupport(t);
	}

	private static MapParameterValue map(String[] names, SimpleParameterValue... values) {
		return ParameterValueFactory.newParameterValue(names, values);
	}

	/**
	 * Returns the wire type code of a tag; the tests expect 7 for a double and 4 for an int.
	 */
	private static int code(Data d, String tag) {
		return d.get(tag).getValueType();
	}

	@Test
	public void mapAndScalarValuesRoundTripWithHeader() throws Exception {
		double[] m = { 1, 2, 3, 4, 5, 6 };
		// A 2D array is written as its flat data plus a dim_ tag holding the shape, here {2, 3}.
		Data d = DataTranslator.createData(map(new String[] { "d", "a", "m", "s" }, new DoubleValue(1.5),
				new IntArrayValue(new int[] { 7, 8 }), new DoubleArrayValue(m, new int[] { 2, 3 }), new StringValue("hi")), null);
		assertArrayEquals(new int[] { 2, 3 }, d.get("dim_m").extractIntArray());
		d.insert("acqStamp", 123L);
		d.insert("cycleStamp", 456L);
		// updateFlags 3 sets bit 1 (first update) and bit 2 (immediate update), so both header
		// flags come out true.
		d.insert("updateFlags", 3);
		AcquiredParameterValue apv = read(d, null, true);
		MapParameterValue v = (MapParameterValue) apv.getValue();
		assertEquals(4, v.getNames().length);
		assertEquals(1.5, v.get("d").getDouble(), 0);
		assertArrayEquals(new int[] { 7, 8 }, v.get("a").getInts());
		assertEquals(ValueType.DOUBLE_ARRAY_2D, v.get("m").getValueType());
		assertEquals(2, v.get("m").getRowCount());
		assertEquals(3, v.get("m").getColumnCount());
		assertArrayEquals(m, v.get("m").getDoubles(), 0);
		assertEquals("hi", v.get("s").getString());
		ValueHeader h = apv.getHeader();
		assertEquals(123L, h.getAcqStamp());
		assertEquals(456L, h.getCycleStamp());
		assertSame(SEL, h.getSelector());
		assertTrue(h.isFirstUpdate() && h.isImmediateUpdate());

		// A simple value with no descriptor goes under the tag "value".
		Data s = DataTranslator.createData(new DoubleValue(2.5), null);
		assertEquals(7, code(s, "value"));
		assertEquals(2.5, ((SimpleParameterValue) read(s, null)).getDouble(), 0);
		// A null value gives an empty Data.
		assertEquals(0, DataTranslator.createData(null, null).size());
	}

	@Test
	public void enumsAndEnumSetsAreWrittenByBitSizeAndReadByDescriptor() throws Exception {
		for (EnumTypeBitSize size : EnumTypeBitSize.values()) {
			EnumType t = new EnumType("E" + size, size, new long[] { 1, 2, 4 }, new String[] { "A", "B", "C" });
			// The wire code follows the bit size: 2 for the first size, 3 for the next, and so on
			// by ordinal. Single enums and enum sets use the same code.
			int expected = 2 + size.ordinal();
			Data d = DataTranslator.createData(new EnumValue(t.valueOf("B")), null);
			assertEquals(expected, code(d, "value"));
			EnumItemSet set = new EnumItemSet(t, t.valueOf("A"), t.valueOf("C"));
			d = DataTranslator.createData(map(new String[] { "e", "s" }, new EnumValue(t.valueOf("C")), new EnumValue(set)), null);
			assertEquals(expected, code(d, "e"));
			assertEquals(expected, code(d, "s"));
			// A null tag writes under "value", which is what code(d, "value") checks.
			DataTranslator.writeDataEntry(d, new EnumValue(set), null, ValueType.ENUM_SET);
			assertEquals(expected, code(d, "value"));

			SimpleDescriptorSupport ed = desc(ValueType.ENUM);
			ed.setEnumType(t);
			SimpleDescriptorSupport sd = desc(ValueType.ENUM_SET);
			sd.setEnumType(t);
			// Reading needs descriptors that carry the EnumType, since the wire holds only
			// numbers.
			MapParameterValue v = (MapParameterValue) read(d, mapDesc(Map.of("e", ed, "s", sd)));
			assertSame(t.valueOf("C"), v.get("e").getEnumItem());
			assertEquals(set, v.get("s").getEnumItemSet());
		}
	}

	private static MapDescriptor mapDesc(Map<String, SimpleDescriptor> fields) {
		return new MapDescriptor() {
			public Type getType() {
				return Type.MAP;
			}

			public SimpleDescriptor get(String name) {
				return fields.get(name);
			}
		};
	}

	@Test
	public void bitPatternEncodesStringsIntoOneLong() throws Exception {
		// Two 4-bit fields: bits 0 to 3 map A to 1 and B to 2, and bits 4 to 7 map X to 3.
		BitPattern bp = new BitPattern().addField(0, 4, Map.of("A", 1L, "B", 2L)).addField(4, 4, Map.of("X", 3L));
		SimpleDescriptorSupport bd = desc(ValueType.LONG);
		bd.setBitPattern(bp);
		Data d = new Data();
		DataTranslator.writeData(d, new StringValue("B"), "one", bd);
		// A and X become 1 | (3 << 4) = 0x31; "ignored" matches no field and adds nothing.
		DataTranslator.writeData(d, new StringArrayValue(new String[] { "A", "X", "ignored" }), "two", bd);
		// An int has no pattern lookup and is stored as the long 9.
		DataTranslator.writeData(d, new IntValue(9), "int", bd);
		assertEquals(2L, d.get("one").extractLong());
		assertEquals(0x31L, d.get("two").extractLong());
		assertEquals(9L, d.get("int").extractLong());
	}

	@Test
	public void suffixAndDimensionTagsFoldIntoTheirValue() throws Exception {
		// x_max, x_min and x_status fold into x as its limits and status. m with dim_m becomes a
		// 2x2 INT_ARRAY_2D. dim_s and y_max have no base entry, so they stay plain entries.
		Data d = new Data();
		d.insert("x_max", 10.0);
		d.insert("x_min", (short) -1);
		d.insert("x_status", 5);
		d.insert("x", 1.0);
		d.insert("m", new int[] { 1, 2, 3, 4 });
		d.insert("dim_m", new int[] { 2, 2 });
		d.insert("dim_s", "text");
		d.insert("y_max", 3.0);
		MapParameterValue v = (MapParameterValue) read(d, null);
		assertEquals(Set.of("dim_s", "m", "x", "y_max"), Set.of(v.getNames()));
		assertEquals(10.0, v.get("x").getMaxValue(), 0);
		assertEquals(-1.0, v.get("x").getMinValue(), 0);
		assertEquals(5L, v.get("x").getValueStatus().getStatus());
		assertEquals(ValueType.INT_ARRAY_2D, v.get("m").getValueType());
		assertEquals(2, v.get("m").getRowCount());
		assertEquals("text", v.get("dim_s").getString());
		assertEquals(3.0, v.get("y_max").getDouble(), 0);

		String[] tags = { "a_max", "b", "dim_a", "a", "c_status", "dim_b" };
		// The expected order shows the comparator ranks only by kind: dim_ tags first, then bare
		// names, then suffixed names. The stable object sort keeps input order within each kind,
		// which is why b stays before a.
		Arrays.sort(tags, new DataTranslator.PrefixSuffixComparator());
		assertEquals(Arrays.asList("dim_a", "dim_b", "b", "a", "a_max", "c_status"), Arrays.asList(tags));
	}

	@Test
	public void acquisitionStampPrecedenceAndConversions() throws Exception {
		// Current time in nanoseconds, the unit readAcqStamp returns.
		long now = System.currentTimeMillis() * 1000000L;
		// Precedence order: acqStamp, then timeStamp, then timestamp as double seconds (×1e9),
		// then timeNano, then TimeStamp as an int pair. The pair {5, 250} gives 5 s plus 250 µs =
		// 5_000_250_000 ns.
		long[] expected = { 1L, 2L, 1_700_000_000L * 1_000_000_000L, 4L, 5_000_250_000L };
		for (int from = 0; from < 5; from++) {
			assertEquals(expected[from], DataTranslator.readAcqStamp(stamps(from), "p"));
		}
		// stamps(5) inserts no stamp tag, so the current time is used.
		assertTrue(DataTranslator.readAcqStamp(stamps(5), "p") >= now);
		Data ms = new Data();
		// A double of this size is taken as milliseconds: 1_700_000_000_123 ms × 1e6 gives the
		// nanoseconds checked below.
		ms.insert("timestamp", 1_700_000_000_123.0);
		assertEquals(1_700_000_000_123_000_000L, DataTranslator.readAcqStamp(ms, "p"));
		Data bad = stamps(1);
		// acqStamp stored as an int yields the current time, not the timeStamp 2 that is also
		// present.
		bad.insert("acqStamp", 7);
		assertTrue(DataTranslator.readAcqStamp(bad, "p") >= now);

		Data all = stamps(1);
		for (String tag : new String[] { "acqStamp", "cycleStamp", "cycleId" }) {
			all.insert(tag, 1L);
		}
		all.insert("scNumber", 1);
		all.insert("updateFlags", 1);
		all.insert("cycleName", "X");
		all.insert("value", 3);
		// Every tag here except "value" is a header tag, so the lone remaining entry reads as the
		// simple int 3.
		assertEquals(3, ((SimpleParameterValue) read(all, null)).getInt());
	}

	private static Data stamps(int from) {
		Data d = new Data();
		if (from <= 4) d.insert("TimeStamp", new int[] { 5, 250 });
		if (from <= 3) d.insert("timeNano", 4L);
		if (from <= 2) d.insert("timestamp", 1_700_000_000.0);
		if (from <= 1) d.insert("timeStamp", 2L);
		if (from <= 0) d.insert("acqStamp", 1L);
		return d;
	}

	@Test
	public void cycleIdPrecedenceAndCycleNameReplacesSelector() {
		Data d = new Data();
		// No tag gives 0. cycleStamp 9 is used as is; cycleId 42 outranks it and is scaled ×1e6 to
		// 42_000_000; scNumber 7 outranks both.
		assertEquals(0L, DataTranslator.readCycleId(d, "p"));
		d.insert("cycleStamp", 9L);
		assertEquals(9L, DataTranslator.readCycleId(d, "p"));
		d.insert("cycleId", 42L);
		assertEquals(42_000_000L, DataTranslator.readCycleId(d, "p"));
		d.insert("scNumber", 7);
		assertEquals(7L, DataTranslator.readCycleId(d, "p"));
		// cycleName replaces the selector id in the header.
		d.insert("cycleName", "SPS.USER.MD");
		d.insert("value", 1);
		ValueHeader h = read(d, null, true).getHeader();
		assertEquals(7L, h.getCycleStamp());
		assertEquals("SPS.USER.MD", h.getSelector().getId());
	}

	@Test
	public void descriptorTypeWinsOverWireType() throws Exception {
		Data d = new Data();
		d.insert("n", 3);
		SimpleDescriptorSupport dd = desc(ValueType.DOUBLE);
		// The DOUBLE descriptor converts the wire int 3 to 3.0 and is kept on the value.
		SimpleParameterValue v = (SimpleParameterValue) read(d, dd);
		assertEquals(ValueType.DOUBLE, v.getValueType());
		assertEquals(3.0, v.getDouble(), 0);
		assertSame(dd, v.getDescriptor());

		d.insert("f", new int[] { 1, 2 });
		d.insert("u", 5);
		// Each map field uses its own descriptor; u has none and keeps the wire type INT.
		MapParameterValue mv = (MapParameterValue) read(d, mapDesc(Map.of("n", dd, "f", desc(ValueType.FLOAT_ARRAY))));
		assertEquals(ValueType.DOUBLE, mv.get("n").getValueType());
		assertEquals(ValueType.FLOAT_ARRAY, mv.get("f").getValueType());
		assertEquals(ValueType.INT, mv.get("u").getValueType());

		// Writing also follows the descriptor: IntValue 3 is stored as a double, code 7, while
		// undescribed u stays an int, code 4.
		assertEquals(7, code(DataTranslator.createData(new IntValue(3), dd), "value"));
		Data w = DataTranslator.createData(map(new String[] { "n", "u" }, new IntValue(3), new IntValue(4)),
				mapDesc(Map.of("n", dd)));
		assertEquals(7, code(w, "n"));
		assertEquals(4, code(w, "u"));
	}

	@Test
	public void loneTagShapeAndImmutability() {
		Data d = new Data();
		d.insert("value", 1);
		// A lone "value" tag gives a simple value; any other lone tag gives a one-entry map.
		assertEquals(Type.SIMPLE, read(d, null).getType());
		Data o = new Data();
		o.insert("other", 1);
		MapParameterValue mv = (MapParameterValue) read(o, null);
		assertArrayEquals(new String[] { "other" }, mv.getNames());
		mv.put("x", new IntValue(1));
		// Read with the mutable flag false, so put must throw ParameterRuntimeException.
		ParameterValue frozen = read(o, null, false).getValue();
		try {
			((MapParameterValue) frozen).put("x", new IntValue(1));
			fail();
		} catch (ParameterRuntimeException expected) {
		}
	}

	/**
	 * One descriptor that adapts both ways: received records the raw incoming value, a read turns
	 * an int into "in" plus the number, and a write turns an int into a long ten times larger.
	 */
	static class Adapting implements ValueDescriptor, ParameterValueReceivedAdapter, ParameterValueSentAdapter {
		ParameterValue received;

		public Type getType() {
			return Type.SIMPLE;
		}

		public ParameterValue adaptValueReceived(ParameterValue value) {
			received = value;
			return new StringValue("in" + ((SimpleParameterValue) value).getInt());
		}

		public ParameterValue adaptValueSent(ParameterValue value) {
			return new LongValue(((SimpleParameterValue) value).getInt() * 10L);
		}
	}

	@Test
	public void valueAdaptersConvertBothWays() throws Exception {
		Adapting a = new Adapting();
		Data d = new Data();
		d.insert("value", 4);
		// The wire int 4 reaches adaptValueReceived unchanged as INT and comes out as "in4"; the
		// adapter stays the value's descriptor.
		AcquiredParameterValue apv = read(d, a, false);
		assertEquals(ValueType.INT, ((SimpleParameterValue) a.received).getValueType());
		assertEquals("in4", ((SimpleParameterValue) apv.getValue()).getString());
		assertSame(a, ((cern.japc.spi.AcquiredParameterValueImpl) apv).getDescriptor());
		// Writing goes through adaptValueSent: 4 × 10 = 40, stored as a long.
		Data w = DataTranslator.createData(new IntValue(4), a);
		assertEquals(40L, w.get("value").extractLong());
	}

	@Test
	public void unsupportedTypesAndNullEnumsAreRejected() {
		EnumType t = new EnumType("E", EnumTypeBitSize.INT, new long[] { 1 }, new String[] { "A" });
		// Enum and enum-set values built from the type alone, and plain double arrays under
		// discrete-function descriptors, which are rejected without the inca-mode property that
		// DataTranslatorIncaTest sets.
		SimpleParameterValue[] bad = { ParameterValueFactory.newParameterValue(ValueType.ENUM, t),
				ParameterValueFactory.newParameterValue(ValueType.ENUM_SET, t), new DoubleArrayValue(new double[] { 1 }),
				new DoubleArrayValue(new double[] { 1 }) };
		ValueType[] types = { ValueType.ENUM, ValueType.ENUM_SET, ValueType.DISCRETE_FUNCTION, ValueType.DISCRETE_FUNCTION_LIST };
		for (int i = 0; i < bad.length; i++) {
			try {
				DataTranslator.writeData(new Data(), bad[i], "f", desc(types[i]));
				fail(types[i].toString());
			} catch (ValueConversionException expected) {
			}
		}
	}

	@Test
	public void slEquipDataTypeStrings() throws Exception {
		// The type string is a count followed by a type letter: scalars use count 1, and arrays
		// and strings are given size 16. STRING shares "16c" with BYTE_ARRAY.
		Object[][] cases = { { ValueType.BYTE, "1c" }, { ValueType.DOUBLE, "1d" }, { ValueType.FLOAT, "1f" },
				{ ValueType.INT, "1i" }, { ValueType.LONG, "1l" }, { ValueType.SHORT, "1s" }, { ValueType.BYTE_ARRAY, "16c" },
				{ ValueType.DOUBLE_ARRAY, "16d" }, { ValueType.FLOAT_ARRAY, "16f" }, { ValueType.INT_ARRAY, "16i" },
				{ ValueType.LONG_ARRAY, "16l" }, { ValueType.SHORT_ARRAY, "16s" }, { ValueType.STRING, "16c" } };
		for (Object[] c : cases) {
			ValueType t = (ValueType) c[0];
			SlequipValueDescriptor vd = t.isArray() || t == ValueType.STRING ? new SlequipValueDescriptor(t, 16)
					: new SlequipValueDescriptor(t);
			SLEquipData d = DataTranslator.createSLEquipData(vd, SEL);
			assertEquals(c[1], d.getUserDataType());
			assertEquals("CPS.USER.ALL", d.get("SLEq_cycle").extractString());
		}
		// A null selector leaves out the SLEq_cycle entry.
		assertFalse(DataTranslator.createSLEquipData(new SlequipValueDescriptor(ValueType.INT), null).contains("SLEq_cycle"));
		// Boolean scalars, boolean arrays and map descriptors have no type string and throw
		// ParameterRuntimeException.
		ValueDescriptor[] unsupported = { new SlequipValueDescriptor(ValueType.BOOLEAN),
				new SlequipValueDescriptor(ValueType.BOOLEAN_ARRAY, 2), mapDesc(Map.of()) };
		for (ValueDescriptor vd : unsupported) {
			try {
				DataTranslator.createSLEquipData(vd, SEL);
				fail();
			} catch (ParameterRuntimeException expected) {
			}
		}
	}

	@Test
	public void parameterExceptionsKeepCodeAndCycle() {
		Data details = new Data();
		details.insert("cycleStamp", 77L);
		IOError withDetails = new IOError("cat", 12, "failed", details);
		// A cycleStamp in the IOError's details becomes the exception's cycle stamp; without
		// details it is 0.
		ParameterException e = DataTranslator.createParameterException("p", withDetails);
		assertEquals("failed", e.getMessage());
		assertSame(withDetails, e.getCause());
		assertEquals(12, e.getCode());
		assertEquals(77L, e.getCycleStamp());
		e = DataTranslator.createParameterException("p", new IOError("cat", 13, "plain"));
		assertEquals(13, e.getCode());
		assertEquals(0L, e.getCycleStamp());
		TimeOut timeOut = new TimeOut("late");
		// A non-IOError cause keeps its message but has code 0.
		e = DataTranslator.createParameterException("p", timeOut);
		assertSame(timeOut, e.getCause());
		assertEquals("late", e.getMessage());
		assertEquals(0, e.getCode());
	}
}
