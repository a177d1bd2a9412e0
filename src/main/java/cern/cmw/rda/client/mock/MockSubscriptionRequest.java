/*
 * Empty subscription request returned for each successful mock subscription.
 */
package cern.cmw.rda.client.mock;

import cern.cmw.rda.client.ISubscriptionRequest;

public class MockSubscriptionRequest implements ISubscriptionRequest {

	public MockSubscriptionRequest() {
	}

}
