/*
 * convertSelectorAsString turns a null selector, a null id, "ALL" or an id ending in ".all" (any
 * case) into an empty string and keeps every other id. readUpdateFlags gives 0 when the tag is
 * missing or not an int; bit 1 means first update and bit 2 means immediate update.
 */
package cern.japc.ext.cmwrda;

import static org.junit.Assert.*;

import cern.cmw.Data;
import cern.japc.factory.ParameterValueFactory;
import org.junit.Test;

public class JapcRdaUtilsTest {

	private static String sel(String id) {
		return JapcRdaUtils.convertSelectorAsString(ParameterValueFactory.newSelector(id));
	}

	@Test
	public void allSelectorsBecomeEmptyOthersKept() {
		assertEquals("", JapcRdaUtils.convertSelectorAsString(null));
		assertEquals("", sel(null));
		assertEquals("", sel("ALL"));
		// The match ignores case, so lower-case ".all" also gives the empty string.
		assertEquals("", sel("x.all"));
		assertEquals("x.User", sel("x.User"));
		// "BALL" is kept: only the whole id "ALL" or a ".all" ending counts.
		assertEquals("BALL", sel("BALL"));
	}

	@Test
	public void updateFlagsReadAndTested() {
		Data d = new Data();
		assertEquals(0, JapcRdaUtils.readUpdateFlags(d));
		d.insert(JapcRdaUtils.UPDATE_FLAGS_TAG, 3);
		assertEquals(3, JapcRdaUtils.readUpdateFlags(d));
		// Replacing the tag with a string makes the read fall back to 0.
		d.insert(JapcRdaUtils.UPDATE_FLAGS_TAG, "3");
		assertEquals(0, JapcRdaUtils.readUpdateFlags(d));
		assertTrue(JapcRdaUtils.isFirstUpdateFlag(1));
		assertFalse(JapcRdaUtils.isFirstUpdateFlag(2));
		assertTrue(JapcRdaUtils.isImmediateUpdateFlag(2));
		assertFalse(JapcRdaUtils.isImmediateUpdateFlag(1));
	}
}
