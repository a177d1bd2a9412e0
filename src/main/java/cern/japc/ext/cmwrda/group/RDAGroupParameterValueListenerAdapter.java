package cern.japc.ext.cmwrda.group;

import cern.cmw.BadParameter;
import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.rda.client.IRDAService;
import cern.cmw.rda.client.ISubscriptionRequest;
import cern.japc.AcquiredParameterValue;
import cern.japc.MapParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.Parameters;
import cern.japc.Selector;
import cern.japc.SimpleParameterValue;
import cern.japc.SubscriptionHandle;
import cern.japc.SubscriptionProblemException;
import cern.japc.ext.cmwrda.DeviceFactory;
import cern.japc.ext.cmwrda.JapcRdaUtils;
import cern.japc.group.FailSafeParameterValueListener;
import cern.japc.spi.AbstractWeakSubscriptionSource;
import cern.japc.spi.AcquiredParameterValueImpl;
import cern.japc.spi.PullSubscriptionStrategy;
import cern.japc.spi.PushSubscriptionStrategy;
import cern.japc.spi.SubscriptionStrategy;
import cern.japc.spi.group.AbstractGroupParameterValueListenerAdapter;
import cern.japc.spi.group.GroupSubscriptionStrategyFactory;
import cern.japc.spi.util.ThreadedParameterValueListener;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives list-subscription replies under the name of a subscribed parameter. It fans each reply
 * out to every group parameter that name services, including field parameters.
 */
public class RDAGroupParameterValueListenerAdapter extends AbstractGroupParameterValueListenerAdapter {

	private static final Log LOGGER = LogFactory.getLog(RDAGroupParameterValueListenerAdapter.class);

	private final Parameter[] parameters;

	private final RDAImmutableParameterGroup parameterGroup;

	private final RDAGroupSubscriptionSource subscriptionSource;

	private final SubscriptionStrategyHolder subscriptionStrategyHolder;

	public RDAGroupParameterValueListenerAdapter(final FailSafeParameterValueListener listener,
			final RDAImmutableParameterGroup parameterGroup,
			final GroupSubscriptionStrategyFactory groupingStrategyFactory) {
		// This form creates no subscription and leaves the source and holder null.
		// startMonitoring, stopMonitoring and peekValue need the selector-taking form.
		this(listener, parameterGroup, null, groupingStrategyFactory, false);
	}

	public RDAGroupParameterValueListenerAdapter(final FailSafeParameterValueListener listener,
			final RDAImmutableParameterGroup parameterGroup, final Selector selector,
			final GroupSubscriptionStrategyFactory groupingStrategyFactory) {
		this(listener, parameterGroup, selector, groupingStrategyFactory, true);
	}

	private RDAGroupParameterValueListenerAdapter(final FailSafeParameterValueListener listener, // NOPMD:NPathComplexity
			final RDAImmutableParameterGroup parameterGroup, final Selector selector,
			final GroupSubscriptionStrategyFactory groupingStrategyFactory, boolean createSubscription) {
		// The full group array given here is the index space for setSubscriptionProblem and
		// peekValue.
		super(listener, parameterGroup.getParameters(), selector, groupingStrategyFactory, createSubscription);

		this.parameterGroup = parameterGroup;
		this.parameters = parameterGroup.getParameters();

		if (!createSubscription) {
			this.subscriptionSource = null;
			this.subscriptionStrategyHolder = null;
		} else {
			this.subscriptionSource = new RDAGroupSubscriptionSource(parameterGroup.getNonConstantParameters(),
					parameterGroup.getConstantParameters(), selector);

			// data delivery mode: 20 without a listener, 10 with one
			if (listener == null) {
				this.subscriptionStrategyHolder = new SubscriptionStrategyHolder(20);
			} else {
				this.subscriptionStrategyHolder = new SubscriptionStrategyHolder(10);
			}

			// The holder is built first because it is handed to the source here to receive the
			// list subscription's deliveries.
			this.subscriptionSource.initializeSubscriptionSource(this.subscriptionStrategyHolder);
		}
	}

