/* Stand-in for the parameter framework's value model (not the real library): an ENUM or ENUM_SET value. */
package cern.japc.spi.value.simple;

import cern.japc.EnumItem;
import cern.japc.EnumItemSet;
import cern.japc.ValueType;

public class EnumValue extends AbstractSimpleValue {
	public EnumValue(EnumItem item) {
		super(ValueType.ENUM, item.getEnumType());
		setLong(item.getCode());
	}

	/** Holds the items whose code bits are in set.getCode(). */
	public EnumValue(EnumItemSet set) {
		super(ValueType.ENUM_SET, set.getEnumType());
		setLong(set.getCode());
	}
}
