/* Stand-in for the role-based access library (not the real library): the signed-in client token, held in memory. */
package cern.rba.util.holder;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenExpiredException;
import cern.accsoft.security.rba.TokenFormatException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * setRbaToken is the sign-in (null signs out): the token is kept and handed to every listener.
 */
public final class ClientTierSubjectHolder {

	private static final List<ClientTierRbaTokenChangeListener> listeners = new CopyOnWriteArrayList<>();

	private static volatile RBAToken rbaToken;

	private ClientTierSubjectHolder() {
	}

	public static void addRbaTokenChangeListener(ClientTierRbaTokenChangeListener listener) {
		listeners.add(listener);
	}

	/** The signed-in token, or null when nobody is signed in. */
	public static RBAToken getRbaToken() {
		return rbaToken;
	}

	/**
	 * Keeps the token, then tells every listener, in the order they were added. A listener's
	 * failure does not stop the others; the first one is thrown once all were told.
	 */
	public static void setRbaToken(RBAToken token) throws TokenFormatException, TokenExpiredException {
		rbaToken = token;
		Exception first = null;
		for (ClientTierRbaTokenChangeListener listener : listeners) {
			try {
				listener.rbaTokenChanged(token);
			} catch (TokenFormatException | TokenExpiredException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		if (first instanceof TokenFormatException) {
			throw (TokenFormatException) first;
		}
		if (first instanceof TokenExpiredException) {
			throw (TokenExpiredException) first;
		}
	}
}
