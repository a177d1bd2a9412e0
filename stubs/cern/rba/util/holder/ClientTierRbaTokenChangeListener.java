/* Stand-in for the role-based access library (not the real library): told when the signed-in token changes. */
package cern.rba.util.holder;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenExpiredException;
import cern.accsoft.security.rba.TokenFormatException;

public interface ClientTierRbaTokenChangeListener {

	/** The token is null when the user signed out. */
	void rbaTokenChanged(RBAToken rbaToken) throws TokenFormatException, TokenExpiredException;
}
