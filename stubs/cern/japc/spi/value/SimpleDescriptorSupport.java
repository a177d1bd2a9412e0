/* Stand-in for the parameter framework's value model (not the real library): a plain simple descriptor. */
package cern.japc.spi.value;

import cern.japc.BitPattern;
import cern.japc.EnumType;
import cern.japc.SimpleDescriptor;
import cern.japc.Type;
import cern.japc.ValueType;

import java.io.Serializable;

public class SimpleDescriptorSupport implements SimpleDescriptor, Serializable {
	private static final long serialVersionUID = 1L;

	private final ValueType valueType;
	private int length = 1;
	private BitPattern bitPattern;
	private EnumType enumType;
	private boolean constant;

	/** For subclasses that supply the type themselves: UNDEFINED. */
	public SimpleDescriptorSupport() {
		this(ValueType.UNDEFINED);
	}

	public SimpleDescriptorSupport(ValueType valueType) {
		this.valueType = valueType;
	}

	@Override
	public Type getType() {
		return Type.SIMPLE;
	}

	@Override
	public ValueType getValueType() {
		return valueType;
	}

	/** 1 unless set. */
	@Override
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public BitPattern getBitPattern() {
		return bitPattern;
	}

	public void setBitPattern(BitPattern bitPattern) {
		this.bitPattern = bitPattern;
	}

	@Override
	public EnumType getEnumType() {
		return enumType;
	}

	public void setEnumType(EnumType enumType) {
		this.enumType = enumType;
	}

	@Override
	public boolean isConstant() {
		return constant;
	}

	public void setConstant(boolean constant) {
		this.constant = constant;
	}

	@Override
	public String toString() {
		return getValueType() + "[" + getLength() + "]" + (constant ? " constant" : "");
	}
}
