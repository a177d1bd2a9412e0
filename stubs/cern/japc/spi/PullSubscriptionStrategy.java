/* Stand-in for the parameter framework's host side (not the real library): keeps the last update for peekValue instead of passing it on. */
package cern.japc.spi;

import cern.japc.AcquiredParameterValue;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;

public class PullSubscriptionStrategy implements SubscriptionStrategy {

	/** The last AcquiredParameterValue or ParameterException received, or null. */
	private volatile Object last;

	/** The adapter is not called in pull mode: the caller reads values back with peekValue. */
	public PullSubscriptionStrategy(ParameterValueListener adapter) {
	}

	@Override
	public void valueReceived(String parameterName, AcquiredParameterValue value) {
		last = value;
	}

	@Override
	public void exceptionOccured(String parameterName, String description, ParameterException exception) {
		last = exception;
	}

	/**
	 * cycleId 0 gives the latest value; another cycleId gives it only when its cycle stamp matches,
	 * else null. Throws the kept exception when the last update was an error.
	 */
	@Override
	public AcquiredParameterValue peekValue(long cycleId) throws ParameterException {
		Object kept = last;
		if (kept instanceof ParameterException) {
			throw (ParameterException) kept;
		}
		AcquiredParameterValue value = (AcquiredParameterValue) kept;
		if (value == null || cycleId == 0) {
			return value;
		}
		return value.getHeader() != null && value.getHeader().getCycleStamp() == cycleId ? value : null;
	}
}