	/**
	 * Start array subscription. Messed up with "constant parameters" - they
	 * are actually treated separately, they have separate subscriptions. This
	 * is needed becuase they must be actually subscribed even in case of SAME
	 * selector.
	 */
	public final void startMonitoring() throws ParameterException {
		// Problems from an earlier start are cleared so only this start's results are reported.
		resetSubscriptionProblems();
		this.subscriptionSource.startSubscription();

		// Examine if overall subscription or manual one with non-fatal
		// problems:
		final SubscriptionProblemException[] problems = this.subscriptionSource.getSubscriptionProblems();
		// Index i follows getNonConstantParameters order, because the problem array was filled in
		// that order.
		for (int i = 0; i < problems.length; i++) {
			if (problems[i] != null) { // it's some kind of subscription
				// problem
				final String parameterName = this.parameterGroup.getNonConstantParameters().get(i).getName();
				final Set<String> servicedParameters = this.parameterGroup.getServicedParameters(parameterName);
				// One failed subscription marks every group member it services, such as its field
				// parameters, by position in the group array.
				for (int j = 0; j < this.parameters.length; j++) {
					if (servicedParameters.contains(this.parameters[j].getName())) {
						// it's a parameter for which we have a problem!
						setSubscriptionProblem(j, problems[i]);
					}
				}
			}
		}
	}

	public final void stopMonitoring() {
		this.subscriptionSource.stopSubscription();
	}

	@Override
	protected void setDataDeliveryModeImpl(final int dataDeliveryMode) {
		if (this.subscriptionStrategyHolder == null) {
			// No holder exists when no subscription was created.
			return;
		}
		this.subscriptionStrategyHolder.setDataDeliveryMode(dataDeliveryMode);
	}

	public final AcquiredParameterValue peekValue(final int index, final long cycleId) throws ParameterException {
		// index is a position in the full group array. The holder is null if no subscription was
		// created.
		return this.subscriptionStrategyHolder.peekValue(index, cycleId);
	}

	/**
	 * Capturing an exception occured for a parameter and delivering, an
	 * exception to all parameters serviced by the parameter that caused the
	 * exception.
	 */
	@Override
	public void exceptionOccured(final String parameterName, final String description,
			final ParameterException exception) {
		// One exception is copied to every serviced parameter. A name that services nothing
		// delivers nothing.
		final Set<String> servicedParameters = this.parameterGroup.getServicedParameters(parameterName);
		for (final String pName : servicedParameters) {
			super.exceptionOccured(pName, description, exception);
		}
	}

	/**
	 * Capturing a value received for a parameter and delivering, a field to
	 * all parameters it services. The parameter itself gets the value
	 * directly; if a field is missing in the map, an exception is delivered
	 * for that field parameter.
	 */
	@Override
	public void valueReceived(final String parameterName, final AcquiredParameterValue value) {
		final Set<String> servicedParameters = this.parameterGroup.getServicedParameters(parameterName);

		for (final String pName : servicedParameters) {
			if (pName.equals(parameterName)) {
				// the parameter itself
				super.valueReceived(pName, value);
			} else { // case of field value, need to do field selection
				final String fieldName = Parameters.extractPropertyField(pName);
				// Whenever a name services other parameters, its value must be a
				// MapParameterValue, or this cast fails.
				final SimpleParameterValue fieldSpv = ((MapParameterValue) value.getValue()).get(fieldName);
				if (fieldSpv == null) { // Field not found!
					final String msg = "Field '" + fieldName + "' is missing in the value of " + parameterName;

					final ParameterException pe = new ParameterException(msg);
					super.exceptionOccured(pName, msg, pe);
				} else {
					final AcquiredParameterValueImpl fieldApv = new AcquiredParameterValueImpl(pName, fieldSpv);
					// The field value carries the same header as the full value, so cycle stamp
					// and selector stay consistent.
					fieldApv.setHeader(value.getHeader());
					super.valueReceived(pName, fieldApv);
				}
			}
		}
	}

	/**
	 * Retrieves the items for given parameterGroup and sets up the
	 * subscription context accordingly.
	 */
	private static class RDAGroupSubscriptionSource extends AbstractWeakSubscriptionSource {

		private final Parameter[] constantParameters;

		private final Parameter[] nonConstantParameters;

		private final String[] nonConstantParameterNames;

		private SubscriptionHandle[] constantParameterShs = null;

		private List<IRDAService.SubscriptionResult> subscriptionResults = null;

		private SubscriptionProblemException[] problems = null;

