/* Stand-in for the parameter framework's host side (not the real library): controls one subscription. */
package cern.japc;

public interface SubscriptionHandle {

	void startMonitoring() throws ParameterException;

	void stopMonitoring();

	boolean isMonitoring();
}
