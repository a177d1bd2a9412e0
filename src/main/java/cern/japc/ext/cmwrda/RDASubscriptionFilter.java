/*
 * Keeps one subscription entry per parameter and selector pair that opens and closes an RDA
 * monitor on the device. createNewPSS builds each entry; startSubscription stores the
 * SubscriptionRequest returned by monitorOn, and stopSubscription later hands it to monitorOff.
 * Replies reach the entry through a ValueListenerHandler that has the entry itself as its
 * listener. A client that joins after updates have started is served from the cached lastValue by
 * sendImmediateUpdateToClient, as either a value or an exception.
 */
package cern.japc.ext.cmwrda;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.TokenExpired;
import cern.cmw.rda.client.SubscriptionRequest;
import cern.japc.AcquiredParameterValue;
import cern.japc.AuthorizationExpiredException;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValue;
import cern.japc.ParameterValueListener;
import cern.japc.Selector;
import cern.japc.SubscriptionProblemException;
import cern.japc.ValueHeader;
import cern.japc.spi.AcquiredParameterValueImpl;
import cern.japc.spi.ValueHeaderImpl;
import cern.japc.spi.subscription.SubscriptionFilter;
import cern.japc.support.DiagTrace;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a JAPC <code>SubscriptionFilter</code> that defines the mechanisms that are
 * specific to the CMW-RDA SPI (Software Plugin Interface). There is no extension of the
 * <em>JAPC</em> API.
 */
public class RDASubscriptionFilter extends SubscriptionFilter {

	private static Log LOGGER = LogFactory.getLog(RDASubscriptionFilter.class);

	private static String STATIC_EXCEPTION_DESCRIPTION = "Immediate update exception";

	/**
	 * Created lazily on the first call to get(); the method is synchronized so concurrent first
	 * calls still produce a single instance.
	 */
	private static RDASubscriptionFilter sf = null;

	public static synchronized RDASubscriptionFilter get() {
		if (sf == null)
			sf = new RDASubscriptionFilter();
		return sf;
	}

	/**
	 * This method creates a new instance of the RDA subscription, which sends the RBA
	 * token for security when starting subscriptions.
	 */
	@Override
	protected ParameterSelectorSubscriptions createNewPSS(Parameter parameter, Selector selector, ParameterValueListener pvl) {
		return new RDAParameterSelectorSubscriptions(parameter, selector, pvl);
	}

	private class RDAParameterSelectorSubscriptions extends ParameterSelectorSubscriptions {

		/**
		 * Null before startSubscription succeeds and again after a successful monitorOff; it stays
		 * set if monitorOff throws.
		 */
		private SubscriptionRequest subscriptionRequest;

		public RDAParameterSelectorSubscriptions(Parameter parameter, Selector selector, ParameterValueListener firstClient) {
			super(parameter, selector, firstClient);
		}

