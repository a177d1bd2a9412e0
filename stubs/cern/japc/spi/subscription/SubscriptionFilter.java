/* Stand-in for the parameter framework's host side (not the real library): shares one device subscription among all clients of a parameter and selector. */
package cern.japc.spi.subscription;

import cern.japc.AcquiredParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.Selector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SubscriptionFilter {

	private record Key(String parameterName, Selector selector) {
	}

	private final Map<Key, ParameterSelectorSubscriptions> subscriptions = new HashMap<>();

	/** Made for the first client of a parameter and selector. */
	protected abstract ParameterSelectorSubscriptions createNewPSS(Parameter parameter, Selector selector, ParameterValueListener firstClient);

	/**
	 * The first client starts the shared subscription (on failure nothing is kept and the exception
	 * propagates); a later client joins it and gets the last update at once.
	 */
	public synchronized void startSubscription(Parameter parameter, Selector selector, ParameterValueListener client) throws ParameterException {
		Key key = new Key(parameter.getName(), selector);
		ParameterSelectorSubscriptions pss = subscriptions.get(key);
		if (pss == null) {
			pss = createNewPSS(parameter, selector, client);
			subscriptions.put(key, pss);
			try {
				pss.startSubscription();
			} catch (ParameterException | RuntimeException e) {
				subscriptions.remove(key);
				throw e;
			}
		} else {
			pss.addClient(client);
		}
	}

	/** The last client gone stops the shared subscription. */
	public synchronized void stopSubscription(Parameter parameter, Selector selector, ParameterValueListener client) {
		Key key = new Key(parameter.getName(), selector);
		ParameterSelectorSubscriptions pss = subscriptions.get(key);
		if (pss == null) {
			return;
		}
		if (pss.removeClient(client)) {
			subscriptions.remove(key);
			pss.stopSubscription();
		}
	}

	/** One shared subscription: keeps the last update and hands each update to all its clients. */
	public abstract static class ParameterSelectorSubscriptions implements ParameterValueListener {

		protected final Parameter parameter;
		protected final Selector selector;
		/** The last AcquiredParameterValue or ParameterException received, or null. */
		protected volatile Object lastValue;

		private final List<ParameterValueListener> clients = new CopyOnWriteArrayList<>();

		public ParameterSelectorSubscriptions(Parameter parameter, Selector selector, ParameterValueListener firstClient) {
			this.parameter = parameter;
			this.selector = selector;
			clients.add(firstClient);
		}

		protected abstract void startSubscription() throws ParameterException;

		protected abstract void stopSubscription();

		/** Hands lastValue, if any, to a client that joins later. */
		public void sendImmediateUpdateToClient(ParameterValueListener client) {
			Object last = lastValue;
			if (last instanceof AcquiredParameterValue) {
				client.valueReceived(parameter.getName(), (AcquiredParameterValue) last);
			} else if (last instanceof ParameterException) {
				client.exceptionOccured(parameter.getName(), "Immediate update exception", (ParameterException) last);
			}
		}

		// Joining and fan-out share this lock, so a new client gets the last update before any later one.
		private synchronized void addClient(ParameterValueListener client) {
			clients.add(client);
			sendImmediateUpdateToClient(client);
		}

		/** Returns true when no client is left. */
		private synchronized boolean removeClient(ParameterValueListener client) {
			clients.remove(client);
			return clients.isEmpty();
		}

		@Override
		public synchronized void valueReceived(String parameterName, AcquiredParameterValue value) {
			lastValue = value;
			for (ParameterValueListener client : clients) {
				client.valueReceived(parameterName, value);
			}
		}

		@Override
		public synchronized void exceptionOccured(String parameterName, String description, ParameterException exception) {
			lastValue = exception;
			for (ParameterValueListener client : clients) {
				client.exceptionOccured(parameterName, description, exception);
			}
		}
	}
}
