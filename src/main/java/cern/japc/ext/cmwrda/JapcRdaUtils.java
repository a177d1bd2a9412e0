package cern.japc.ext.cmwrda;

import cern.accsoft.security.rba.RBAToken;
import cern.cmw.Data;
import cern.cmw.TypeMismatch;
import cern.cmw.rda.client.RDAService;
import cern.japc.ParameterValue;
import cern.japc.Selector;
import cern.rba.util.lookup.RbaTokenLookup;

public class JapcRdaUtils {
	
	public final static String UPDATE_FLAGS_TAG = "updateFlags" ;

	private static final int UPDATE_FLAGS_FIRSTUPDATE_MASK = 0x1 ;
	private static final int UPDATE_FLAGS_IMMEDIATEUPDATE_MASK = 0x2 ;
	
	/**
	 * With no middle-tier token, ctx comes back unchanged and may be null. With a token, a null
	 * ctx is replaced by an empty Data, and the result of addTokenToCtx is returned.
	 */
	public static Data setRbaToken(Data ctx) {
		Data context = ctx;
		RBAToken rbaToken = RbaTokenLookup.findMiddleTierRbaToken();
		if (rbaToken != null) {
			if (context == null) {
				context = new Data();
			}
			context = RDAService.addTokenToCtx(context, rbaToken.getEncoded());
		}
		return context;
	}	

	

	/**
	 * Without a selector or data filter, the context holds only the token, or is null when there
	 * is no token either.
	 */
	public static Data createContextData(Selector selector) {
		ParameterValue filter = (selector == null) ? null : selector.getDataFilter();
		Data ctx = (filter == null) ? null : DataTranslator.createData(filter, null);
		return setRbaToken(ctx);
	}

	/**
	 * Null selector, null id, "ALL" or any id ending in ".ALL" (any case) yields "". Other ids
	 * keep their case, e.g. "x.all" gives "" and "x.User" gives "x.User".
	 */
	public static String convertSelectorAsString(Selector selector) {

		if (selector == null) {
			return "";
		}

		if (selector.getId() == null) {
			return "";
		}
		String selectorString = selector.getId().toUpperCase();
		if (selectorString.endsWith(".ALL") || "ALL".equals(selectorString)) {

			return "";
		}

		return selector.getId();

	}
	/**
	 * Returns the update flags found within the given data object.
	 * 
	 * @param data
	 *            the data object stemming from the reply of a subscribe call.
	 * @return the update flags found within the given data object, or <code>0</code> if there are none or they
	 *         are not an int.
	 */
	public static int readUpdateFlags(Data data) {
		// A flags entry that is not an int raises TypeMismatch, which falls through to the 0
		// default.
		if (data.contains(UPDATE_FLAGS_TAG)) {
			try {
				return data.get(UPDATE_FLAGS_TAG).extractInt();
			} catch (TypeMismatch e) {
				/* just ignore */
			}
		}
		return 0;
	}

	/**
	 * Determines whether the given update flags contain the immediate update flag.
	 * 
	 * @param updateFlags
	 *            the update flags.
	 * @return a boolean which is <code>true</code> exactly if the given update flags contain the immediate update flag.
	 */
	public static boolean isImmediateUpdateFlag(int updateFlags) {
		// Tests bit 0x2. Flags 3 carry both this flag and the first-update flag.
		return (updateFlags & UPDATE_FLAGS_IMMEDIATEUPDATE_MASK) != 0;
	}
	/**
	 * Determines whether the given update flags contain the first update flag.
	 * 
	 * @param updateFlags
	 *            the update flags.
	 * @return a boolean which is <code>true</code> exactly if the given update flags contain the first update flag.
	 */
	public static boolean isFirstUpdateFlag(int updateFlags) {
		return (updateFlags & UPDATE_FLAGS_FIRSTUPDATE_MASK) != 0;
	}


}
