/*
 * Tests RDAParameter against RDAService device handles: parameters are made by one shared
 * RDAParameterCreator, which returns the same instance for a name, and data is checked directly on
 * the device. Each test uses its own device prefix (C1, G2 and so on) because parameters and
 * device data persist between tests. The Q listener queues values and exceptions, and records the
 * callback's name and thread; next() waits up to five seconds. The ctx helper runs one of five
 * operations and returns the context the device last received.
 */
package cern.japc.ext.cmwrda;

import static org.junit.Assert.*;

import cern.accsoft.security.rba.RBAToken;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.SLEquipData;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.SetRequest;
import cern.cmw.rda.client.SubscriptionRequest;
import cern.japc.*;
import cern.japc.ext.cmwrda.arraycall.ArrayCallRDAParameter;
import cern.japc.ext.cmwrda.arraycall.RDAParameterArrayCallerManager;
import cern.japc.factory.ParameterFactory;
import cern.japc.factory.ParameterValueFactory;
import cern.japc.spi.ParameterDescriptorImpl;
import cern.japc.spi.ParameterUrlImpl;
import cern.japc.spi.factory.InternalParameterCharacteristics;
import cern.japc.spi.value.SimpleDescriptorSupport;
import cern.japc.spi.value.simple.*;
import cern.japc.support.DiagTrace;
import cern.rba.util.lookup.RbaTokenLookup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class RDAParameterTest {

	private static final RDAParameterCreator C = new RDAParameterCreator(new Properties());
	private static final Selector S = ParameterValueFactory.newSelector("SPS.USER.A");

	/**
	 * A null exception is queued as a marker string, because a BlockingQueue does not accept null.
	 */
	static class Q implements ParameterValueListener {
		final BlockingQueue<Object> q = new LinkedBlockingQueue<>();
		volatile String name, thread;

		public void valueReceived(String n, AcquiredParameterValue v) {
			name = n;
			thread = Thread.currentThread().getName();
			q.add(v);
		}

		public void exceptionOccured(String n, String d, ParameterException e) {
			name = n;
			q.add(e == null ? "null exception" : e);
		}

		Object next() throws InterruptedException {
			return q.poll(5, TimeUnit.SECONDS);
		}

		AcquiredParameterValue value() throws InterruptedException {
			return (AcquiredParameterValue) next();
		}
	}

	/**
	 * A null type gives a null value descriptor, so reads use the wire types.
	 */
	private static RDAParameter p(String name, ValueType t) throws ParameterException {
		return (RDAParameter) C.createParameter(new ParameterUrlImpl(name), new ParameterDescriptorImpl(),
				t == null ? null : new SimpleDescriptorSupport(t), null);
	}

	private static DeviceHandle dev(String name) throws Exception {
		return RDAService.init().getDeviceHandle(name);
	}

	private static double dbl(AcquiredParameterValue v) {
		return ((SimpleParameterValue) v.getValue()).getDouble();
	}

	private static void assertUpdate(Q q, double value, boolean first) throws InterruptedException {
		AcquiredParameterValue v = q.value();
		assertEquals(value, dbl(v), 0);
		assertEquals(first, v.getHeader().isFirstUpdate());
	}

	/**
	 * op 0 is a sync set, 1 a sync get, 2 an async set, 3 an async get, and anything else a
	 * subscription start and stop.
	 */
	private static Data ctx(RDAParameter p, Selector s, int op) throws Exception {
		Q q = new Q();
		if (op == 0) {
			p.setValue(s, new DoubleValue(1));
		} else if (op == 1) {
			p.getValue(s);
		} else if (op == 2) {
			p.setValue(s, new DoubleValue(1), q);
		} else if (op == 3) {
			p.getValue(s, q);
		} else {
			SubscriptionHandle h = p.createSubscription(s, q);
			h.startMonitoring();
			h.stopMonitoring();
		}
		return dev(Parameters.extractDeviceName(p.getName())).getLastContext();
	}

	@Test
	public void createsOneParameterPerName() throws Exception {
		RDAParameter a = p("C1/P", null);
		// A second request for the same name returns the first instance, even with a different
		// value descriptor.
		assertSame(a, p("C1/P", ValueType.INT));
		InternalParameterCharacteristics ch = new InternalParameterCharacteristics();
		assertSame(a, C.createParameter(new ParameterUrlImpl("C1/P"), null, null, null, ch));
		// Adding an arrayCallId to the same characteristics makes both the creator and the factory
		// return an ArrayCallRDAParameter.
		ch.getAdditionalInformation().put("arrayCallId", RDAParameterArrayCallerManager.get().generateArrayCallerId());
		assertTrue(C.createParameter(new ParameterUrlImpl("C1/P"), null, null, null, ch) instanceof ArrayCallRDAParameter);
		assertTrue(new RDAParameterFactory().newParameterImpl(new ParameterUrlImpl("C1/P"), null, null, ch) instanceof ArrayCallRDAParameter);
		System.setProperty(ParameterFactory.SYSPROP_FACTORY, RDAParameterFactory.class.getName());
		assertEquals("C1/Q", ((RDAParameter) ParameterFactory.newInstance().newParameter("C1/Q")).getName());
	}

	@Test
	public void getGivesValueWithHeaderOrParameterException() throws Exception {
		RDAParameter p = p("G2/P", null);
		Data d = new Data();
		d.insert(2.5);
		d.insert("acqStamp", 11L);
		d.insert("cycleStamp", 22L);
		d.insert("updateFlags", 3);
		dev("G2").set("P", S.getId(), d);
		AcquiredParameterValue v = p.getValue(S);
		assertEquals(2.5, dbl(v), 0);
		ValueHeader h = v.getHeader();
		assertEquals(11, h.getAcqStamp());
		assertEquals(22, h.getCycleStamp());
		assertEquals(S.getId(), h.getSelector().getId());
		assertTrue(h.isFirstUpdate() && h.isImmediateUpdate());
		// cycleName replaces the selector id, and updateFlags 0 clears both header flags.
		d.insert("cycleName", "SPS.USER.B");
		d.insert("updateFlags", 0);
		dev("G2").set("P", S.getId(), d);
		h = p.getValue(S).getHeader();
		assertEquals("SPS.USER.B", h.getSelector().getId());
		assertFalse(h.isFirstUpdate() || h.isImmediateUpdate());
		// A property that was never set fails with DeviceHandle.NO_VALUE_CODE.
		ParameterException e = assertThrows(ParameterException.class, () -> p("G2/Unset", null).getValue(S));
		assertEquals(DeviceHandle.NO_VALUE_CODE, e.getCode());
	}

	@Test
	public void asyncGetDeliversValueOrError() throws Exception {
		RDAParameter p = p("G3/P", ValueType.INT);
		p.setValue(S, new IntValue(7));
		Q q = new Q();
		p.getValue(S, q);
		assertEquals(7, ((SimpleParameterValue) q.value().getValue()).getInt());
		p("G3/Unset", null).getValue(S, q);
		assertEquals(DeviceHandle.NO_VALUE_CODE, ((ParameterException) q.next()).getCode());
	}

	@Test
	public void setShapesSimpleAndMapValuesByDescriptor() throws Exception {
		// The DOUBLE descriptor converts the int before it goes out, so the device stores 3.0 with
		// code 7.
		p("S4/P", ValueType.DOUBLE).setValue(S, new IntValue(3));
		Data d = dev("S4").get("P", S.getId());
		assertEquals(7, d.get("value").getValueType());
		assertEquals(3.0, d.get("value").extractDouble(), 0);
		// With a map value, the simple DOUBLE descriptor is applied to each field, so b is stored
		// as 2.0.
		p("S4/M", ValueType.DOUBLE).setValue(S, ParameterValueFactory.newParameterValue(new String[] { "a", "b" },
				new SimpleParameterValue[] { new IntValue(1), new IntValue(2) }));
		d = dev("S4").get("M", S.getId());
		assertEquals(7, d.get("b").getValueType());
		assertEquals(2.0, d.get("b").extractDouble(), 0);
	}

	@Test
	public void asyncSetReportsValueSet() throws Exception {
		Q q = new Q();
		p("S5/P", ValueType.DOUBLE).setValue(S, new DoubleValue(1.5), q);
		AcquiredParameterValue v = q.value();
		assertEquals(1.5, dbl(v), 0);
		assertEquals(S.getId(), v.getHeader().getSelector().getId());
		assertEquals(1.5, dev("S5").get("P", S.getId()).get("value").extractDouble(), 0);
	}

	@Test
	public void subscriptionIsSharedAndEndedByLastStop() throws Exception {
		RDAParameter p = p("M6/P", ValueType.DOUBLE);
		p.setValue(S, new DoubleValue(1));
		Q q1 = new Q(), q2 = new Q();
		// Both handles share one selector; the test checks that the device subscription lasts
		// until the last handle stops.
		SubscriptionHandle h1 = p.createSubscription(S, q1), h2 = p.createSubscription(S, q2);
		h1.startMonitoring();
		assertUpdate(q1, 1, true);
		// Updates reach listeners on a thread named ThreadedParameterValueListener, not on the
		// caller's thread.
		assertEquals("ThreadedParameterValueListener", q1.thread);
		p.setValue(S, new DoubleValue(2));
		AcquiredParameterValue two = q1.value();
		h2.startMonitoring();
		// A handle started late gets the last value at once: the same value object, marked as a
		// first update.
		AcquiredParameterValue late = q2.value();
		assertSame(two.getValue(), late.getValue());
		assertTrue(late.getHeader().isFirstUpdate());
		h2.stopMonitoring();
		p.setValue(S, new DoubleValue(3));
		// After h2 stops, h1 still receives updates, and they are not first updates.
		assertUpdate(q1, 3, false);
		h1.stopMonitoring();
		// Captures trace output at level 2 to see whether the device still delivers after the last
		// stop; the 300 ms sleep gives a late delivery time to show up.
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(trace, true));
		System.setProperty(DiagTrace.SYSPROP_TRACE_LEVEL, "2");
		try {
			p.setValue(S, new DoubleValue(4));
			Thread.sleep(300);
		} finally {
			System.clearProperty(DiagTrace.SYSPROP_TRACE_LEVEL);
			System.setOut(out);
		}
		assertTrue(q1.q.isEmpty() && q2.q.isEmpty());
		// Only the value set after the stop counts: the reply for 3 may still print its trace line.
		assertFalse("device subscription still delivers", trace.toString().contains(") 4.0"));
		// A filter that carries the RBA token tag as a string makes the start fail with
		// SubscriptionProblemException.
		Selector bad = ParameterValueFactory.newSelector(S.getId(), ParameterValueFactory.newParameterValue(
				new String[] { RDAService.RBA_TOKEN_TAG }, new SimpleParameterValue[] { new StringValue("x") }), false);
		assertThrows(SubscriptionProblemException.class, () -> p.createSubscription(bad, new Q()).startMonitoring());
	}

	@Test
	public void contextIsFilterElseSLEquipPlusToken() throws Exception {
		// sl is marked SLEquip through an extra characteristic, own carries its own SLEquipData,
		// and plain has neither.
		RDAParameter sl = p("X7/P", ValueType.DOUBLE), own = p("X7/Q", null), plain = p("X7/R", null);
		((ParameterDescriptorImpl) sl.getParameterDescriptor()).setExtraCharacteristic(RDAParameter.SLEQUIP_CHARACTERISTIC_NAME, "True");
		SLEquipData mine = new SLEquipData();
		mine.setUserDataType("4i");
		own.setSLEquipData(mine);
		Selector f = ParameterValueFactory.newSelector(S.getId(), new IntValue(5), false);
		RBAToken t = new RBAToken("u", Long.MAX_VALUE);
		for (int op = 0; op < 5; op++) {
			// The token is set for each operation and cleared in finally, so the calls after the
			// try block run without one.
			RbaTokenLookup.setMiddleTierRbaToken(t);
			try {
				// With a filter selector, the context is the filter data plus the encoded token,
				// not SLEquipData.
				Data c = ctx(sl, f, op);
				assertFalse(c instanceof SLEquipData);
				assertEquals(5, c.get("value").extractInt());
				assertArrayEquals(t.getEncoded(), c.get(RDAService.RBA_TOKEN_TAG).extractByteArray());
				// Without a filter, sl gets generated SLEquipData of type "1d" that carries the
				// cycle and the token.
				c = ctx(sl, S, op);
				assertEquals("1d", ((SLEquipData) c).getUserDataType());
				assertEquals(S.getId(), c.get("SLEq_cycle").extractString());
				assertArrayEquals(t.getEncoded(), c.get(RDAService.RBA_TOKEN_TAG).extractByteArray());
				assertTrue(ctx(own, S, op).contains(RDAService.RBA_TOKEN_TAG));
				// own's context holds the token, but the stored SLEquipData object never gets it.
				assertFalse(mine.contains(RDAService.RBA_TOKEN_TAG));
			} finally {
				RbaTokenLookup.setMiddleTierRbaToken(null);
			}
			assertEquals("4i", ((SLEquipData) ctx(own, S, op)).getUserDataType());
			assertFalse(ctx(own, S, op).contains(RDAService.RBA_TOKEN_TAG));
			// A parameter that has neither a filter, SLEquip marking, nor its own data sends a
			// null context.
			assertNull(ctx(plain, S, op));
		}
	}

	@Test
	public void expiredMiddleTierTokenGivesAuthorizationExpired() throws Exception {
		RDAParameter p = p("T8/P", null);
		// The parameter treats this token as expired, unlike the Long.MAX_VALUE token in the test
		// above.
		RbaTokenLookup.setMiddleTierRbaToken(new RBAToken("u", 1));
		try {
			assertThrows(AuthorizationExpiredException.class, () -> p.getValue(S));
			assertThrows(AuthorizationExpiredException.class, () -> p.setValue(S, new DoubleValue(1)));
			assertThrows(AuthorizationExpiredException.class, () -> p.createSubscription(S, new Q()).startMonitoring());
			Q q = new Q();
			// The async calls do not throw; each reports the expiry to the listener.
			p.getValue(S, q);
			p.setValue(S, new DoubleValue(1), q);
			assertTrue(q.next() instanceof AuthorizationExpiredException);
			assertTrue(q.next() instanceof AuthorizationExpiredException);
		} finally {
			RbaTokenLookup.setMiddleTierRbaToken(null);
		}
	}

	@Test
	public void lateJoinerGetsCopyOfLastValueMarkedFirstUpdate() throws Exception {
		RDAParameter p = p("M9/P", null);
		Q q1 = new Q(), q2 = new Q(), q3 = new Q();
		// Both subscribers start before the property has a value, so the later update is neither
		// first nor immediate.
		p.createSubscription(S, q1).startMonitoring();
		p.createSubscription(S, q2).startMonitoring();
		Data d = new Data();
		d.insert(5.0);
		d.insert("acqStamp", 77L);
		d.insert("cycleStamp", 88L);
		dev("M9").set("P", S.getId(), d);
		AcquiredParameterValue v1 = q1.value(), v2 = q2.value();
		// The third subscriber joins after the value exists and gets a copy flagged first and
		// immediate, with the original stamps and selector.
		p.createSubscription(S, q3).startMonitoring();
		ValueHeader h = q3.value().getHeader();
		assertTrue(h.isFirstUpdate() && h.isImmediateUpdate());
		assertEquals(77, h.getAcqStamp());
		assertEquals(88, h.getCycleStamp());
		assertEquals(S.getId(), h.getSelector().getId());
		assertFalse(v1.getHeader().isFirstUpdate() || v2.getHeader().isFirstUpdate() || v1.getHeader().isImmediateUpdate());
	}

	@Test
	public void replyHandlersReportEventsAndMisroutedRepliesAsExceptions() throws Exception {
		RDAParameter p = p("E10/P", null);
		SubscriptionRequest r = new SubscriptionRequest(dev("E10"), "P", S.getId());
		Q q = new Q();
		ValueListenerHandler h = new ValueListenerHandler(p, q);
		// disconnected, reconnected and cancelled each become one listener exception: problem,
		// recovered and problem, in that order.
		h.disconnected(r);
		h.reconnected(r);
		h.cancelled(r);
		assertEquals(SubscriptionProblemException.class, q.next().getClass());
		assertEquals(SubscriptionRecoveredException.class, q.next().getClass());
		assertEquals(SubscriptionProblemException.class, q.next().getClass());
		Data details = new Data();
		details.insert("cycleId", 42L);
		// With a null parameter the name comes from the request, E10/P; the cycleId 42 in the
		// details is scaled to 42_000_000.
		new ValueListenerHandler(null, q).handleError(r, new IOError("device", 9, "boom", details));
		ParameterException e = (ParameterException) q.next();
		assertEquals(9, e.getCode());
		assertEquals(42000000L, e.getCycleStamp());
		assertEquals("E10/P", q.name);
		// A set handler given a get-style reply, and a value handler given a set request, each
		// report a plain ParameterException.
		new SetListenerHandler(p, q).handleReply(r, new Data());
		h.done(new SetRequest(dev("E10"), "P", S.getId(), new Data()));
		assertEquals(ParameterException.class, q.next().getClass());
		assertEquals(ParameterException.class, q.next().getClass());
	}
}
