/* Stand-in for the device middleware client (not the real library): a subscription to a device property and cycle selector. */
package cern.cmw.rda.client;

public class SubscriptionRequest extends Request implements ISubscriptionRequest {

	public SubscriptionRequest(DeviceHandle deviceHandle, String propertyName, String cycleSelector) {
		super(deviceHandle, propertyName, cycleSelector);
	}
}
