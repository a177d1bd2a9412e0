/* Stand-in for the parameter framework's host side (not the real library): passes each update on at once and keeps nothing. */
package cern.japc.spi;

import cern.japc.AcquiredParameterValue;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;

public class PushSubscriptionStrategy implements SubscriptionStrategy {

	private final ParameterValueListener adapter;

	public PushSubscriptionStrategy(ParameterValueListener adapter) {
		this.adapter = adapter;
	}

	@Override
	public void valueReceived(String parameterName, AcquiredParameterValue value) {
		adapter.valueReceived(parameterName, value);
	}

	@Override
	public void exceptionOccured(String parameterName, String description, ParameterException exception) {
		adapter.exceptionOccured(parameterName, description, exception);
	}

	/** Push mode keeps no value to peek. */
	@Override
	public AcquiredParameterValue peekValue(long cycleId) throws ParameterException {
		throw new ParameterException("peekValue is not available in push mode: values go to the listener");
	}
}
