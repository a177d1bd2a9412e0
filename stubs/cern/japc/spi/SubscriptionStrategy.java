/* Stand-in for the parameter framework's host side (not the real library): how one subscribed parameter's updates are delivered (push) or kept (pull). */
package cern.japc.spi;

import cern.japc.AcquiredParameterValue;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;

public interface SubscriptionStrategy extends ParameterValueListener {

	/** The value kept for cycleId (0 = the latest one), or null when there is none. */
	AcquiredParameterValue peekValue(long cycleId) throws ParameterException;
}
