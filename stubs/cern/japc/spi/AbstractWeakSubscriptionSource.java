/* Stand-in for the parameter framework's host side (not the real library): a subscription source for one selector that passes what it receives to its listener. */
package cern.japc.spi;

import cern.japc.AcquiredParameterValue;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.Selector;

public abstract class AbstractWeakSubscriptionSource implements SubscriptionSource, ParameterValueListener {

	protected final Selector selector;

	// Held strongly, so a subscription keeps delivering even when its handle is no longer referenced.
	private volatile ParameterValueListener listener;

	protected AbstractWeakSubscriptionSource(Selector selector) {
		this.selector = selector;
	}

	@Override
	public void initializeSubscriptionSource(ParameterValueListener listener) {
		this.listener = listener;
	}

	@Override
	public void startSubscription() throws ParameterException {
		startSubscriptionImpl();
	}

	@Override
	public void stopSubscription() {
		stopSubscriptionImpl();
	}

	protected abstract void startSubscriptionImpl() throws ParameterException;

	protected abstract void stopSubscriptionImpl();

	@Override
	public void valueReceived(String parameterName, AcquiredParameterValue value) {
		ParameterValueListener l = listener;
		if (l != null) {
			l.valueReceived(parameterName, value);
		}
	}

	@Override
	public void exceptionOccured(String parameterName, String description, ParameterException exception) {
		ParameterValueListener l = listener;
		if (l != null) {
			l.exceptionOccured(parameterName, description, exception);
		}
	}
}
