/* Stand-in for the device middleware client (not the real library): the service that hands out devices and makes list requests. */
package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.NoPermission;

import java.util.List;

/**
 * The list calls take names "DEVICE/PROPERTY" and answer one entry per name, in order; the failure
 * of one name is reported in its own entry.
 */
public interface IRDAService {

	/** One name's answer to listGet: the value, or the error text. */
	public static class GetElement {
		public Data value;
		public String errorCause;
	}

	/** One name's answer to listSubscribe: the request, or the error text and the server asked. */
	public static class SubscriptionResult {
		public ISubscriptionRequest request;
		public String errorCause;
		public String serverName;
	}

	IDeviceHandle getDeviceHandle(String deviceName) throws CmwException;

	List<GetElement> listGet(List<String> names, String selector, Data context) throws CmwException;

	/** One String per name: null when done, else the error text. */
	List<String> listSet(List<String> names, List<Data> values, String selector, Data context) throws CmwException;

	List<SubscriptionResult> listSubscribe(List<String> names, String selector, Data context, boolean onChange, ReplyHandler rh) throws CmwException;

	void listUnsubscribe(List<ISubscriptionRequest> requests) throws BadParameter;

	/** The client's access token, handed to the middleware; null clears it. */
	void setRBACToken(byte[] token) throws NoPermission;
}
