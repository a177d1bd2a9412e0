/* Stand-in for the parameter framework's host side (not the real library): a parameter that can be read, written and monitored. */
package cern.japc;

public interface Parameter extends ImmutableParameter {

	String getPropertyName();

	ParameterDescriptor getParameterDescriptor();

	ValueDescriptor getValueDescriptor();

	AcquiredParameterValue getValue(Selector selector) throws ParameterException;

	void getValue(Selector selector, ParameterValueListener listener);

	void setValue(Selector selector, ParameterValue value) throws ParameterException;

	void setValue(Selector selector, ParameterValue value, ParameterValueListener listener);

	SubscriptionHandle createSubscription(Selector selector, ParameterValueListener listener);
}
