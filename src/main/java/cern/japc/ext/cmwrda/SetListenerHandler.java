package cern.japc.ext.cmwrda;

import cern.cmw.Data;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SetRequest;
import cern.japc.AcquiredParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.factory.ParameterValueFactory;

/**
 * This class extends the <code>RDAReplyHandler</code> in order to provide the
 * reply handler for asynchronous set operations.
 */
public class SetListenerHandler extends RDAReplyHandler {

	/**
	 * Reply handler for asynchronous sets. The parameter must be non-null because both callbacks
	 * call getName().
	 */
	public SetListenerHandler(Parameter parameter, ParameterValueListener listener) {
		super(parameter, listener);
	}

	/**
	 * Should never be called for a set operation; reports an exception to the listener.
	 * 
	 * @param request
	 * @param value
	 */
	public synchronized void handleReply(Request request, Data value) {
		// Set replies arrive through done(). Reaching this method is reported to the listener as
		// an error rather than thrown.
		ParameterException e = new ParameterException("handleReply called on a Set operation !");
		listener.exceptionOccured(parameter.getName(), e.getMessage(), e);
	}

	/**
	 * Called when the set request has completed; passes the value that was set to the
	 * listener.
	 * 
	 * @param request
	 */
	public synchronized void done(SetRequest request) {
		// The value reported back is the one carried by the set request, tagged with that
		// request's cycle selector.
		AcquiredParameterValue v = DataTranslator.createParameterValue(request.getValue(), ParameterValueFactory.newSelector(request.getCycleSelector()),
						parameter);
		listener.valueReceived(parameter.getName(), v);
	}
}
