/* Stand-in for the device middleware client (not the real library): a ReplyHandler that ignores every callback. */
package cern.cmw.rda.client;

import cern.cmw.CmwException;
import cern.cmw.Data;

public class ReplyAdapter implements ReplyHandler {

	@Override
	public void handleReply(Request request, Data value) {
	}

	@Override
	public void done(SetRequest request) {
	}

	@Override
	public void disconnected(SubscriptionRequest request) {
	}

	@Override
	public void reconnected(SubscriptionRequest request) {
	}

	@Override
	public void cancelled(SubscriptionRequest request) {
	}

	@Override
	public void handleError(Request request, CmwException exception) {
	}
}
