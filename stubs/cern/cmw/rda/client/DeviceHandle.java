/* Stand-in for the device middleware client (not the real library): an in-process device keeping the last value set. */
package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.BadToken;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.NoPermission;
import cern.cmw.TokenExpired;
import cern.cmw.TypeMismatch;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the last Data set per property and cycle selector (a null selector is ""). A get answers a
 * copy of it, or an IOError when nothing was set. A set hands a copy to every active subscription
 * of the same property and selector, with "updateFlags" = 0; monitorOn hands the current value at
 * once with "updateFlags" = 1. Handlers are called on the service's dispatcher thread. A context
 * carrying an access token (RDAService.addTokenToCtx) is checked before the call goes on: BadToken or
 * TokenExpired is thrown.
 * Devices come from RDAService.getDeviceHandle.
 */
public class DeviceHandle implements IDeviceHandle {

	/** The code of the IOError for a property and selector that has no value. */
	public static final int NO_VALUE_CODE = 1;

	private static final String UPDATE_FLAGS_TAG = "updateFlags";
	private static final int FIRST_UPDATE = 1;

	private record Key(String property, String selector) {
	}

	private final RDAService service;
	private final String deviceName;
	private final Map<Key, Data> values = new HashMap<>();
	private final Map<SubscriptionRequest, ReplyHandler> subscriptions = new LinkedHashMap<>();
	private Data lastContext;

	DeviceHandle(RDAService service, String deviceName) {
		this.service = service;
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	/** A copy of the context of the last get, set or monitorOn on this device (null if it had none). */
	public synchronized Data getLastContext() {
		return lastContext;
	}

	@Override
	public Data get(String property, String selector) throws BadParameter, IOError {
		checkProperty(property);
		synchronized (this) {
			lastContext = null;
			return read(property, selector);
		}
	}

	@Override
	public Data get(String property, String selector, Data context) throws BadParameter, IOError, NoPermission {
		checkProperty(property);
		synchronized (this) {
			keepContext(context);
			checkToken(context);
			return read(property, selector);
		}
	}

	@Override
	public GetRequest get(String property, String selector, ReplyHandler rh) throws BadParameter, NoPermission {
		return get(property, selector, null, rh);
	}

	@Override
	public GetRequest get(String property, String selector, Data context, ReplyHandler rh) throws BadParameter, NoPermission {
		checkProperty(property);
		checkHandler(rh);
		GetRequest request = new GetRequest(this, property, selector);
		synchronized (this) {
			keepContext(context);
			checkToken(context);
			try {
				Data value = read(property, selector);
				service.dispatch(() -> rh.handleReply(request, value));
			} catch (IOError e) {
				service.dispatch(() -> rh.handleError(request, e));
			}
		}
		return request;
	}

	@Override
	public void set(String property, String selector, Data value) throws BadParameter {
		checkProperty(property);
		checkValue(value);
		synchronized (this) {
			lastContext = null;
			store(property, selector, value);
		}
	}

	@Override
	public void set(String property, String selector, Data value, Data context) throws BadParameter, NoPermission {
		checkProperty(property);
		checkValue(value);
		synchronized (this) {
			keepContext(context);
			checkToken(context);
			store(property, selector, value);
		}
	}

	@Override
	public SetRequest set(String property, String selector, Data value, ReplyHandler rh) throws BadParameter, NoPermission {
		return set(property, selector, value, null, rh);
	}

	@Override
	public SetRequest set(String property, String selector, Data value, Data context, ReplyHandler rh) throws BadParameter, NoPermission {
		checkProperty(property);
		checkValue(value);
		checkHandler(rh);
		SetRequest request = new SetRequest(this, property, selector, value.copy());
		synchronized (this) {
			keepContext(context);
			checkToken(context);
			store(property, selector, value);
			service.dispatch(() -> rh.done(request));
		}
		return request;
	}

	@Override
	public SubscriptionRequest monitorOn(String property, String selector, boolean onChange, ReplyHandler rh) throws BadParameter {
		checkProperty(property);
		checkHandler(rh);
		synchronized (this) {
			lastContext = null;
			return subscribe(property, selector, rh);
		}
	}

	@Override
	public SubscriptionRequest monitorOn(String property, String selector, boolean onChange, ReplyHandler rh, Data context)
			throws BadParameter, NoPermission {
		checkProperty(property);
		checkHandler(rh);
		synchronized (this) {
			keepContext(context);
			checkToken(context);
			return subscribe(property, selector, rh);
		}
	}

	/** Ends the subscription: no more deliveries, including those already queued. Ending it twice does nothing. */
	@Override
	public synchronized void monitorOff(SubscriptionRequest request) throws BadParameter {
		if (request == null || request.getDeviceHandle() != this) {
			throw new BadParameter("not a subscription of device " + deviceName + ": " + request);
		}
		subscriptions.remove(request);
	}

	private Data read(String property, String selector) throws IOError {
		Data value = values.get(key(property, selector));
		if (value == null) {
			throw new IOError("device", NO_VALUE_CODE, "no value set for " + deviceName + "/" + property + "@" + selector);
		}
		return value.copy();
	}

	private void store(String property, String selector, Data value) {
		Key key = key(property, selector);
		Data stored = value.copy();
		values.put(key, stored);
		for (Map.Entry<SubscriptionRequest, ReplyHandler> subscription : subscriptions.entrySet()) {
			SubscriptionRequest request = subscription.getKey();
			if (key.equals(key(request.getPropertyName(), request.getCycleSelector()))) {
				deliver(request, subscription.getValue(), stored, 0);
			}
		}
	}

	private SubscriptionRequest subscribe(String property, String selector, ReplyHandler rh) {
		SubscriptionRequest request = new SubscriptionRequest(this, property, selector);
		subscriptions.put(request, rh);
		Data current = values.get(key(property, selector));
		if (current != null) {
			deliver(request, rh, current, FIRST_UPDATE);
		}
		return request;
	}

	/** Queues a copy of value flagged with updateFlags; it is dropped if the subscription ended meanwhile. */
	private void deliver(SubscriptionRequest request, ReplyHandler rh, Data value, int updateFlags) {
		Data update = value.copy();
		update.insert(UPDATE_FLAGS_TAG, updateFlags);
		service.dispatch(() -> {
			if (isActive(request)) {
				rh.handleReply(request, update);
			}
		});
	}

	private synchronized boolean isActive(SubscriptionRequest request) {
		return subscriptions.containsKey(request);
	}

	private void keepContext(Data context) {
		lastContext = context == null ? null : context.copy();
	}

	private static void checkToken(Data context) throws BadToken, TokenExpired {
		if (context == null || !context.contains(RDAService.RBA_TOKEN_TAG)) {
			return;
		}
		try {
			RDAService.decodeToken(context.get(RDAService.RBA_TOKEN_TAG).extractByteArray());
		} catch (TypeMismatch e) {
			throw new BadToken("the access token in the context is not bytes: " + e.getMessage());
		}
	}

	private static Key key(String property, String selector) {
		return new Key(property, selector == null ? "" : selector);
	}

	private static void checkProperty(String property) throws BadParameter {
		if (property == null || property.isEmpty()) {
			throw new BadParameter("no property name given");
		}
	}

	private static void checkValue(Data value) throws BadParameter {
		if (value == null) {
			throw new BadParameter("no value given");
		}
	}

	private static void checkHandler(ReplyHandler rh) throws BadParameter {
		if (rh == null) {
			throw new BadParameter("no reply handler given");
		}
	}

	@Override
	public String toString() {
		return "DeviceHandle[" + deviceName + "]";
	}
}