		/**
		 * Constructor that should receive the parameters and selector, to
		 * find out what kind of subscription to set up.
		 */
		RDAGroupSubscriptionSource(final List<Parameter> nonConstantParameters,
				final List<Parameter> constantParameters, final Selector selector) {
			super(selector);

			// the condition should not occur
			if (nonConstantParameters.size() == 0) {
				throw new IllegalArgumentException("No non-constant parameters! Can't start subscritpion");
			}

			this.nonConstantParameters = nonConstantParameters.toArray(new Parameter[nonConstantParameters.size()]);

			this.constantParameters = constantParameters.toArray(new Parameter[constantParameters.size()]);

			// The names keep the order of nonConstantParameters. The subscription results and the
			// problems array are indexed the same way.
			this.nonConstantParameterNames = new String[nonConstantParameters.size()];
			int i = 0;
			for (final Parameter p : nonConstantParameters) {
				this.nonConstantParameterNames[i++] = p.getName();
			}
		}

		/**
		 * Start array subscription. Messed up with "constant parameters" -
		 * they are actually treated separately, they have separate
		 * subscriptions. This is needed becuase they must be actually
		 * subscribed even in case of SAME selector.
		 */
		@Override
		protected void startSubscriptionImpl() throws ParameterException { // NOPMD:NPathComplexity
			// One listener is shared by the list handler and every constant subscription, so both
			// paths reach this source through it.
			final ParameterValueListener threadedPVL = new ThreadedParameterValueListener(this);

			final Data ctx = JapcRdaUtils.createContextData(this.selector);

			// Multi-parameter subscription, on change or no:
			final boolean onChange = this.selector == null ? false : this.selector.isOnChange();
			try {
				final long time = System.currentTimeMillis();

				this.subscriptionResults = DeviceFactory.getInstance().getRdaService().listSubscribe(
						Arrays.asList(this.nonConstantParameterNames), JapcRdaUtils.convertSelectorAsString(this.selector), ctx,
						onChange, new GroupValueListenerHandler(this.nonConstantParameters, threadedPVL));
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Array monitor on for " + this.nonConstantParameters.length
							+ " parameters took " + (System.currentTimeMillis() - time) + " ms.");
				}
			} catch (final CmwException ce) {
				// If the list subscription fails, this is thrown before any constant parameter is
				// subscribed.
				throw new ParameterException("Failed to start array subscription: " + ce.getMessage(), ce);
			}

			// Additionally subscribing "constant" parameters:
			this.constantParameterShs = new SubscriptionHandle[this.constantParameters.length];
			try {
				for (int i = 0; i < this.constantParameters.length; i++) {
					this.constantParameterShs[i] = this.constantParameters[i].createSubscription(this.selector,
							threadedPVL);
					this.constantParameterShs[i].startMonitoring();
				}
			} catch (final ParameterException pe) {
				// What this start began is ended before the failure is passed on.
				stopSubscriptionImpl();
				throw pe;
			}

