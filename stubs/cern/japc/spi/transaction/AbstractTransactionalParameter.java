/* Stand-in for the parameter framework's host side (not the real library): base of plug-in parameters; the public calls reach the plug-in's *Impl methods. */
package cern.japc.spi.transaction;

import cern.japc.AcquiredParameterValue;
import cern.japc.ParameterDescriptor;
import cern.japc.ParameterException;
import cern.japc.ParameterValue;
import cern.japc.ParameterValueListener;
import cern.japc.Parameters;
import cern.japc.Selector;
import cern.japc.SubscriptionHandle;
import cern.japc.ValueDescriptor;
import cern.japc.transaction.CompositeTransaction;
import cern.japc.transaction.TransactionalParameter;

public abstract class AbstractTransactionalParameter implements TransactionalParameter {

	protected String parameterName;

	private volatile ParameterDescriptor parameterDescriptor;
	private volatile ValueDescriptor valueDescriptor;

	protected AbstractTransactionalParameter(String parameterName) {
		this.parameterName = parameterName;
	}

	@Override
	public String getName() {
		return parameterName;
	}

	@Override
	public String getPropertyName() {
		return Parameters.extractPropertyName(parameterName);
	}

	@Override
	public ParameterDescriptor getParameterDescriptor() {
		return parameterDescriptor;
	}

	public void setParameterDescriptor(ParameterDescriptor parameterDescriptor) {
		this.parameterDescriptor = parameterDescriptor;
	}

	@Override
	public ValueDescriptor getValueDescriptor() {
		return valueDescriptor;
	}

	public void setValueDescriptor(ValueDescriptor valueDescriptor) {
		this.valueDescriptor = valueDescriptor;
	}

	@Override
	public AcquiredParameterValue getValue(Selector selector) throws ParameterException {
		return getValueImpl(selector);
	}

	@Override
	public void getValue(Selector selector, ParameterValueListener listener) {
		getValueImpl(selector, listener);
	}

	@Override
	public void setValue(Selector selector, ParameterValue value) throws ParameterException {
		setValueImpl(selector, value);
	}

	@Override
	public void setValue(Selector selector, ParameterValue value, ParameterValueListener listener) {
		setValueImpl(selector, value, listener);
	}

	@Override
	public void prepareValue(Selector selector, ParameterValue value, CompositeTransaction transaction) {
		prepareValueImpl(selector, value, transaction);
	}

	@Override
	public SubscriptionHandle createSubscription(Selector selector, ParameterValueListener listener) {
		return createSubscriptionImpl(selector, listener);
	}

	protected abstract AcquiredParameterValue getValueImpl(Selector selector) throws ParameterException;

	protected abstract void getValueImpl(Selector selector, ParameterValueListener listener);

	protected abstract void setValueImpl(Selector selector, ParameterValue value) throws ParameterException;

	protected abstract void setValueImpl(Selector selector, ParameterValue value, ParameterValueListener listener);

	protected abstract void prepareValueImpl(Selector selector, ParameterValue value, CompositeTransaction transaction);

	protected abstract SubscriptionHandle createSubscriptionImpl(Selector selector, ParameterValueListener listener);

	@Override
	public String toString() {
		return parameterName;
	}
}
