/* Stand-in for the parameter framework's value model (not the real library): one simple value and its conversions. */
package cern.japc.spi.value.simple;

import cern.japc.EnumItem;
import cern.japc.EnumItemSet;
import cern.japc.EnumType;
import cern.japc.ParameterRuntimeException;
import cern.japc.SimpleDescriptor;
import cern.japc.SimpleParameterValue;
import cern.japc.SimpleValueStatus;
import cern.japc.Type;
import cern.japc.ValueConversionException;
import cern.japc.ValueType;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * A value of one ValueType. Scalars and arrays are kept as an array of the element type (length 1
 * for a scalar, row by row for 2-D), ENUM and ENUM_SET values as their EnumItem or EnumItemSet.
 * Every setter converts what it is given into the value's own type; every getter converts out of
 * it (ValueConversionException when it cannot).
 */
public abstract class AbstractSimpleValue implements SimpleParameterValue {
	private final ValueType valueType;
	private final EnumType enumType;
	/** Null while unset. */
	private Object data;
	private int rows;
	private int columns;
	private double minValue = Double.NaN;
	private double maxValue = Double.NaN;
	private SimpleValueStatus valueStatus;
	private SimpleDescriptor descriptor;
	private boolean immutable;

	/** An unset value; enumType is needed for ENUM and ENUM_SET. */
	protected AbstractSimpleValue(ValueType valueType, EnumType enumType) {
		if (!valueType.isScalar() && !valueType.isArray()) {
			throw new ValueConversionException("no simple value of type " + valueType);
		}
		if ((valueType == ValueType.ENUM || valueType == ValueType.ENUM_SET) && enumType == null) {
			throw new ValueConversionException("a " + valueType + " value needs an enum type");
		}
		this.valueType = valueType;
		this.enumType = enumType;
	}

	/** A value holding the elements of array (a primitive or String array); dims {rows, columns} for 2-D. */
	protected AbstractSimpleValue(ValueType valueType, Object array, int[] dims) {
		this(valueType, null);
		store(array, valueType.isArray2d() ? required(dims) : dims);
	}

	// ------------ setters: convert into the own type ------------

	public void setBoolean(boolean value) {
		store(new boolean[] { value }, null);
	}

	public void setByte(byte value) {
		store(new byte[] { value }, null);
	}

	public void setShort(short value) {
		store(new short[] { value }, null);
	}

	public void setInt(int value) {
		store(new int[] { value }, null);
	}

	public void setLong(long value) {
		store(new long[] { value }, null);
	}

	public void setFloat(float value) {
		store(new float[] { value }, null);
	}

	public void setDouble(double value) {
		store(new double[] { value }, null);
	}

	public void setString(String value) {
		store(new String[] { value }, null);
	}

	public void setBooleans(boolean[] value) {
		store(value, null);
	}

	public void setBytes(byte[] value) {
		store(value, null);
	}

	public void setShorts(short[] value) {
		store(value, null);
	}

	public void setInts(int[] value) {
		store(value, null);
	}

	public void setLongs(long[] value) {
		store(value, null);
	}

	public void setFloats(float[] value) {
		store(value, null);
	}

	public void setDoubles(double[] value) {
		store(value, null);
	}

	public void setStrings(String[] value) {
		store(value, null);
	}

	/** value row by row; dims is {rows, columns} (kept only by a 2-D value). */
	public void setBooleans2D(boolean[] value, int[] dims) {
		store(value, required(dims));
	}

	public void setBytes2D(byte[] value, int[] dims) {
		store(value, required(dims));
	}

	public void setShorts2D(short[] value, int[] dims) {
		store(value, required(dims));
	}

	public void setInts2D(int[] value, int[] dims) {
		store(value, required(dims));
	}

	public void setLongs2D(long[] value, int[] dims) {
		store(value, required(dims));
	}

	public void setFloats2D(float[] value, int[] dims) {
		store(value, required(dims));
	}

	public void setDoubles2D(double[] value, int[] dims) {
		store(value, required(dims));
	}

	public void setStrings2D(String[] value, int[] dims) {
		store(value, required(dims));
	}

	public void setMinValue(double minValue) {
		checkMutable();
		this.minValue = minValue;
	}

	public void setMaxValue(double maxValue) {
		checkMutable();
		this.maxValue = maxValue;
	}

	public void setValueStatus(SimpleValueStatus valueStatus) {
		checkMutable();
		this.valueStatus = valueStatus;
	}

	/** Keeps the descriptor (getDescriptor()). */
	public void initializeWithDescriptor(SimpleDescriptor descriptor) {
		checkMutable();
		this.descriptor = descriptor;
	}

	@Override
	public void makeImmutable() {
		immutable = true;
	}

	// ------------ getters: convert out of the own type ------------

	@Override
	public Type getType() {
		return Type.SIMPLE;
	}

	@Override
	public ValueType getValueType() {
		return valueType;
	}

	/** Null unless ENUM or ENUM_SET. */
	public EnumType getEnumType() {
		return enumType;
	}

