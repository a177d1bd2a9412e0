/*
 * Simulates a device handle for tests. It counts each get, set, monitor-on and monitor-off call
 * and answers synchronous gets from a FIFO queue of scripted outcomes. The queue is filled with
 * setReturnValues or addReturnValues, and each entry is either a Data value to return or a checked
 * exception to throw. Synchronous gets and every monitorOn overload take one entry off the front,
 * while each set overload replaces the whole queue with the written value so a later get reads it
 * back. Asynchronous gets, monitorOff and reset leave the queue untouched, and reset only zeroes
 * the counters.
 */
package cern.cmw.rda.client.mock;

import cern.cmw.BadParameter;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.InternalException;
import cern.cmw.NoConnection;
import cern.cmw.NoPermission;
import cern.cmw.TimeOut;
import cern.cmw.rda.client.GetRequest;
import cern.cmw.rda.client.IDeviceHandle;
import cern.cmw.rda.client.ReplyHandler;
import cern.cmw.rda.client.SetRequest;
import cern.cmw.rda.client.SubscriptionRequest;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MockDeviceHandle implements IDeviceHandle {

	private final String deviceName;

	/**
	 * FIFO queue of scripted outcomes, always consumed from index 0; entries are Data values or
	 * exception instances to be thrown.
	 */
	private List<Object> returnValues = new LinkedList<Object>();

	/**
	 * Call counters, package-visible and also exposed through getters; every overload of one
	 * operation bumps the same counter.
	 */
	int numberOfGetRequests = 0;
	int numberOfSetRequests = 0;
	int numberOfMonitorOnRequests = 0;
	int numberOfMonitorOffRequests = 0;

	public MockDeviceHandle(String deviceName) {
		this.deviceName = deviceName;
	}

	public Data get(String property) throws BadParameter, TimeOut, NoConnection, InternalException, IOError, NoPermission {
		numberOfGetRequests++;
		return getReturnValue();
	}

	@Override
	public Data get(String property, String selector) throws BadParameter, TimeOut, NoConnection, InternalException, IOError, NoPermission {
		numberOfGetRequests++;
		return getReturnValue();
	}

	/**
	 * Asynchronous form: the call is counted but takes nothing from the queue, never invokes the
	 * handler, and returns null.
	 */
	public GetRequest get(String property, ReplyHandler rh) throws BadParameter, NoConnection, InternalException {
		numberOfGetRequests++;
		return null;
	}

	@Override
	public Data get(String property, String selector, Data context) throws BadParameter, TimeOut, NoConnection, IOError, InternalException, NoPermission {
		numberOfGetRequests++;
		return getReturnValue();
	}

	@Override
	public GetRequest get(String property, String selector, ReplyHandler rh) throws BadParameter, NoConnection, InternalException {
		numberOfGetRequests++;
		return null;
	}

	@Override
	public GetRequest get(String property, String selector, Data context, ReplyHandler rh) throws BadParameter, NoConnection, InternalException {
		numberOfGetRequests++;
		return null;
	}

	public String getClassName() throws TimeOut, NoConnection, InternalException {
		return null;
	}

	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public void monitorOff(SubscriptionRequest request) throws BadParameter, TimeOut {
		numberOfMonitorOffRequests++;
	}

	/**
	 * Counts the call and lets the next queued entry decide between success and failure; the
	 * returned request is null even on success.
	 */
	public SubscriptionRequest monitorOn(String property, boolean onChange, ReplyHandler rh) throws BadParameter, NoConnection, TimeOut, IOError, InternalException, NoPermission {
		numberOfMonitorOnRequests++;
		checkReturnValueForSubscription();
		return null;
	}

	@Override
	public SubscriptionRequest monitorOn(String property, String selector, boolean onChange, ReplyHandler rh) throws BadParameter, NoConnection, TimeOut, IOError, InternalException, NoPermission {
		numberOfMonitorOnRequests++;
		checkReturnValueForSubscription();
		return null;
	}

	@Override
	public SubscriptionRequest monitorOn(String property, String selector, boolean onChange, ReplyHandler rh, Data context) throws BadParameter, NoConnection, TimeOut, IOError, InternalException, NoPermission {
		numberOfMonitorOnRequests++;
		checkReturnValueForSubscription();
		return null;
	}

	public void set(String property, Data value) throws BadParameter, TimeOut, NoConnection, IOError, InternalException, NoPermission {
		numberOfSetRequests++;
		// Replaces any queued entries, so the written value becomes the only answer for the next
		// get. Example: with queue [a, timeout], set(x) leaves [x]; get returns x, and the get
		// after that throws the No value IOError.
		setReturnValue(value);
	}

	@Override
	public void set(String property, String selector, Data value) throws BadParameter, TimeOut, NoConnection, IOError, InternalException, NoPermission {
		numberOfSetRequests++;
		setReturnValue(value);
	}

	public SetRequest set(String property, Data value, ReplyHandler rh) throws BadParameter, NoConnection, InternalException, NoPermission {
		numberOfSetRequests++;
		setReturnValue(value);
		return null;
	}

	@Override
	public void set(String property, String selector, Data value, Data context) throws BadParameter, TimeOut, NoConnection, IOError, InternalException, NoPermission {
		numberOfSetRequests++;
		setReturnValue(value);
	}

	@Override
	public SetRequest set(String property, String selector, Data value, ReplyHandler rh) throws BadParameter, NoConnection, InternalException {
		numberOfSetRequests++;
		setReturnValue(value);
		return null;
	}

	@Override
	public SetRequest set(String property, String selector, Data value, Data context, ReplyHandler rh) throws BadParameter, NoConnection, InternalException {
		numberOfSetRequests++;
		setReturnValue(value);
		return null;
	}

	/**
	 * Pending entries are discarded first, then the given ones are appended in order.
	 */
	public void setReturnValues(Object... values) {
		this.returnValues.clear();
		addReturnValues(values);
	}

	public void addReturnValues(Object... values) {
		this.returnValues.addAll(Arrays.asList(values));
	}

	/**
	 * Only the counters are cleared; scripted entries still in the queue remain for the next call.
	 */
	public void reset() {
		numberOfGetRequests = 0;
		numberOfSetRequests = 0;
		numberOfMonitorOnRequests = 0;
		numberOfMonitorOffRequests = 0;
	}

	private Data getReturnValue() throws BadParameter, TimeOut, NoConnection, InternalException, IOError, NoPermission {
		// An empty queue simulates a failed read rather than returning null.
		if (returnValues.isEmpty()) {
			throw new IOError("Simulated", 0, "No value");
		}

		// Removing the head makes each entry one-shot: setReturnValues(d1, d2) yields d1 on the
		// first get and d2 on the second.
		final Object value = returnValues.remove(0);
		if (value instanceof BadParameter) {
			throw (BadParameter) value;
		}
		if (value instanceof TimeOut) {
			throw (TimeOut) value;
		}
		if (value instanceof NoConnection) {
			throw (NoConnection) value;
		}
		if (value instanceof IOError) {
			throw (IOError) value;
		}
		if (value instanceof NoPermission){
			throw (NoPermission) value;
		}
		if (value instanceof Data) {
			return (Data) value;
		}

		// Any other type ends up here, including an InternalException instance, reported as an
		// InternalException naming its class.
		throw new InternalException("Unrecognized data: " + value.getClass().getName());
	}

	private void checkReturnValueForSubscription() throws BadParameter, TimeOut, NoConnection, InternalException, IOError, NoPermission {
		// Unlike getReturnValue, an empty queue here means the subscription succeeds.
		if (returnValues.isEmpty()) {
			return;
		}

		final Object value = returnValues.remove(0);
		if (value instanceof BadParameter) {
			throw (BadParameter) value;
		}
		if (value instanceof TimeOut) {
			throw (TimeOut) value;
		}
		if (value instanceof NoConnection) {
			throw (NoConnection) value;
		}
		if (value instanceof IOError) {
			throw (IOError) value;
		}
		if (value instanceof NoPermission){
			throw (NoPermission) value;
		}
		// A queued Data is consumed without being delivered, so it only marks one successful
		// subscription.
		if (value instanceof Data) {
			return;
		}

		throw new InternalException("Unrecognized data: " + value.getClass().getName());
	}

	private void setReturnValue(Data value) {
		this.returnValues.clear();
		this.returnValues.add(value);
	}

	public int getNumberOfGetRequests() {
		return numberOfGetRequests;
	}

	public int getNumberOfSetRequests() {
		return numberOfSetRequests;
	}

	public int getNumberOfMonitorOnRequests() {
		return numberOfMonitorOnRequests;
	}

	public int getNumberOfMonitorOffRequests() {
		return numberOfMonitorOffRequests;
	}

}
