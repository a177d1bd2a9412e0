/* Stand-in for the parameter framework's value model (not the real library): a map value: simple values by name, in insertion order. */
package cern.japc.spi.value;

import cern.japc.MapParameterValue;
import cern.japc.ParameterRuntimeException;
import cern.japc.SimpleParameterValue;
import cern.japc.Type;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapParameterValueImpl implements MapParameterValue {
	private final LinkedHashMap<String, SimpleParameterValue> values = new LinkedHashMap<>();
	private boolean immutable;

	/** names[i] names values[i]. */
	public MapParameterValueImpl(String[] names, SimpleParameterValue[] values) {
		if (names.length != values.length) {
			throw new IllegalArgumentException(names.length + " names for " + values.length + " values");
		}
		for (int i = 0; i < names.length; i++) {
			this.values.put(names[i], values[i]);
		}
	}

	@Override
	public Type getType() {
		return Type.MAP;
	}

	@Override
	public String[] getNames() {
		return values.keySet().toArray(new String[0]);
	}

	@Override
	public SimpleParameterValue get(String name) {
		return values.get(name);
	}

	@Override
	public void put(String name, SimpleParameterValue value) {
		if (immutable) {
			throw new ParameterRuntimeException("the map value is immutable");
		}
		values.put(name, value);
	}

	/** Also makes every member immutable. */
	@Override
	public void makeImmutable() {
		immutable = true;
		for (SimpleParameterValue value : values.values()) {
			value.makeImmutable();
		}
	}

	@Override
	public String getString() {
		StringBuilder text = new StringBuilder("{");
		for (Map.Entry<String, SimpleParameterValue> entry : values.entrySet()) {
			text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(entry.getValue() == null ? null : entry.getValue().getString());
		}
		return text.append('}').toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MapParameterValueImpl m && m.values.equals(values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return getString();
	}
}
