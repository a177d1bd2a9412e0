/* Stand-in for the device middleware client (not the real library): the callbacks of asynchronous requests and subscriptions. */
package cern.cmw.rda.client;

import cern.cmw.CmwException;
import cern.cmw.Data;

/**
 * The service calls these on its one dispatcher thread, in the order the events happened.
 */
public interface ReplyHandler {

	/** A value: the answer of a get, or an update of a subscription. */
	void handleReply(Request request, Data value);

	/** A set has been done. */
	void done(SetRequest request);

	void disconnected(SubscriptionRequest request);

	void reconnected(SubscriptionRequest request);

	void cancelled(SubscriptionRequest request);

	/** A request failed. */
	void handleError(Request request, CmwException exception);
}
