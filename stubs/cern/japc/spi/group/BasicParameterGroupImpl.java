/* Stand-in for the parameter framework's host side (not the real library): the member list of a parameter group. */
package cern.japc.spi.group;

import cern.japc.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class BasicParameterGroupImpl {

	private final String name;
	private final GroupSubscriptionStrategyFactory groupingStrategyFactory;
	private final List<Parameter> parameters = new ArrayList<>();

	/** Live read-only view of the members, in add order, duplicates kept. */
	protected final List<Parameter> unmodifiableParameterGroup = Collections.unmodifiableList(parameters);

	protected BasicParameterGroupImpl(String name, GroupSubscriptionStrategyFactory groupingStrategyFactory) {
		this.name = name;
		this.groupingStrategyFactory = groupingStrategyFactory;
	}

	public String getName() {
		return name;
	}

	public GroupSubscriptionStrategyFactory getGroupingStrategyFactory() {
		return groupingStrategyFactory;
	}

	public synchronized void add(Parameter parameter) {
		parameters.add(Objects.requireNonNull(parameter, "parameter"));
	}

	public synchronized void addAll(Parameter[] parameters) {
		for (Parameter p : parameters) {
			Objects.requireNonNull(p, "parameter");
		}
		Collections.addAll(this.parameters, parameters);
	}

	/** Removes the first occurrence. */
	public synchronized void remove(Parameter parameter) {
		parameters.remove(parameter);
	}

	public synchronized void clear() {
		parameters.clear();
	}

	/** A copy of the members, in add order. */
	public synchronized Parameter[] getParameters() {
		return parameters.toArray(new Parameter[0]);
	}

	@Override
	public String toString() {
		return "ParameterGroup[" + name + "]";
	}
}
