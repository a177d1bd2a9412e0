/*
 * Runs group and single-parameter calls against the simulated RDA service, with responses scripted
 * per device. The static block sets the simulation and factory properties before the static fields
 * below are initialised, because Java runs static initialisers in textual order. Device handles
 * and the service are shared across tests, so each test uses its own device names and resets
 * counters before counting. Scripted return values are used one per request, in order.
 */
package cern.cmw.rda.client.mock;

import static org.junit.Assert.*;

import cern.cmw.BadParameter;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.InternalException;
import cern.cmw.TimeOut;
import cern.cmw.TokenExpired;
import cern.japc.AcquiredParameterValue;
import cern.japc.AuthorizationExpiredException;
import cern.japc.FailSafeParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValue;
import cern.japc.Selector;
import cern.japc.SimpleParameterValue;
import cern.japc.ext.cmwrda.DeviceFactory;
import cern.japc.ext.cmwrda.RDAParameterFactory;
import cern.japc.ext.cmwrda.group.RDAParameterGroup;
import cern.japc.factory.ParameterFactory;
import cern.japc.factory.ParameterValueFactory;
import cern.japc.SubscriptionProblemException;
import cern.japc.ext.cmwrda.group.RDAGroupParameterValueListenerAdapter;
import cern.japc.spi.AcquiredParameterValueImpl;
import cern.japc.spi.value.simple.DoubleValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SimulationModeTest {

	static {
		System.setProperty("cern.japc.ext.cmwrda.simulated", "true");
		System.setProperty(ParameterFactory.SYSPROP_FACTORY, RDAParameterFactory.class.getName());
	}

	private static final Selector SEL = ParameterValueFactory.newSelector("SIM.USER.A");
	private static final ParameterFactory F = ParameterFactory.newInstance();
	/**
	 * The test asserts this instance is the same one DeviceFactory hands out, so scripting it
	 * affects the parameters made by F.
	 */
	private static final MockRDAService RDA = MockRDAService.init();

	private static MockDeviceHandle dev(String name) throws Exception {
		return (MockDeviceHandle) RDA.getDeviceHandle(name);
	}

	private static Data data(double v) {
		Data d = new Data();
		d.insert(v);
		return d;
	}

	private static double dbl(AcquiredParameterValue v) {
		return ((SimpleParameterValue) v.getValue()).getDouble();
	}

	/**
	 * Returns the exception thrown by a get; a get that succeeds fails the test with
	 * AssertionError.
	 */
	private static ParameterException getFails(Parameter p) {
		try {
			p.getValue(SEL);
		} catch (ParameterException e) {
			return e;
		}
		throw new AssertionError("get did not fail");
	}

	private static RDAParameterGroup group(String... names) throws ParameterException {
		RDAParameterGroup g = new RDAParameterGroup();
		for (String name : names) {
			g.add(F.newParameter(name));
		}
		return g;
	}

	@Test
	public void scriptedValuesAndErrorsReachParameterGetAndSetIsReadBack() throws Exception {
		assertSame(RDA, DeviceFactory.getInstance().getRdaService());
		Parameter p = F.newParameter("SIM1/P");
		MockDeviceHandle dh = dev("SIM1");
		// Used one per get, in order. 1.5 comes back as a value; IOError becomes code 42;
		// TokenExpired becomes AuthorizationExpiredException; TimeOut is wrapped as the cause; a
		// non-Data object like "junk" gives an InternalException cause.
		dh.setReturnValues(data(1.5), new IOError("dev", 42, "io"), new TokenExpired("expired"), new TimeOut("slow"), "junk");
		assertEquals(1.5, dbl(p.getValue(SEL)), 0);
		assertEquals(42, getFails(p).getCode());
		assertTrue(getFails(p) instanceof AuthorizationExpiredException);
		ParameterException timeOut = getFails(p);
		assertTrue(timeOut.getCause() instanceof TimeOut);
		assertFalse(timeOut instanceof AuthorizationExpiredException);
		assertTrue(getFails(p).getCause() instanceof InternalException);
		// Once the script is used up, a set followed by a get reads back the stored 7.
		p.setValue(SEL, new DoubleValue(7));
		assertEquals(7, dbl(p.getValue(SEL)), 0);
		assertEquals(6, dh.getNumberOfGetRequests());
		dh.setReturnValues(data(8));
		// A direct call on the handle counts too, which raises the count to 7.
		dh.get("P");
		assertEquals(7, dh.getNumberOfGetRequests());
		assertEquals(1, dh.getNumberOfSetRequests());
		// reset clears the handle's request counters.
		dh.reset();
		assertEquals(0, dh.getNumberOfGetRequests());
	}

	@Test
	public void groupListGetAndListSetGoPerName() throws Exception {
		// L1/P and L1/Q share device L1, so its two scripted values go to them in the group's
		// member order.
		dev("L1").setReturnValues(data(1), data(2));
		dev("L2").setReturnValues(new IOError("dev", 3, "L2 down"));
		RDAParameterGroup g = group("L1/P", "L1/Q", "L2/P");
		// Clears only the service counters; the device scripts set above still apply, as r[0] and
		// r[1] show.
		RDA.reset();
		FailSafeParameterValue[] r = g.getValue(SEL);
		assertEquals(1, dbl(r[0]), 0);
		assertEquals(2, dbl(r[1]), 0);
		assertEquals("L2 down", r[2].getException().getMessage());
		// All three names go out in one list get, not one request per member.
		assertEquals(1, RDA.getNumberOfListGetRequests());
		// One entry per name, in group order: null means success, and a string becomes that
		// member's exception message.
		RDA.setRequestedArraySetResult(Arrays.asList(null, null, "refused"));
		ParameterValue[] v = { new DoubleValue(5), new DoubleValue(6), new DoubleValue(7) };
		r = g.setValue(SEL, v);
		// A member that was set without error echoes back the very value object that was sent.
		assertSame(v[0], r[0].getValue());
		assertSame(v[1], r[1].getValue());
		assertEquals("refused", r[2].getException().getMessage());
		assertEquals(1, RDA.getNumberOfListSetRequests());
		assertEquals(Arrays.asList("L1/P", "L1/Q", "L2/P"), RDA.getLastArrayOperationParamNames());
	}

	@Test
	public void groupListSubscribeGoesPerNameMarksFailedMembersAndFailsOnlyWhenEveryNameFails() throws Exception {
		// U2's monitor request fails with BadParameter, while U1 subscribes normally.
		dev("U2").setReturnValues(new BadParameter("no U2"));
		RDAParameterGroup g = group("U1/P", "U2/P");
		RDA.reset();
		List<FailSafeParameterValue[]> got = new ArrayList<>();
		RDAGroupParameterValueListenerAdapter a = new RDAGroupParameterValueListenerAdapter(got::add, g, SEL, null);
		a.startMonitoring();
		// One list-monitor request is made, and each device still sees its own monitor-on.
		assertEquals(1, RDA.getNumberOfListMonitorOnPeriodicRequests());
		assertEquals(1, dev("U1").getNumberOfMonitorOnRequests());
		assertEquals(1, dev("U2").getNumberOfMonitorOnRequests());
		// A value for U1 alone gives a full array whose U2 slot holds a
		// SubscriptionProblemException naming U2/P.
		a.valueReceived("U1/P", new AcquiredParameterValueImpl("U1/P", new DoubleValue(1)));
		assertEquals(1, dbl(got.get(0)[0]), 0);
		assertTrue(got.get(0)[1].getException() instanceof SubscriptionProblemException);
		assertTrue(got.get(0)[1].getException().getMessage().contains("U2/P"));
		a.stopMonitoring();
		assertEquals(1, RDA.getNumberOfListMonitorOffRequests());
		// With every member scripted to fail, startMonitoring throws instead of marking members.
		dev("U1").setReturnValues(new TimeOut("slow"));
		dev("U2").setReturnValues(new BadParameter("no U2"));
		try {
			g.createSubscription(SEL, values -> {
			}).startMonitoring();
			fail();
		} catch (ParameterException e) {
			assertTrue(e.getMessage().contains("all parameters failed"));
		}
	}
}
