/* Stand-in for the device middleware client (not the real library): an asynchronous set, carrying the value set. */
package cern.cmw.rda.client;

import cern.cmw.Data;

public class SetRequest extends Request {

	private final Data value;

	public SetRequest(DeviceHandle deviceHandle, String propertyName, String cycleSelector, Data value) {
		super(deviceHandle, propertyName, cycleSelector);
		this.value = value;
	}

	/** The value that was set. */
	public Data getValue() {
		return value;
	}
}
