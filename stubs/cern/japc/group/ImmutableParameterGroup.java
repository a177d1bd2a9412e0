/* Stand-in for the parameter framework's host side (not the real library): a group of parameters read and monitored together. */
package cern.japc.group;

import cern.japc.FailSafeParameterValue;
import cern.japc.Parameter;
import cern.japc.Selector;

public interface ImmutableParameterGroup {

	Parameter[] getParameters();

	void add(Parameter parameter);

	void addAll(Parameter[] parameters);

	void remove(Parameter parameter);

	void removeAll(Parameter[] parameters);

	void clear();

	FailSafeParameterValue[] getValue(Selector selector);

	void getValue(Selector selector, FailSafeParameterValueListener listener);

	GroupSubscriptionHandle createSubscription(Selector selector, FailSafeParameterValueListener listener);
}
