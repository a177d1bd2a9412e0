package cern.japc.ext.cmwrda;

import cern.japc.ValueType;
import cern.japc.spi.value.SimpleDescriptorSupport;

public class SlequipValueDescriptor extends SimpleDescriptorSupport {

	private static final long serialVersionUID = 3258415049281188407L;

	/**
	 * Value type
	 */
	private final ValueType valueType;

	private final int length;

	private static final int SCALAR_LENGTH = 1;

	/**
	 * Use this constructor for SCALAR TYPES ONLY
	 * 
	 * @param valueType
	 */
	public SlequipValueDescriptor(ValueType valueType) {
		// Arrays are rejected here so that their length must always be given explicitly.
		if (valueType.isArray()) {
			throw new IllegalArgumentException("this constructor does not handle arrays types");
		} else {
			this.valueType = valueType;
			// Scalars always report a length of 1.
			this.length = SCALAR_LENGTH;
		}

	}

	/**
	 * Use this constructor for ARRAY TYPES (or STRING) ONLY
	 * 
	 * @param valueType
	 * @param length
	 */
	public SlequipValueDescriptor(ValueType valueType, int length) {
		// STRING is accepted although it is not an array type. The length is not checked, so zero
		// or negative values are stored as given.
		if (valueType.isArray() || valueType == ValueType.STRING) {
			this.valueType = valueType;
			this.length = length;
		} else {
			throw new IllegalArgumentException("this constructor does not handle scalar types, only arrays");
		}
	}

	public ValueType getValueType() {
		return valueType;
	}

	public int getLength() {
		return length;
	}
}
