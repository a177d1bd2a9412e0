/*
 * Keeps one process-wide RDA service and one device handle per device name, counting how many
 * callers hold each handle. getInstance builds the singleton lazily: it first gives the
 * name-server property a default, then the constructor picks the mock or the real service from a
 * system property. createDevice and destroyDevice raise and lower a per-name usage count under the
 * factory's lock. setRbaToken passes the encoded token, or null, straight to the service.
 */
package cern.japc.ext.cmwrda;

import cern.accsoft.security.rba.RBAToken;
import cern.cmw.CmwException;
import cern.cmw.NoPermission;
import cern.cmw.rda.client.IDeviceHandle;
import cern.cmw.rda.client.IRDAService;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.mock.MockRDAService;

import java.util.HashMap;

public class DeviceFactory {

	public static final String SYSPROP_SIMULATED = "cern.japc.ext.cmwrda.simulated";

	private static DeviceFactory deviceFactory;

	private IRDAService rdaService;
	private HashMap<String, DeviceWrapper> deviceMap = new HashMap<String, DeviceWrapper>();

	private DeviceFactory() {

		// Boolean.getBoolean is true only when the property exists and equals "true" ignoring
		// case, so an absent or misspelled value selects the real service.
		boolean simulationMode = Boolean.getBoolean(SYSPROP_SIMULATED);
		rdaService = (simulationMode) ? MockRDAService.init() : (IRDAService) RDAService.init();
	}

	/**
	 * Static synchronization makes the null check and the construction atomic, so concurrent first
	 * callers share a single factory and a single service.
	 */
	public static synchronized DeviceFactory getInstance() {

		if (deviceFactory == null) {
			// Fall back to a default name server if cmw.names is not configured
			String cmwConfig = System.getProperty("cmw.names");
			if (cmwConfig == null) {
				// Runs before the constructor, so the property is already set when the service is
				// initialised; a value the caller already configured is left unchanged.
				System.setProperty("cmw.names", "cmw-names.example:5020");
			}
			deviceFactory = new DeviceFactory();
		}

		return deviceFactory;
	}

	public IRDAService getRdaService() {
		return rdaService;
	}

	public IDeviceHandle createDevice(String deviceName) throws CmwException {
		return getOrCreateWrapper(deviceName).getDevice();
	}

	/**
	 * Only decrements the usage count: the wrapper stays in the map, so a later createDevice for
	 * the same name gets the same handle back and raises the count again. An unknown name is
	 * ignored.
	 */
	public void destroyDevice(String deviceName) {
		DeviceWrapper wrapper = getWrapper(deviceName);
		if (wrapper != null) {
			wrapper.releaseDevice();
		}
	}

	public void setRbaToken(RBAToken rbaToken) throws NoPermission {

		rdaService.setRBACToken(rbaToken == null ? null : rbaToken.getEncoded());
	}

	private synchronized final DeviceWrapper getWrapper(String name) {
		return deviceMap.get(name);
	}

	/**
	 * Lookup and insert happen under one lock, so two threads asking for the same name get one
	 * wrapper. A new wrapper starts at 1 and a found one goes up by 1. If getDeviceHandle throws
	 * in the constructor, nothing is put in the map.
	 */
	private synchronized final DeviceWrapper getOrCreateWrapper(String name) throws CmwException {

		DeviceWrapper wrapper = getWrapper(name);

		if (wrapper == null) {
			wrapper = new DeviceWrapper(name);
			deviceMap.put(name, wrapper);
		} else {
			wrapper.usageCount++;
		}

		return wrapper;
	}

	private class DeviceWrapper {

		private IDeviceHandle device;
		private int usageCount;

		private String name;

		public DeviceWrapper(String name) throws CmwException {

			this.name = name;
			usageCount = 1;
			device = rdaService.getDeviceHandle(name);
		}

		public IDeviceHandle getDevice() {
			return device;
		}

		public String getName() {
			return name;
		}

		public int getUsageCount() {
			return usageCount;
		}

		public void releaseDevice() {
			// The count stops at zero, so extra releases cannot push it negative.
			if (usageCount > 0) {
				usageCount--;
			}
		}

	}

}
