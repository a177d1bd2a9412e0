/* Stand-in for the device middleware client (not the real library): one typed, tagged entry of a Data. */
package cern.cmw;

import java.util.Arrays;

/**
 * Immutable: arrays are copied when the entry is made and again when they are extracted. An extract
 * of another type than the stored one throws TypeMismatch (no widening).
 */
public final class DataEntry {

	private static final int BOOLEAN = 1;
	private static final int BYTE = 2;
	private static final int SHORT = 3;
	private static final int INT = 4;
	private static final int LONG = 5;
	private static final int FLOAT = 6;
	private static final int DOUBLE = 7;
	private static final int STRING = 8;
	private static final int BOOLEAN_ARRAY = 10;
	private static final int BYTE_ARRAY = 20;
	private static final int SHORT_ARRAY = 30;
	private static final int INT_ARRAY = 40;
	private static final int LONG_ARRAY = 50;
	private static final int FLOAT_ARRAY = 60;
	private static final int DOUBLE_ARRAY = 70;
	private static final int STRING_ARRAY = 80;

	private final String tag;
	private final int type;
	private final Object value;

	private DataEntry(String tag, int type, Object value) {
		this.tag = tag;
		this.type = type;
		this.value = value;
	}

	static DataEntry of(String tag, boolean v) {
		return new DataEntry(tag, BOOLEAN, v);
	}

	static DataEntry of(String tag, byte v) {
		return new DataEntry(tag, BYTE, v);
	}

	static DataEntry of(String tag, short v) {
		return new DataEntry(tag, SHORT, v);
	}

	static DataEntry of(String tag, int v) {
		return new DataEntry(tag, INT, v);
	}

	static DataEntry of(String tag, long v) {
		return new DataEntry(tag, LONG, v);
	}

	static DataEntry of(String tag, float v) {
		return new DataEntry(tag, FLOAT, v);
	}

	static DataEntry of(String tag, double v) {
		return new DataEntry(tag, DOUBLE, v);
	}

	static DataEntry of(String tag, String v) {
		return new DataEntry(tag, STRING, v);
	}

	static DataEntry of(String tag, boolean[] v) {
		return new DataEntry(tag, BOOLEAN_ARRAY, v == null ? null : v.clone());
	}

	static DataEntry of(String tag, byte[] v) {
		return new DataEntry(tag, BYTE_ARRAY, v == null ? null : v.clone());
	}

	static DataEntry of(String tag, short[] v) {
		return new DataEntry(tag, SHORT_ARRAY, v == null ? null : v.clone());
	}

	static DataEntry of(String tag, int[] v) {
		return new DataEntry(tag, INT_ARRAY, v == null ? null : v.clone());
	}

	static DataEntry of(String tag, long[] v) {
		return new DataEntry(tag, LONG_ARRAY, v == null ? null : v.clone());
	}

	static DataEntry of(String tag, float[] v) {
		return new DataEntry(tag, FLOAT_ARRAY, v == null ? null : v.clone());
	}

	static DataEntry of(String tag, double[] v) {
		return new DataEntry(tag, DOUBLE_ARRAY, v == null ? null : v.clone());
	}

	static DataEntry of(String tag, String[] v) {
		return new DataEntry(tag, STRING_ARRAY, v == null ? null : v.clone());
	}

	String getTag() {
		return tag;
	}

	/** The type code: 1 boolean .. 8 String for scalars, 10 boolean[] .. 80 String[] for arrays. */
	public int getValueType() {
		return type;
	}

	public boolean extractBoolean() throws TypeMismatch {
		return (Boolean) checked(BOOLEAN);
	}

	public byte extractByte() throws TypeMismatch {
		return (Byte) checked(BYTE);
	}

	public short extractShort() throws TypeMismatch {
		return (Short) checked(SHORT);
	}

	public int extractInt() throws TypeMismatch {
		return (Integer) checked(INT);
	}

	public long extractLong() throws TypeMismatch {
		return (Long) checked(LONG);
	}

	public float extractFloat() throws TypeMismatch {
		return (Float) checked(FLOAT);
	}

	public double extractDouble() throws TypeMismatch {
		return (Double) checked(DOUBLE);
	}

	public String extractString() throws TypeMismatch {
		return (String) checked(STRING);
	}

	public boolean[] extractBooleanArray() throws TypeMismatch {
		boolean[] a = (boolean[]) checked(BOOLEAN_ARRAY);
		return a == null ? null : a.clone();
	}

	public byte[] extractByteArray() throws TypeMismatch {
		byte[] a = (byte[]) checked(BYTE_ARRAY);
		return a == null ? null : a.clone();
	}

	public short[] extractShortArray() throws TypeMismatch {
		short[] a = (short[]) checked(SHORT_ARRAY);
		return a == null ? null : a.clone();
	}

	public int[] extractIntArray() throws TypeMismatch {
		int[] a = (int[]) checked(INT_ARRAY);
		return a == null ? null : a.clone();
	}

	public long[] extractLongArray() throws TypeMismatch {
		long[] a = (long[]) checked(LONG_ARRAY);
		return a == null ? null : a.clone();
	}

	public float[] extractFloatArray() throws TypeMismatch {
		float[] a = (float[]) checked(FLOAT_ARRAY);
		return a == null ? null : a.clone();
	}

	public double[] extractDoubleArray() throws TypeMismatch {
		double[] a = (double[]) checked(DOUBLE_ARRAY);
		return a == null ? null : a.clone();
	}

	public String[] extractStringArray() throws TypeMismatch {
		String[] a = (String[]) checked(STRING_ARRAY);
		return a == null ? null : a.clone();
	}

	private Object checked(int wanted) throws TypeMismatch {
		if (type != wanted) {
			throw new TypeMismatch("entry '" + tag + "' holds " + typeName(type) + ", not " + typeName(wanted));
		}
		return value;
	}

	private static String typeName(int type) {
		switch (type) {
			case BOOLEAN:
				return "boolean";
			case BYTE:
				return "byte";
			case SHORT:
				return "short";
			case INT:
				return "int";
			case LONG:
				return "long";
			case FLOAT:
				return "float";
			case DOUBLE:
				return "double";
			case STRING:
				return "String";
			default:
				return type >= 10 ? typeName(type / 10) + "[]" : "type " + type;
		}
	}

	/** The value as text: arrays element by element, strings in quotes. */
	String valueString() {
		if (value == null) {
			return "null";
		}
		switch (type) {
			case STRING:
				return "\"" + value + "\"";
			case BOOLEAN_ARRAY:
				return Arrays.toString((boolean[]) value);
			case BYTE_ARRAY:
				return Arrays.toString((byte[]) value);
			case SHORT_ARRAY:
				return Arrays.toString((short[]) value);
			case INT_ARRAY:
				return Arrays.toString((int[]) value);
			case LONG_ARRAY:
				return Arrays.toString((long[]) value);
			case FLOAT_ARRAY:
				return Arrays.toString((float[]) value);
			case DOUBLE_ARRAY:
				return Arrays.toString((double[]) value);
			case STRING_ARRAY:
				return Arrays.toString((String[]) value);
			default:
				return value.toString();
		}
	}

	@Override
	public String toString() {
		return tag + " (" + typeName(type) + ") = " + valueString();
	}
}
