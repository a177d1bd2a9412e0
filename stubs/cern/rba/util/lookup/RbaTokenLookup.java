/* Stand-in for the role-based access library (not the real library): the middle-tier token, held in memory. */
package cern.rba.util.lookup;

import cern.accsoft.security.rba.RBAToken;

public final class RbaTokenLookup {

	private static volatile RBAToken middleTierRbaToken;

	private RbaTokenLookup() {
	}

	/** The middle-tier token, or null when none is set. */
	public static RBAToken findMiddleTierRbaToken() {
		return middleTierRbaToken;
	}

	/** Sets the middle-tier token; null clears it. */
	public static void setMiddleTierRbaToken(RBAToken token) {
		middleTierRbaToken = token;
	}
}
