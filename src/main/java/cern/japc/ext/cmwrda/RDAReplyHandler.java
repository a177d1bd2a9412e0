package cern.japc.ext.cmwrda;

import cern.cmw.CmwException;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.ReplyAdapter;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SubscriptionRequest;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.Parameters;
import cern.japc.SubscriptionProblemException;
import cern.japc.SubscriptionRecoveredException;
import cern.japc.support.DiagTrace;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the super-class for reply handlers of the RDA implementation. Basically, it
 * overrides the <code>disconnected</code>, <code>reconnected</code>, <code>cancelled</code>
 * and <code>handleError</code> methods of the <code>ReplyAdapter</code> class in order to
 * transform the events to the <em>JAPC</em> model as exceptions passed to the
 * exceptionOccured method of the listener.
 */

public abstract class RDAReplyHandler extends ReplyAdapter {

	/**
	 * Debug output is gated on this logger; the DiagTrace output below is controlled separately by
	 * the trace level.
	 */
	private static Log LOGGER = LogFactory.getLog(RDAReplyHandler.class);

	protected final Parameter parameter;

	protected final ParameterValueListener listener;

	/**
	 * The parameter may be null. Each event handler then rebuilds the name from the request's
	 * device and property. The listener receives every event, including connection events, through
	 * exceptionOccured.
	 */
	public RDAReplyHandler(Parameter parameter, ParameterValueListener exceptionListener) {
		this.parameter = parameter;
		this.listener = exceptionListener;
	}

	/**
	 * Called each time the subscription to the monitored property is lost.
	 * 
	 * @param request
	 *            the subscription that is disconnected.
	 */
	public void disconnected(SubscriptionRequest request) {
		DeviceHandle dh = request.getDeviceHandle();
		// A null parameter is allowed here. Any handler that calls parameter.getName() directly
		// cannot take null.
		String parameterName = parameter == null ? Parameters.buildParameterName(dh.getDeviceName(), request.getPropertyName())
				: parameter.getName();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("==> " + parameterName + "@" + request.getCycleSelector() + " disconnected");
		}

		// Bit 2 of the trace level enables per-event trace lines. Other bits are tested on their
		// own elsewhere.
		if ((DiagTrace.getTraceLevel() & 2) != 0) {
			DiagTrace.displayTrace(2, "RDA: " + parameterName + "@" + request.getCycleSelector() + " disconnected");
		}

		// Disconnection is reported to the listener as a SubscriptionProblemException, not thrown.
		// The RDA callback returns normally.
		listener.exceptionOccured(parameterName, "Disconnected",
						new SubscriptionProblemException("CMW: disconnected (" + parameterName + "@" + request.getCycleSelector() + ")"));
	}

	/**
	 * Called each time the subscription to the monitored property is recovered.
	 * 
	 * @param request
	 *            the subscription that is reconnected.
	 */
	public void reconnected(SubscriptionRequest request) {
		DeviceHandle dh = request.getDeviceHandle();
		String parameterName = parameter == null ? Parameters.buildParameterName(dh.getDeviceName(), request.getPropertyName())
				: parameter.getName();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("==> " + parameterName + "@" + request.getCycleSelector() + " reconnected");
		}

		if ((DiagTrace.getTraceLevel() & 2) != 0) {
			DiagTrace.displayTrace(2, "RDA: " + parameterName + "@" + request.getCycleSelector() + " reconnected");
		}

		// Recovery uses SubscriptionRecoveredException so listeners can tell it apart from the
		// problem reported when the connection dropped.
		listener.exceptionOccured(parameterName, "Reconnected", new SubscriptionRecoveredException("CMW: reconnected (" + parameterName + "@"
						+ request.getCycleSelector() + ")"));

	}

	/**
	 * Called when the subscription is cancelled.
	 */
	@Override
	public void cancelled(SubscriptionRequest request) {
		DeviceHandle dh = request.getDeviceHandle();
		String parameterName = parameter == null ? Parameters.buildParameterName(dh.getDeviceName(), request.getPropertyName())
				: parameter.getName();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("==> subscription to " + parameterName + "@" + request.getCycleSelector() + " cancelled");
		}

		if ((DiagTrace.getTraceLevel() & 2) != 0) {
			DiagTrace.displayTrace(2, "RDA: Subscription to " + parameterName + "@" + request.getCycleSelector() + " cancelled");
		}

		listener.exceptionOccured(parameterName, "Cancelled", new SubscriptionProblemException("CMW: subscription cancelled (" + parameterName + "@"
						+ request.getCycleSelector() + ")"));

	}

	/**
	 * Handles the errors that can occur during an asynchronous access such as
	 * <code>Get</code> or <code>Set</code> operations, passing the corresponding
	 * <em>JAPC</em> exception to the listener.
	 * 
	 * @param request
	 *            the request that failed with an error.
	 * @param exception
	 *            the CMW exception that describes the error.
	 */
	@Override
	public void handleError(Request request, CmwException exception) {
		DeviceHandle dh = request.getDeviceHandle();
		String parameterName = parameter == null ? Parameters.buildParameterName(dh.getDeviceName(), request.getPropertyName())
				: parameter.getName();
		// The CMW error is translated so the listener always receives a ParameterException. Its
		// cycle stamp is reused in the trace line.
		ParameterException pex = DataTranslator.createParameterException(parameterName, exception);

		listener.exceptionOccured(parameterName, "asynchronous operation on " + parameterName + "@" + request.getCycleSelector() + " failed",
						pex);

		// The trace is written after the listener call, so a listener that throws suppresses it.
		if ((DiagTrace.getTraceLevel() & 2) != 0) {
			DiagTrace.displayTrace(2, "RDA: " + parameterName + " (" + request.getCycleSelector() + " / " + pex.getCycleStamp()
							+ ") " + exception);
		}

	}
}
