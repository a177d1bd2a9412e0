/* Stand-in for the parameter framework's value model (not the real library): one typed value, scalar or array. */
package cern.japc;

public interface SimpleParameterValue extends ParameterValue {
	ValueType getValueType();

	boolean getBoolean();

	byte getByte();

	short getShort();

	int getInt();

	long getLong();

	float getFloat();

	double getDouble();

	/** Element index as text. */
	String getString(int index);

	/** The elements, flat (row by row) for 2-D values. */
	boolean[] getBooleans();

	byte[] getBytes();

	short[] getShorts();

	int[] getInts();

	long[] getLongs();

	float[] getFloats();

	double[] getDoubles();

	String[] getStrings();

	int getLength();

	int getRowCount();

	int getColumnCount();

	/** The item of an ENUM value (null while unset). */
	EnumItem getEnumItem();

	/** The items of an ENUM_SET value (null while unset). */
	EnumItemSet getEnumItemSet();

	/** NaN when not set. */
	double getMinValue();

	/** NaN when not set. */
	double getMaxValue();

	/** Null when not set. */
	SimpleValueStatus getValueStatus();

	/** Null when not set. */
	SimpleDescriptor getDescriptor();
}