		/**
		 * @see cern.japc.spi.subscription.SubscriptionFilter.ParameterSelectorSubscriptions#startSubscription()
		 */
		@Override
		protected void startSubscription() throws SubscriptionProblemException, AuthorizationExpiredException {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("startMonitoring for " + parameter.getName() + "@" + selector);
			}
			if ((DiagTrace.getTraceLevel() & 1) != 0) {
				DiagTrace.displayTrace(1, "RDA: Start monitoring for " + parameter.getName() + "@" + selector);
			}
			// A null selector means no on-change flag and no data filter.
			String selectorString = JapcRdaUtils.convertSelectorAsString(selector);
			boolean onChange = selector == null ? false : selector.isOnChange();
			ParameterValue filter = selector == null ? null : selector.getDataFilter();
			// The entry is passed as the listener, so each translated reply or error is delivered
			// back into this entry.
			RDAReplyHandler lrh = new ValueListenerHandler(parameter, this);
			// The context is built from the data filter when there is one; otherwise it falls back
			// to the parameter's SL equipment data. Either way, the RBA token step below may still
			// change it.
			Data ctx = filter == null ? null : DataTranslator.createData(filter, null);
			if (ctx == null) {
				// The parameter is expected to be an RDAParameter; any other type fails here with
				// a ClassCastException.
				ctx = ((RDAParameter) parameter).createSLEquipData(selector);
			}
			ctx = JapcRdaUtils.setRbaToken(ctx);
			try {
				// When no context remains after the token step, the overload without a context
				// argument is used.
				if (ctx == null) {
					subscriptionRequest = ((RDAParameter) parameter).getDeviceImpl().monitorOn(parameter.getPropertyName(), selectorString, onChange,
									lrh);
				} else {
					subscriptionRequest = ((RDAParameter) parameter).getDeviceImpl().monitorOn(parameter.getPropertyName(), selectorString, onChange,
									lrh, ctx);
				}
			} catch (TokenExpired te) {
				// Caught before the general CmwException so that an expired token surfaces as
				// AuthorizationExpiredException. When the exception has no message, its class name
				// is used in the text.
				throw new AuthorizationExpiredException("Cannot start monitoring on " + parameter.getName() + " ("
								+ (te.getMessage() == null ? te.getClass().getName() : te.getMessage()) + ")", te);
			} catch (CmwException e) {
				throw new SubscriptionProblemException("Cannot start monitoring on " + parameter.getName() + " ("
								+ (e.getMessage() == null ? e.getClass().getName() : e.getMessage()) + ")", e);
			}
		}

		/**
		 * @see cern.japc.spi.subscription.SubscriptionFilter.ParameterSelectorSubscriptions#stopSubscription()
		 */
		@Override
		protected void stopSubscription() {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("stopMonitoring for " + parameter.getName() + "@" + selector);
			}
			if ((DiagTrace.getTraceLevel() & 1) != 0) {
				DiagTrace.displayTrace(1, "RDA: Stop monitoring for " + parameter.getName() + "@" + selector);
			}
			// if a subscription request (RDA) exists, we have to unsubscribe it at the
			// DeviceImpl level as well
			if (subscriptionRequest != null) {
				try {
					((RDAParameter) parameter).getDeviceImpl().monitorOff(subscriptionRequest);
					// Cleared only after a successful monitorOff. On failure the error is logged,
					// not thrown, so stopping never propagates an exception.
					subscriptionRequest = null;
				} catch (CmwException e) {
					LOGGER.warn("RDAPArameter.stopSubscriptionImpl(): " + e);
				}
			}
		}

		@Override
		public void sendImmediateUpdateToClient(ParameterValueListener pvl) {
			// Nothing has been received yet, so the new client gets nothing now and waits for the
			// next real update.
			if (lastValue == null)
				return;

			Object value = lastValue;

			// lastValue holds either an acquired value or a ParameterException; the else branch
			// relies on that.
			if (value instanceof AcquiredParameterValue) {
				AcquiredParameterValue lastApv = (AcquiredParameterValue) value;

				AcquiredParameterValueImpl apvi = new AcquiredParameterValueImpl(lastApv);

				ValueHeader lastValueHeader = lastApv.getHeader();

				// A new header keeps the acquisition stamp, cycle stamp and selector of the cached
				// one but carries its own flags. This way the cached lastValue's header object is
				// not altered.
				ValueHeaderImpl vhi = new ValueHeaderImpl(lastValueHeader.getAcqStamp(), lastValueHeader.getCycleStamp(), lastValueHeader
								.getSelector());

				vhi.setImmediateUpdate(true);
				// A late joiner always sees its first value as a first and immediate update,
				// whatever the original header said.
				vhi.setFirstUpdate(true);

				apvi.setHeader(vhi);

				pvl.valueReceived(parameter.getName(), apvi);
			} else {
				// A cached error is replayed with the fixed description instead of the one given
				// when it first occurred.
				pvl.exceptionOccured(parameter.getName(), STATIC_EXCEPTION_DESCRIPTION, (ParameterException) value);
			}
		}

	}
}
