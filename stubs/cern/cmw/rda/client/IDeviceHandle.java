/* Stand-in for the device middleware client (not the real library): access to one device's properties. */
package cern.cmw.rda.client;

import cern.cmw.CmwException;
import cern.cmw.Data;

/**
 * The forms taking a ReplyHandler return at once and answer through the handler. The context, when
 * given, travels with the request (data filter, equipment data, access token).
 */
public interface IDeviceHandle {

	Data get(String property, String selector) throws CmwException;

	Data get(String property, String selector, Data context) throws CmwException;

	GetRequest get(String property, String selector, ReplyHandler rh) throws CmwException;

	GetRequest get(String property, String selector, Data context, ReplyHandler rh) throws CmwException;

	void set(String property, String selector, Data value) throws CmwException;

	void set(String property, String selector, Data value, Data context) throws CmwException;

	SetRequest set(String property, String selector, Data value, ReplyHandler rh) throws CmwException;

	SetRequest set(String property, String selector, Data value, Data context, ReplyHandler rh) throws CmwException;

	SubscriptionRequest monitorOn(String property, String selector, boolean onChange, ReplyHandler rh) throws CmwException;

	SubscriptionRequest monitorOn(String property, String selector, boolean onChange, ReplyHandler rh, Data context) throws CmwException;

	void monitorOff(SubscriptionRequest request) throws CmwException;
}
