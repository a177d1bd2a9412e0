/* Stand-in for the parameter framework's value model (not the real library): makes selectors and values. */
package cern.japc.factory;

import cern.japc.EnumType;
import cern.japc.MapParameterValue;
import cern.japc.ParameterValue;
import cern.japc.Selector;
import cern.japc.SimpleParameterValue;
import cern.japc.ValueType;
import cern.japc.spi.SelectorImpl;
import cern.japc.spi.value.MapParameterValueImpl;
import cern.japc.spi.value.simple.AbstractSimpleValue;

public final class ParameterValueFactory {
	private ParameterValueFactory() {
	}

	/** Not on change, no data filter. */
	public static Selector newSelector(String id) {
		return new SelectorImpl(id, null, false);
	}

	public static Selector newSelector(String id, ParameterValue dataFilter, boolean onChange) {
		return new SelectorImpl(id, dataFilter, onChange);
	}

	/**
	 * An unset value of valueType (an AbstractSimpleValue); enumType is needed for ENUM and
	 * ENUM_SET. ValueConversionException for a type that is neither scalar nor array.
	 */
	public static SimpleParameterValue newParameterValue(ValueType valueType, EnumType enumType) {
		return new AbstractSimpleValue(valueType, enumType) {
		};
	}

	/** names[i] names values[i]. */
	public static MapParameterValue newParameterValue(String[] names, SimpleParameterValue[] values) {
		return new MapParameterValueImpl(names, values);
	}
}
