/*
 * Handles replies to reads and subscriptions. Each RDA reply is translated into a JAPC value,
 * using a selector built from the request's cycle selector, and passed to the listener; it is then
 * optionally logged and traced. A set completion reaching this handler is reported to the listener
 * as a ParameterException, because a value was expected.
 */
package cern.japc.ext.cmwrda;

import cern.cmw.Data;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SetRequest;
import cern.japc.AcquiredParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.factory.ParameterValueFactory;
import cern.japc.support.DiagTrace;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValueListenerHandler extends RDAReplyHandler {

	private static Log LOGGER = LogFactory.getLog(ValueListenerHandler.class);

	public ValueListenerHandler(Parameter parameter, ParameterValueListener listener) {
		super(parameter, listener);
	}

	/**
	 * Handles one reply update (from subscription or GET), passing the converted value
	 * to the listener.
	 * 
	 * @param request
	 *            - request
	 * @param value
	 *            - new value
	 */
	public void handleReply(Request request, Data value) {
		AcquiredParameterValue v = DataTranslator.createParameterValue(value, ParameterValueFactory.newSelector(request.getCycleSelector()), parameter);
		// The listener receives the value before any logging or tracing, so these diagnostics
		// never delay delivery.
		listener.valueReceived(parameter.getName(), v);

		if (LOGGER.isDebugEnabled()) {
			// Flags are decoded only when debug logging is on. First update is tested before
			// immediate update, so a reply carrying both flags is logged as a first update only.
			int updateFlags = JapcRdaUtils.readUpdateFlags(value);

			if (JapcRdaUtils.isFirstUpdateFlag(updateFlags)) {
				LOGGER.debug("==> " + parameter.getName() + " FIRST UPDATE ");
			} else if (JapcRdaUtils.isImmediateUpdateFlag(updateFlags)) {
				LOGGER.debug("==> " + parameter.getName() + " IMMEDIATE UPDATE ");
			}

			LOGGER.debug("==> " + parameter.getName() + " (" + request.getCycleSelector() + " / " + v.getHeader().getCycleStamp() + ") "
							+ v.getValue().getString());
		}

		// Trace bit 2 enables the per-value line. The level 8 flag lines are reached only when bit
		// 2 is also set.
		if ((DiagTrace.getTraceLevel() & 2) != 0) {
			DiagTrace.displayTrace(2, "RDA: " + parameter.getName() + " (" + request.getCycleSelector() + " / "
							+ v.getHeader().getCycleStamp() + ") " + v.getValue().getString());
			int updateFlags = JapcRdaUtils.readUpdateFlags(value);
			if (JapcRdaUtils.isFirstUpdateFlag(updateFlags)) {
				DiagTrace.displayTrace(8, "RDA: " + parameter.getName() + " FIRST UPDATE ");
			} else if (JapcRdaUtils.isImmediateUpdateFlag(updateFlags)) {
				DiagTrace.displayTrace(8, "RDA: " + parameter.getName() + " IMMEDIATE UPDATE ");
			}
		}

	}

	/**
	 * Not expected when waiting for a value: reports an exception to the listener.
	 */
	public void done(SetRequest request) {
		// The error goes to the listener first and is then logged and traced; the cycle stamp is
		// shown as null because there is no value.
		ParameterException e = new ParameterException("done called when expecting a value!");
		listener.exceptionOccured(parameter.getName(), e.getMessage(), e);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("==> " + parameter.getName() + " (" + request.getCycleSelector() + " / null) done called when expecting a value!");
		}

		if ((DiagTrace.getTraceLevel() & 2) != 0) {
			DiagTrace.displayTrace(2, "RDA: " + parameter.getName() + " (" + request.getCycleSelector() + " / null) done called when expecting a value!");
		}
	}
}
