/* Stand-in for the parameter framework's host side (not the real library): a group subscription handle driving the group's listener adapter. */
package cern.japc.spi.group;

import cern.japc.AcquiredParameterValue;
import cern.japc.ParameterException;
import cern.japc.Selector;
import cern.japc.group.FailSafeParameterValueListener;
import cern.japc.group.GroupSubscriptionHandle;
import cern.japc.group.ImmutableParameterGroup;

public abstract class AbstractGroupSubscriptionHandle implements GroupSubscriptionHandle {

	private final AbstractGroupParameterValueListenerAdapter adapter;
	private boolean monitoring;

	/** The adapter already holds the group's members, the selector and the listener. */
	protected AbstractGroupSubscriptionHandle(ImmutableParameterGroup group, Selector selector,
			FailSafeParameterValueListener listener, AbstractGroupParameterValueListenerAdapter adapter) {
		this.adapter = adapter;
	}

	/** Starts once; a failed start leaves the handle stopped. */
	@Override
	public synchronized void startMonitoring() throws ParameterException {
		if (monitoring) {
			return;
		}
		adapter.startMonitoring();
		monitoring = true;
	}

	@Override
	public synchronized void stopMonitoring() {
		if (!monitoring) {
			return;
		}
		monitoring = false;
		adapter.stopMonitoring();
	}

	@Override
	public synchronized boolean isMonitoring() {
		return monitoring;
	}

	@Override
	public AcquiredParameterValue peekValue(int index, long cycleId) throws ParameterException {
		return adapter.peekValue(index, cycleId);
	}
}
