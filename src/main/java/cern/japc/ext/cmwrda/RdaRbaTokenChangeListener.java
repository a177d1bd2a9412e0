package cern.japc.ext.cmwrda;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenExpiredException;
import cern.accsoft.security.rba.TokenFormatException;
import cern.cmw.BadToken;
import cern.cmw.NoPermission;
import cern.cmw.TokenExpired;
import cern.rba.util.holder.ClientTierRbaTokenChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the listener needed to be notified
 * in case the RBA's token gets changed on the client side.
 */
public class RdaRbaTokenChangeListener implements ClientTierRbaTokenChangeListener {

	private static final Log log = LogFactory.getLog(RdaRbaTokenChangeListener.class);

	/**
	 * Implementation of {@link ClientTierRbaTokenChangeListener#rbaTokenChanged(RBAToken)}<br>
	 * Passes the new token to the CMW device factory.
	 */
	public void rbaTokenChanged(RBAToken rbaToken) throws TokenFormatException, TokenExpiredException {
		// CMW token errors are mapped to the RBA exceptions this listener may throw. NoPermission
		// is only logged, so the method then returns normally.
		try {
			DeviceFactory.getInstance().setRbaToken(rbaToken);
			// Logged only after the device factory accepted the token.
			if (log.isInfoEnabled()) {
				log.info("New RBA Token was set to CMW: " + rbaToken);
			}
		} catch (BadToken bt) {
			throw new TokenFormatException(bt.getMessage(), bt);
		} catch (TokenExpired te) {
			throw new TokenExpiredException(te.getMessage(), te);
		} catch (NoPermission e) {
			// logged only, not propagated
			log.error(e, e);
		}
	}

}
