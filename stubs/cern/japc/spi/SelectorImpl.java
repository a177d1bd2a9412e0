/* Stand-in for the parameter framework's value model (not the real library): a plain selector, made by ParameterValueFactory.newSelector. */
package cern.japc.spi;

import cern.japc.ParameterValue;
import cern.japc.Selector;

import java.util.Objects;

public class SelectorImpl implements Selector {
	private final String id;
	private final ParameterValue dataFilter;
	private final boolean onChange;

	public SelectorImpl(String id, ParameterValue dataFilter, boolean onChange) {
		this.id = id;
		this.dataFilter = dataFilter;
		this.onChange = onChange;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public ParameterValue getDataFilter() {
		return dataFilter;
	}

	@Override
	public boolean isOnChange() {
		return onChange;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Selector s && Objects.equals(id, s.getId()) && Objects.equals(dataFilter, s.getDataFilter())
				&& onChange == s.isOnChange();
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, dataFilter, onChange);
	}

	@Override
	public String toString() {
		return id;
	}
}
