/*
 * Checks that the RBA token held by ClientTierSubjectHolder reaches the RDA middleware. A token
 * set before RDAParameterCreator is built is pushed when the creator is built. Later tokens are
 * forwarded at once, and null clears the token. Middleware token errors come back as the matching
 * RBA exceptions.
 */
package cern.japc.ext.cmwrda;

import static org.junit.Assert.*;

import cern.accsoft.security.rba.RBAToken;
import cern.accsoft.security.rba.TokenExpiredException;
import cern.accsoft.security.rba.TokenFormatException;
import cern.cmw.BadToken;
import cern.cmw.TokenExpired;
import cern.cmw.rda.client.RDAService;
import cern.rba.util.holder.ClientTierSubjectHolder;

import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;

public class RbaTokenTest {

	private static final RBAToken EARLY = new RBAToken("early", Long.MAX_VALUE);
	private static byte[] beforeLoad, afterLoad;

	/**
	 * The token is read once before the creator exists and once after, so the two snapshots show
	 * what construction did.
	 */
	@BeforeClass
	public static void signInThenLoadCreator() throws Exception {
		ClientTierSubjectHolder.setRbaToken(EARLY);
		beforeLoad = RDAService.init().getRBACToken();
		new RDAParameterCreator(new Properties());
		afterLoad = RDAService.init().getRBACToken();
	}

	@Test
	public void tokenSignedInBeforeLoadIsPushedByCreator() {
		assertNull(beforeLoad);
		assertArrayEquals(EARLY.getEncoded(), afterLoad);
	}

	@Test
	public void laterSignInReachesMiddlewareAndTokenErrorsAreMapped() throws Exception {
		RBAToken t = new RBAToken("later", Long.MAX_VALUE);
		ClientTierSubjectHolder.setRbaToken(t);
		assertArrayEquals(t.getEncoded(), RDAService.init().getRBACToken());
		// An expiry 1 ms after the epoch is already past, so the cause must be the middleware's
		// TokenExpired.
		TokenExpiredException e = assertThrows(TokenExpiredException.class, () -> ClientTierSubjectHolder.setRbaToken(new RBAToken("old", 1)));
		assertTrue(e.getCause() instanceof TokenExpired);
		RBAToken bad = new RBAToken("bad", Long.MAX_VALUE) {
			public byte[] getEncoded() {
				return "not a token".getBytes();
			}
		};
		assertTrue(assertThrows(TokenFormatException.class, () -> ClientTierSubjectHolder.setRbaToken(bad)).getCause() instanceof BadToken);
		ClientTierSubjectHolder.setRbaToken(null);
		assertNull(RDAService.init().getRBACToken());
	}
}