	@Override
	public boolean getBoolean() {
		return (Boolean) element(boolean.class);
	}

	@Override
	public byte getByte() {
		return (Byte) element(byte.class);
	}

	@Override
	public short getShort() {
		return (Short) element(short.class);
	}

	@Override
	public int getInt() {
		return (Integer) element(int.class);
	}

	@Override
	public long getLong() {
		return (Long) element(long.class);
	}

	@Override
	public float getFloat() {
		return (Float) element(float.class);
	}

	@Override
	public double getDouble() {
		return (Double) element(double.class);
	}

	/** The text of a STRING value, else a readable form. */
	@Override
	public String getString() {
		if (valueType == ValueType.STRING && data != null) {
			return ((String[]) data)[0];
		}
		return text();
	}

	@Override
	public String getString(int index) {
		String[] strings = getStrings();
		if (index < 0 || index >= strings.length) {
			throw new ValueConversionException("no element " + index + " in a " + valueType + " value of " + strings.length);
		}
		return strings[index];
	}

	@Override
	public boolean[] getBooleans() {
		return (boolean[]) elements(boolean.class);
	}

	@Override
	public byte[] getBytes() {
		return (byte[]) elements(byte.class);
	}

	@Override
	public short[] getShorts() {
		return (short[]) elements(short.class);
	}

	@Override
	public int[] getInts() {
		return (int[]) elements(int.class);
	}

	@Override
	public long[] getLongs() {
		return (long[]) elements(long.class);
	}

	@Override
	public float[] getFloats() {
		return (float[]) elements(float.class);
	}

	@Override
	public double[] getDoubles() {
		return (double[]) elements(double.class);
	}

	@Override
	public String[] getStrings() {
		return (String[]) elements(String.class);
	}

	@Override
	public int getLength() {
		return data == null ? 0 : data.getClass().isArray() ? Array.getLength(data) : 1;
	}

	@Override
	public int getRowCount() {
		return rows;
	}

	@Override
	public int getColumnCount() {
		return columns;
	}

	@Override
	public EnumItem getEnumItem() {
		if (valueType != ValueType.ENUM) {
			throw new ValueConversionException("a " + valueType + " value has no enum item");
		}
		return (EnumItem) data;
	}

	@Override
	public EnumItemSet getEnumItemSet() {
		if (valueType != ValueType.ENUM_SET) {
			throw new ValueConversionException("a " + valueType + " value has no enum item set");
		}
		return (EnumItemSet) data;
	}

	@Override
	public double getMinValue() {
		return minValue;
	}

	@Override
	public double getMaxValue() {
		return maxValue;
	}

	@Override
	public SimpleValueStatus getValueStatus() {
		return valueStatus;
	}

	@Override
	public SimpleDescriptor getDescriptor() {
		return descriptor;
	}

	/** Same type, shape and elements. */
	@Override
	public boolean equals(Object o) {
		return o instanceof AbstractSimpleValue v && v.valueType == valueType && v.rows == rows && v.columns == columns
				&& Objects.deepEquals(v.data, data);
	}

	@Override
	public int hashCode() {
		return Objects.hash(valueType, rows, columns) * 31 + Arrays.deepHashCode(new Object[] { data });
	}

	@Override
	public String toString() {
		return getString();
	}

	// ------------ storage and conversion ------------

	private void checkMutable() {
		if (immutable) {
			throw new ParameterRuntimeException("the " + valueType + " value is immutable");
		}
	}

	private static int[] required(int[] dims) {
		if (dims == null) {
			throw new ValueConversionException("a 2-D value needs its dimensions");
		}
		return dims;
	}

	/** Stores the elements of array converted to the own type; dims (or null) is {rows, columns}. */
	private void store(Object array, int[] dims) {
		checkMutable();
		if (array == null) {
			throw new ValueConversionException("cannot set null into a " + valueType + " value");
		}
		int length = Array.getLength(array);
		if (dims != null && (dims.length != 2 || dims[0] < 0 || dims[1] < 0 || dims[0] * dims[1] != length)) {
			throw new ValueConversionException("dimensions " + Arrays.toString(dims) + " do not fit " + length + " elements");
		}
		if (valueType.isScalar() && length != 1) {
			throw new ValueConversionException("cannot set " + length + " elements into a " + valueType + " value");
		}
		if (valueType == ValueType.ENUM) {
			data = toEnumItem(Array.get(array, 0));
		} else if (valueType == ValueType.ENUM_SET) {
			data = toEnumItemSet(Array.get(array, 0));
		} else {
			data = convertArray(array, elementClass(valueType));
		}
		boolean shaped = dims != null && valueType.isArray2d();
		rows = shaped ? dims[0] : 1;
		columns = shaped ? dims[1] : length;
	}

