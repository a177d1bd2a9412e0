/* Stand-in for the parameter framework's host side (not the real library): controls a group subscription. */
package cern.japc.group;

import cern.japc.AcquiredParameterValue;
import cern.japc.ParameterException;

public interface GroupSubscriptionHandle {

	void startMonitoring() throws ParameterException;

	void stopMonitoring();

	boolean isMonitoring();

	/** Pull mode: the value kept for the member at index (cycleId 0 = the latest), or null. */
	AcquiredParameterValue peekValue(int index, long cycleId) throws ParameterException;
}
