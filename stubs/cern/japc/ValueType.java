/* Stand-in for the parameter framework's value model (not the real library): the type of a simple value. */
package cern.japc;

public enum ValueType {
	BOOLEAN(0), BOOLEAN_ARRAY(1), BOOLEAN_ARRAY_2D(2),
	BYTE(0), BYTE_ARRAY(1), BYTE_ARRAY_2D(2),
	SHORT(0), SHORT_ARRAY(1), SHORT_ARRAY_2D(2),
	INT(0), INT_ARRAY(1), INT_ARRAY_2D(2),
	LONG(0), LONG_ARRAY(1), LONG_ARRAY_2D(2),
	FLOAT(0), FLOAT_ARRAY(1), FLOAT_ARRAY_2D(2),
	DOUBLE(0), DOUBLE_ARRAY(1), DOUBLE_ARRAY_2D(2),
	STRING(0), STRING_ARRAY(1), STRING_ARRAY_2D(2),
	ENUM(0), ENUM_SET(0),
	DISCRETE_FUNCTION(-1), DISCRETE_FUNCTION_LIST(-1), UNDEFINED(-1);

	/** 0 for scalars, 1 or 2 for arrays, -1 for the rest. */
	private final int dimensions;

	ValueType(int dimensions) {
		this.dimensions = dimensions;
	}

	public boolean isScalar() {
		return dimensions == 0;
	}

	public boolean isArray() {
		return dimensions > 0;
	}

	public boolean isArray2d() {
		return dimensions == 2;
	}
}
