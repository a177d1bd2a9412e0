/*
 * Simulates the RDA service for tests by routing list operations to per-device MockDeviceHandle
 * instances and recording what was requested. listGet and listSubscribe split each parameter name
 * into device and property, fetch or create the handle for that device, and turn each handle
 * outcome into one result entry, capturing exceptions as error text. listSet never touches a
 * handle and returns a preset list. Counters and the last parameter-name list are kept for
 * assertions; reset clears them but keeps the handles.
 */
package cern.cmw.rda.client.mock;

import cern.cmw.BadParameter;
import cern.cmw.BadToken;
import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.InternalException;
import cern.cmw.TokenExpired;
import cern.cmw.rda.client.IDeviceHandle;
import cern.cmw.rda.client.IRDAService;
import cern.cmw.rda.client.ISubscriptionRequest;
import cern.cmw.rda.client.ReplyHandler;
import cern.japc.spi.ParameterUrlImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MockRDAService implements IRDAService {

	/**
	 * Shared instance created lazily by init; later calls return the same object, so its handles
	 * and counters persist across callers.
	 */
	private static MockRDAService singleton = null;

	public static MockRDAService init() {
		if (singleton == null) {
			singleton = new MockRDAService();
		}

		return singleton;
	}

	private int numberOfListGetRequests = 0;
	private int numberOfListSetRequests = 0;
	private int numberOfListMonitorOnPeriodicRequests = 0;
	private int numberOfListMonitorOnOnChangeRequests = 0;
	private int numberOfListMonitorOffRequests = 0;

	/**
	 * Holds the caller's list reference from the latest listGet, listSet or listSubscribe, not a
	 * copy.
	 */
	private List<String> lastArrayOperationParamNames;

	/**
	 * Returned as-is by listSet; null until setRequestedArraySetResult is called.
	 */
	private List<String> requestedArraySetResult;

	/**
	 * One handle per device name, so a test can fetch a handle through getDeviceHandle and queue
	 * outcomes before the list call that uses it.
	 */
	private Map<String, MockDeviceHandle> deviceHandles = new HashMap<String, MockDeviceHandle>();

	@Override
	public IDeviceHandle getDeviceHandle(String deviceName) throws BadParameter {
		MockDeviceHandle dh = deviceHandles.get(deviceName);
		if (dh == null) {
			dh = new MockDeviceHandle(deviceName);
			deviceHandles.put(deviceName, dh);
		}

		return dh;
	}

	public IDeviceHandle getDeviceHandle(String deviceName, String serverName) throws BadParameter, InternalException {
		throw new UnsupportedOperationException("not supported");
	}

	public List<GetElement> listGet(List<String> paramNames, String selector) throws BadParameter {
		return listGet(paramNames, selector, null);
	}

	@Override
	public List<GetElement> listGet(List<String> paramNames, String selector, Data context) throws BadParameter {
		numberOfListGetRequests++;
		lastArrayOperationParamNames = paramNames;

		// Results keep the order of paramNames. Each entry takes one queued outcome from its
		// device's handle, so two parameters on the same device read successive entries from that
		// single handle.
		final List<GetElement> result = new ArrayList<IRDAService.GetElement>(paramNames.size());
		for (String paramName : paramNames) {
			ParameterUrlImpl parameterUrl = new ParameterUrlImpl(paramName);
			String deviceName = parameterUrl.getDeviceName();

			IDeviceHandle dh = getDeviceHandle(deviceName);
			GetElement ge = new GetElement();
			try {
				Data data = dh.get(parameterUrl.getPropertyName(), selector, context);
				ge.value = data;
			} catch (CmwException cmwe) {
				ge.errorCause = cmwe.getMessage();
			}

			result.add(ge);
		}

		return result;
	}

	public List<String> listSet(List<String> paramNames, List<Data> values, String cycleSelector) throws BadParameter {
		return listSet(paramNames, values, cycleSelector, null);
	}

	@Override
	public List<String> listSet(List<String> paramNames, List<Data> values, String cycleSelector, Data context) throws BadParameter {
		numberOfListSetRequests++;
		lastArrayOperationParamNames = paramNames;

		return requestedArraySetResult;
	}

	public List<SubscriptionResult> listSubscribe(List<String> paramNames, String selector, ReplyHandler rh) throws BadParameter, InternalException {
		return listSubscribe(paramNames, selector, null, rh);
	}

	public List<SubscriptionResult> listSubscribe(List<String> paramNames, String selector, Data context, ReplyHandler rh) throws BadParameter, InternalException {
		// Defaults to periodic mode, so calls through this overload raise the periodic counter.
		return listSubscribe(paramNames, selector, context, false, rh);
	}

	@Override
	public List<SubscriptionResult> listSubscribe(List<String> paramNames, String selector, Data context, boolean onChange, ReplyHandler rh) throws BadParameter, InternalException {
		// Modes are counted once per call, not once per parameter.
		if (onChange) {
			numberOfListMonitorOnOnChangeRequests++;
		} else {
			numberOfListMonitorOnPeriodicRequests++;
		}
		lastArrayOperationParamNames = paramNames;

		final List<SubscriptionResult> result = new ArrayList<IRDAService.SubscriptionResult>(paramNames.size());
		for (String paramName : paramNames) {
			ParameterUrlImpl parameterUrl = new ParameterUrlImpl(paramName);
			String deviceName = parameterUrl.getDeviceName();

			IDeviceHandle dh = getDeviceHandle(deviceName);
			SubscriptionResult sr = new SubscriptionResult();
			try {
				dh.monitorOn(parameterUrl.getPropertyName(), selector, onChange, rh, context);
				// A fresh request object for each successful parameter; it keeps no link to the
				// handle.
				sr.request = new MockSubscriptionRequest();
			} catch (CmwException cmwe) {
				sr.request = null;
				sr.errorCause = cmwe.getMessage();
				// On failure the entry gets the error text and a fixed server name, with no
				// request.
				sr.serverName = "server12345";
			}

			result.add(sr);
		}

		return result;
	}

	@Override
	public void listUnsubscribe(List<ISubscriptionRequest> requests) {
		// Counts calls only; the given requests are not inspected.
		numberOfListMonitorOffRequests++;
	}

	@Override
	public void setRBACToken(byte[] token) throws BadToken, TokenExpired {
	}

	public Set<String> getOutgoingConnectionNames() {
		throw new UnsupportedOperationException("not supported");
	}

	/**
	 * Device handles and the preset listSet result survive this reset; each handle's counters must
	 * be reset separately.
	 */
	public void reset() {
		numberOfListGetRequests = 0;
		numberOfListSetRequests = 0;
		numberOfListMonitorOnPeriodicRequests = 0;
		numberOfListMonitorOnOnChangeRequests = 0;
		numberOfListMonitorOffRequests = 0;

		lastArrayOperationParamNames = null;
	}

	public int getNumberOfListGetRequests() {
		return numberOfListGetRequests;
	}

	public int getNumberOfListSetRequests() {
		return numberOfListSetRequests;
	}

	public int getNumberOfListMonitorOnPeriodicRequests() {
		return numberOfListMonitorOnPeriodicRequests;
	}

	public int getNumberOfListMonitorOnOnChangeRequests() {
		return numberOfListMonitorOnOnChangeRequests;
	}

	public int getNumberOfListMonitorOffRequests() {
		return numberOfListMonitorOffRequests;
	}

	public List<String> getLastArrayOperationParamNames() {
		return lastArrayOperationParamNames;
	}

	public void setRequestedArraySetResult(List<String> requestedArraySetResult) {
		this.requestedArraySetResult = requestedArraySetResult;
	}
}
