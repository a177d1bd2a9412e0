/* Stand-in for the device middleware client (not the real library): an asynchronous get. */
package cern.cmw.rda.client;

public class GetRequest extends Request {

	public GetRequest(DeviceHandle deviceHandle, String propertyName, String cycleSelector) {
		super(deviceHandle, propertyName, cycleSelector);
	}
}
