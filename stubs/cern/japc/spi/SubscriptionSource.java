/* Stand-in for the parameter framework's host side (not the real library): what a subscription handle starts and stops. */
package cern.japc.spi;

import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;

public interface SubscriptionSource {

	void initializeSubscriptionSource(ParameterValueListener listener);

	void startSubscription() throws ParameterException;

	void stopSubscription();
}