			// Parsing the result of the subscription.
			int problemsCount = 0;
			this.problems = new SubscriptionProblemException[this.nonConstantParameters.length];
			// This assumes listSubscribe returns one result per name, in request order. Entry k is
			// reported against nonConstantParameterNames[k].
			int subscriptionResultIndex = 0;
			for (final IRDAService.SubscriptionResult res : this.subscriptionResults) {
				if (res.request == null) {
					// failed subscription
					final String serverName = res.serverName == null ? "" : "(" + res.serverName + ")";
					this.problems[subscriptionResultIndex] = new SubscriptionProblemException(
							"Failed to start subscription on "
									+ this.nonConstantParameterNames[subscriptionResultIndex] + " at " + serverName
									+ ": " + res.errorCause);
					problemsCount++;
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Failed to start monitoring on "
								+ this.nonConstantParameterNames[subscriptionResultIndex]);
					}
				} else { // OK
					this.problems[subscriptionResultIndex] = null;
				}

				subscriptionResultIndex++;
			}
			// Partial failures are only recorded per index. An empty result list also counts as
			// total failure, since 0 equals 0.
			if (problemsCount == this.subscriptionResults.size()) {
				// If failed to subscribe on every parameter,
				// we're not considering a problem of a parameter.
				// We need to create an overall failure! E.g., old CMW version
				// on the server, or something like that. The constant subscriptions are ended first.
				stopSubscriptionImpl();
				throw new ParameterException(
						"Failed to start array subscription, all parameters failed! (Old CMW version on the server?)");
			}

		}

		@Override
		protected void stopSubscriptionImpl() {
			// Only successful requests are unsubscribed; failed entries carry a null request. This
			// needs a prior start, since subscriptionResults is null before start and after stop.
			final List<ISubscriptionRequest> activeRequests = new LinkedList<>();

			for (final IRDAService.SubscriptionResult sr : this.subscriptionResults) {
				if (sr.request != null) {
					activeRequests.add(sr.request);
				}
			}

			try {
				DeviceFactory.getInstance().getRdaService().listUnsubscribe(activeRequests);
			} catch (final BadParameter bp) {
				LOGGER.error("Failed to perform list unsubscribe: " + bp.getMessage(), bp);
			}

			this.subscriptionResults = null;

			if (this.constantParameterShs != null) {
				for (final SubscriptionHandle sh : this.constantParameterShs) {
					// Null past a constant subscription that failed to start.
					if (sh != null) {
						sh.stopMonitoring();
					}
				}
				this.constantParameterShs = null;
			}

			// After stop, getSubscriptionProblems returns null until the next start.
			this.problems = null;
		}

		private SubscriptionProblemException[] getSubscriptionProblems() {
			return this.problems;
		}

	}

	/**
	 * The class is registered as listener in the underlying
	 * list-subscription and dispatches values and exceptions to a
	 * subscription strategy per parameter.
	 */
	private class SubscriptionStrategyHolder implements ParameterValueListener {

		/**
		 * Keyed by subscribed parameter name. The map is concurrent so that setDataDeliveryMode
		 * can replace entries while values are being dispatched.
		 */
		private final Map<String, SubscriptionStrategy> subscriptionStrategies = new ConcurrentHashMap<>();

		SubscriptionStrategyHolder(final int dataDeliveryMode) {
			setDataDeliveryMode(dataDeliveryMode);
		}

		// mode 10 uses push strategies, any other mode pull strategies
		void setDataDeliveryMode(final int dataDeliveryMode) {
			// Every call replaces all strategies with new instances, so anything the old
			// strategies held is dropped. Mode 10 gives push; any other value gives pull.
			for (final Parameter p : RDAGroupParameterValueListenerAdapter.this.parameterGroup.getNonConstantParameters()) {
				final SubscriptionStrategy strategy = dataDeliveryMode == 10 ? new PushSubscriptionStrategy(
						RDAGroupParameterValueListenerAdapter.this) : new PullSubscriptionStrategy(
						RDAGroupParameterValueListenerAdapter.this);
				this.subscriptionStrategies.put(p.getName(), strategy);
			}
			for (final Parameter p : RDAGroupParameterValueListenerAdapter.this.parameterGroup.getConstantParameters()) {
				final SubscriptionStrategy strategy = dataDeliveryMode == 10 ? new PushSubscriptionStrategy(
						RDAGroupParameterValueListenerAdapter.this) : new PullSubscriptionStrategy(
						RDAGroupParameterValueListenerAdapter.this);
				this.subscriptionStrategies.put(p.getName(), strategy);
			}
		}

		@Override
		public void exceptionOccured(final String parameterName, final String description,
				final ParameterException exception) {
			// Only non-constant and constant parameter names have entries. Any other name finds no
			// strategy here.
			this.subscriptionStrategies.get(parameterName).exceptionOccured(parameterName, description, exception);
		}

		@Override
		public void valueReceived(final String parameterName, final AcquiredParameterValue value) {
			this.subscriptionStrategies.get(parameterName).valueReceived(parameterName, value);
		}

		/**
		 * Finds the corresponding SubscriptionStrategy and delegates the peekValue to it.
		 *
		 * @param index -
		 *            index of the parameter in the group's parameters.
		 */
		AcquiredParameterValue peekValue(final int index, final long cycleId) throws ParameterException {

			// The group parameter at index must also be one of the non-constant or constant
			// parameters, or no strategy is found.
			return this.subscriptionStrategies.get(RDAGroupParameterValueListenerAdapter.this.parameters[index]
					.getName()).peekValue(cycleId);
		}
	}
}
