/* Stand-in for the parameter framework's value model (not the real library): describes a simple value. */
package cern.japc;

/**
 * Also a MapDescriptor whose every field is itself: DataTranslator.createParameterValue casts
 * any value descriptor to MapDescriptor, and readData then tells a simple one by getType().
 */
public interface SimpleDescriptor extends MapDescriptor {
	ValueType getValueType();

	int getLength();

	/** Null when the value has no bit fields. */
	BitPattern getBitPattern();

	/** Null unless the value is an ENUM or ENUM_SET. */
	EnumType getEnumType();

	/** A constant value: a group reads and sets it on its own. */
	boolean isConstant();

	@Override
	default SimpleDescriptor get(String name) {
		return this;
	}
}
