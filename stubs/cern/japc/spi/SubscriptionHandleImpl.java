/* Stand-in for the parameter framework's host side (not the real library): joins a parameter, its subscription source and the listener. */
package cern.japc.spi;

import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.SubscriptionHandle;

public class SubscriptionHandleImpl implements SubscriptionHandle {

	private final Parameter parameter;
	private final SubscriptionSource source;
	// Keeps the listener reachable as long as the handle is.
	private final ParameterValueListener listener;
	private boolean monitoring;

	public SubscriptionHandleImpl(Parameter parameter, SubscriptionSource source, ParameterValueListener listener) {
		this.parameter = parameter;
		this.source = source;
		this.listener = listener;
		source.initializeSubscriptionSource(listener);
	}

	/** Starts the source once; a failed start leaves the handle stopped. */
	@Override
	public synchronized void startMonitoring() throws ParameterException {
		if (monitoring) {
			return;
		}
		source.startSubscription();
		monitoring = true;
	}

	@Override
	public synchronized void stopMonitoring() {
		if (!monitoring) {
			return;
		}
		monitoring = false;
		source.stopSubscription();
	}

	@Override
	public synchronized boolean isMonitoring() {
		return monitoring;
	}

	@Override
	public String toString() {
		return "SubscriptionHandle[" + (parameter == null ? null : parameter.getName()) + ", listener " + listener + "]";
	}
}
