/* Stand-in for the parameter framework's host side (not the real library): collects the members' updates into the group's slots for the group listener. */
package cern.japc.spi.group;

import cern.japc.AcquiredParameterValue;
import cern.japc.FailSafeParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.Selector;
import cern.japc.SubscriptionProblemException;
import cern.japc.group.FailSafeParameterValueListener;
import cern.japc.spi.FailSafeParameterValueImpl;

public abstract class AbstractGroupParameterValueListenerAdapter implements ParameterValueListener {

	private final FailSafeParameterValueListener listener;
	private final Parameter[] parameters;
	// One slot per member; a slot marked by setSubscriptionProblem keeps its error until a value comes.
	private final FailSafeParameterValue[] slots;
	private final boolean[] problemSlots;

	/** selector, factory and createSubscription are for the subclass, which builds the subscription. */
	protected AbstractGroupParameterValueListenerAdapter(FailSafeParameterValueListener listener, Parameter[] parameters,
			Selector selector, GroupSubscriptionStrategyFactory factory, boolean createSubscription) {
		this.listener = listener;
		this.parameters = parameters.clone();
		this.slots = new FailSafeParameterValue[parameters.length];
		this.problemSlots = new boolean[parameters.length];
	}

	public abstract void startMonitoring() throws ParameterException;

	public abstract void stopMonitoring();

	public abstract AcquiredParameterValue peekValue(int index, long cycleId) throws ParameterException;

	protected abstract void setDataDeliveryModeImpl(int dataDeliveryMode);

	public void setDataDeliveryMode(int dataDeliveryMode) {
		setDataDeliveryModeImpl(dataDeliveryMode);
	}

	/** Puts the value into every slot whose member has that name, then hands the slots to the listener. */
	@Override
	public void valueReceived(String parameterName, AcquiredParameterValue value) {
		deliver(parameterName, new FailSafeParameterValueImpl(value));
	}

	/** Puts the error into every slot whose member has that name, then hands the slots to the listener. */
	@Override
	public void exceptionOccured(String parameterName, String description, ParameterException exception) {
		deliver(parameterName, new FailSafeParameterValueImpl(parameterName, exception));
	}

	public synchronized void setSubscriptionProblem(int index, SubscriptionProblemException problem) {
		slots[index] = new FailSafeParameterValueImpl(parameters[index].getName(), problem);
		problemSlots[index] = true;
	}

	public synchronized void resetSubscriptionProblems() {
		for (int i = 0; i < slots.length; i++) {
			if (problemSlots[i]) {
				slots[i] = null;
				problemSlots[i] = false;
			}
		}
	}

	private void deliver(String parameterName, FailSafeParameterValue value) {
		FailSafeParameterValue[] copy;
		synchronized (this) {
			for (int i = 0; i < parameters.length; i++) {
				if (parameters[i].getName().equals(parameterName)) {
					slots[i] = value;
					problemSlots[i] = false;
				}
			}
			copy = slots.clone();
		}
		if (listener != null) {
			listener.valuesReceived(copy);
		}
	}
}