	/** An integer picks the item with that code (also read as unsigned in the enum's bit size), a string the symbol. */
	private EnumItem toEnumItem(Object element) {
		EnumItem item = null;
		if (element instanceof String symbol) {
			item = enumType.valueOf(symbol);
		} else if (isInteger(element)) {
			long code = ((Number) element).longValue();
			item = enumType.valueOf(code);
			if (item == null) {
				item = enumType.valueOf(code & enumType.getBitSize().getMask());
			}
		}
		if (item == null) {
			throw new ValueConversionException("no item " + element + " in enum " + enumType.getName());
		}
		return item;
	}

	/** An integer gives the items whose code bits are set in it. */
	private EnumItemSet toEnumItemSet(Object element) {
		if (!isInteger(element)) {
			throw new ValueConversionException("cannot set " + element + " into an ENUM_SET value of " + enumType.getName());
		}
		return new EnumItemSet(enumType, ((Number) element).longValue() & enumType.getBitSize().getMask());
	}

	private static boolean isInteger(Object element) {
		return element instanceof Byte || element instanceof Short || element instanceof Integer || element instanceof Long;
	}

	/** A new array of the elements converted to the element type to; an enum gives its code (or text). */
	private Object elements(Class<?> to) {
		if (data == null) {
			throw new ValueConversionException("the " + valueType + " value is not set");
		}
		Object source = data;
		if (data instanceof EnumItem item) {
			source = to == String.class ? new String[] { item.getSymbol() } : new long[] { item.getCode() };
		} else if (data instanceof EnumItemSet set) {
			source = to == String.class ? new String[] { set.toString() } : new long[] { set.getCode() };
		}
		return convertArray(source, to);
	}

	private Object element(Class<?> to) {
		Object array = elements(to);
		if (Array.getLength(array) != 1) {
			throw new ValueConversionException("a " + valueType + " value of " + Array.getLength(array) + " elements is not one " + to.getSimpleName());
		}
		return Array.get(array, 0);
	}

	private String text() {
		if (data == null) {
			return "<unset " + valueType + ">";
		}
		if (!valueType.isArray()) {
			return getStrings()[0];
		}
		String[] strings = getStrings();
		if (!valueType.isArray2d()) {
			return Arrays.toString(strings);
		}
		StringJoiner text = new StringJoiner(", ", "[", "]");
		for (int row = 0; row < rows; row++) {
			text.add(Arrays.toString(Arrays.copyOfRange(strings, row * columns, (row + 1) * columns)));
		}
		return text.toString();
	}

	private static Class<?> elementClass(ValueType type) {
		return switch (type) {
			case BOOLEAN, BOOLEAN_ARRAY, BOOLEAN_ARRAY_2D -> boolean.class;
			case BYTE, BYTE_ARRAY, BYTE_ARRAY_2D -> byte.class;
			case SHORT, SHORT_ARRAY, SHORT_ARRAY_2D -> short.class;
			case INT, INT_ARRAY, INT_ARRAY_2D -> int.class;
			case LONG, LONG_ARRAY, LONG_ARRAY_2D -> long.class;
			case FLOAT, FLOAT_ARRAY, FLOAT_ARRAY_2D -> float.class;
			case DOUBLE, DOUBLE_ARRAY, DOUBLE_ARRAY_2D -> double.class;
			case STRING, STRING_ARRAY, STRING_ARRAY_2D -> String.class;
			default -> throw new ValueConversionException("no elements of type " + type);
		};
	}

	private static Object convertArray(Object array, Class<?> to) {
		int length = Array.getLength(array);
		Object result = Array.newInstance(to, length);
		for (int i = 0; i < length; i++) {
			Array.set(result, i, convert(Array.get(array, i), to));
		}
		return result;
	}

	/**
	 * One element to the (boxed) element type to: numbers narrow as Java casts do, booleans are
	 * 1/0 and numbers are true when non-zero, text is parsed, anything becomes text.
	 */
	private static Object convert(Object element, Class<?> to) {
		if (to == String.class) {
			return element == null ? null : element.toString();
		}
		if (element == null) {
			throw new ValueConversionException("cannot convert null to " + to);
		}
		if (to == boolean.class) {
			if (element instanceof Boolean) {
				return element;
			}
			if (element instanceof Number number) {
				return number.doubleValue() != 0;
			}
			String text = element.toString().trim();
			if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
				throw new ValueConversionException("cannot convert \"" + element + "\" to boolean");
			}
			return Boolean.valueOf(text);
		}
		Number number;
		if (element instanceof Number n) {
			number = n;
		} else if (element instanceof Boolean b) {
			number = b ? 1 : 0;
		} else {
			number = parse(element.toString(), to);
		}
		if (to == byte.class) {
			return number.byteValue();
		} else if (to == short.class) {
			return number.shortValue();
		} else if (to == int.class) {
			return number.intValue();
		} else if (to == long.class) {
			return number.longValue();
		} else if (to == float.class) {
			return number.floatValue();
		}
		return number.doubleValue();
	}

	private static Number parse(String text, Class<?> to) {
		try {
			return (to == float.class || to == double.class) ? Double.valueOf(text.trim()) : Long.valueOf(text.trim());
		} catch (NumberFormatException e) {
			throw new ValueConversionException("cannot convert \"" + text + "\" to " + to);
		}
	}
}
