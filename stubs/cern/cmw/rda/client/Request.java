/* Stand-in for the device middleware client (not the real library): a request made on a device property and cycle selector. */
package cern.cmw.rda.client;

public class Request {

	private final DeviceHandle deviceHandle;
	private final String propertyName;
	private final String cycleSelector;

	public Request(DeviceHandle deviceHandle, String propertyName, String cycleSelector) {
		this.deviceHandle = deviceHandle;
		this.propertyName = propertyName;
		this.cycleSelector = cycleSelector;
	}

	public DeviceHandle getDeviceHandle() {
		return deviceHandle;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getCycleSelector() {
		return cycleSelector;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + (deviceHandle == null ? null : deviceHandle.getDeviceName()) + "/" + propertyName + "@" + cycleSelector + "]";
	}
}
