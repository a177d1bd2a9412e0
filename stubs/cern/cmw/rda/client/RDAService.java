/* Stand-in for the device middleware client (not the real library): one in-process service, no network. */
package cern.cmw.rda.client;

import cern.accsoft.security.rba.RBAToken;
import cern.cmw.BadParameter;
import cern.cmw.BadToken;
import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.TokenExpired;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * init() gives the one service of the process. It keeps one DeviceHandle per device name (made on
 * first use) and one daemon dispatcher thread on which every ReplyHandler callback runs, in order.
 * The cmw.names setting is not used.
 */
public class RDAService implements IRDAService {

	/** The tag under which addTokenToCtx puts the access token into a context. */
	public static final String RBA_TOKEN_TAG = "rbaToken";

	/** The server name reported with a failed listSubscribe entry. */
	public static final String SERVER_NAME = "in-process";

	private static RDAService service;

	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "rda-dispatcher");
		thread.setDaemon(true);
		return thread;
	});

	private final Map<String, DeviceHandle> devices = new HashMap<>();
	private volatile byte[] rbacToken;

	private RDAService() {
	}

	public static synchronized RDAService init() {
		if (service == null) {
			service = new RDAService();
		}
		return service;
	}

	/**
	 * Returns a copy of ctx of the same kind (a null ctx gives a new Data) holding the token bytes
	 * under RBA_TOKEN_TAG; ctx itself is left unchanged.
	 */
	public static Data addTokenToCtx(Data ctx, byte[] token) {
		Data context = ctx == null ? new Data() : ctx.copy();
		context.insert(RBA_TOKEN_TAG, token);
		return context;
	}

	/** Reads token bytes: BadToken when they are not a token, TokenExpired when it has expired. */
	static RBAToken decodeToken(byte[] token) throws BadToken, TokenExpired {
		RBAToken decoded;
		try {
			decoded = RBAToken.decode(token);
		} catch (IllegalArgumentException e) {
			throw new BadToken("bad access token: " + e.getMessage());
		}
		if (decoded.isExpired()) {
			throw new TokenExpired("access token expired: " + decoded);
		}
		return decoded;
	}

	@Override
	public synchronized DeviceHandle getDeviceHandle(String deviceName) throws BadParameter {
		if (deviceName == null || deviceName.isEmpty()) {
			throw new BadParameter("no device name given");
		}
		return devices.computeIfAbsent(deviceName, name -> new DeviceHandle(this, name));
	}

	@Override
	public List<GetElement> listGet(List<String> names, String selector, Data context) throws BadParameter {
		checkNames(names);
		List<GetElement> result = new ArrayList<>(names.size());
		for (String name : names) {
			GetElement element = new GetElement();
			try {
				int slash = splitAt(name);
				element.value = getDeviceHandle(name.substring(0, slash)).get(name.substring(slash + 1), selector, context);
			} catch (CmwException e) {
				element.errorCause = errorText(e);
			}
			result.add(element);
		}
		return result;
	}

	@Override
	public List<String> listSet(List<String> names, List<Data> values, String selector, Data context) throws BadParameter {
		checkNames(names);
		if (values == null || values.size() != names.size()) {
			throw new BadParameter("listSet needs one value per name");
		}
		List<String> result = new ArrayList<>(names.size());
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			try {
				int slash = splitAt(name);
				getDeviceHandle(name.substring(0, slash)).set(name.substring(slash + 1), selector, values.get(i), context);
				result.add(null);
			} catch (CmwException e) {
				result.add(errorText(e));
			}
		}
		return result;
	}

	@Override
	public List<SubscriptionResult> listSubscribe(List<String> names, String selector, Data context, boolean onChange, ReplyHandler rh)
			throws BadParameter {
		checkNames(names);
		if (rh == null) {
			throw new BadParameter("no reply handler given");
		}
		List<SubscriptionResult> result = new ArrayList<>(names.size());
		for (String name : names) {
			SubscriptionResult element = new SubscriptionResult();
			try {
				int slash = splitAt(name);
				element.request = getDeviceHandle(name.substring(0, slash)).monitorOn(name.substring(slash + 1), selector, onChange, rh, context);
			} catch (CmwException e) {
				element.errorCause = errorText(e);
				element.serverName = SERVER_NAME;
			}
			result.add(element);
		}
		return result;
	}

	/** Ends every request; those that are not subscriptions of this service are reported at the end. */
	@Override
	public void listUnsubscribe(List<ISubscriptionRequest> requests) throws BadParameter {
		if (requests == null) {
			throw new BadParameter("no requests given");
		}
		List<String> failures = new ArrayList<>();
		for (ISubscriptionRequest request : requests) {
			if (!(request instanceof SubscriptionRequest subscription) || subscription.getDeviceHandle() == null) {
				failures.add("not a subscription of this service: " + request);
				continue;
			}
			try {
				subscription.getDeviceHandle().monitorOff(subscription);
			} catch (BadParameter e) {
				failures.add(e.getMessage());
			}
		}
		if (!failures.isEmpty()) {
			throw new BadParameter(String.join("; ", failures));
		}
	}

	/** Keeps the token after checking it (null clears it). */
	@Override
	public void setRBACToken(byte[] token) throws BadToken, TokenExpired {
		if (token == null) {
			rbacToken = null;
			return;
		}
		decodeToken(token);
		rbacToken = token.clone();
	}

	/** The token the middleware holds, as set by setRBACToken (null when none). */
	public byte[] getRBACToken() {
		byte[] token = rbacToken;
		return token == null ? null : token.clone();
	}

	void dispatch(Runnable callback) {
		dispatcher.execute(callback);
	}

	private static void checkNames(List<String> names) throws BadParameter {
		if (names == null) {
			throw new BadParameter("no names given");
		}
	}

	/** The index of the '/' between device and property. */
	private static int splitAt(String name) throws BadParameter {
		int slash = name == null ? -1 : name.indexOf('/');
		if (slash <= 0 || slash == name.length() - 1) {
			throw new BadParameter("not a DEVICE/PROPERTY name: " + name);
		}
		return slash;
	}

	private static String errorText(CmwException e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
