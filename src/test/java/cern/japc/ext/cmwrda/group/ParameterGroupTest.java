/*
 * Tests RDAImmutableParameterGroup, which reads and subscribes a list of members, and
 * RDAParameterGroup, which also writes them. Members named device/property#field share one access
 * to device/property, and a bare device/property gives the whole map. Members with a constant
 * value descriptor are kept in a separate list. Each call returns a FailSafeParameterValue array
 * in member order, with each entry holding a value or that member's own exception. The static
 * block names RDAParameterFactory before F is created, and put writes device values through
 * RDAService before they are read.
 */
package cern.japc.ext.cmwrda.group;

import static org.junit.Assert.*;

import cern.cmw.Data;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;
import cern.japc.AcquiredParameterValue;
import cern.japc.FailSafeParameterValue;
import cern.japc.MapParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValue;
import cern.japc.Selector;
import cern.japc.SimpleParameterValue;
import cern.japc.ValueType;
import cern.japc.ext.cmwrda.RDAParameter;
import cern.japc.ext.cmwrda.RDAParameterCreator;
import cern.japc.ext.cmwrda.RDAParameterFactory;
import cern.japc.factory.ParameterFactory;
import cern.japc.factory.ParameterValueFactory;
import cern.japc.group.GroupSubscriptionHandle;
import cern.japc.spi.ParameterDescriptorImpl;
import cern.japc.spi.ParameterUrlImpl;
import cern.japc.spi.value.SimpleDescriptorSupport;
import cern.japc.spi.value.simple.DoubleValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Test;

public class ParameterGroupTest {

	static {
		System.setProperty(ParameterFactory.SYSPROP_FACTORY, RDAParameterFactory.class.getName());
	}

	private static final String SEL_ID = "PG.USER.A";
	private static final Selector SEL = ParameterValueFactory.newSelector(SEL_ID);
	private static final ParameterFactory F = ParameterFactory.newInstance();
	private static final RDAParameterCreator CREATOR = new RDAParameterCreator(new Properties());

	private static Parameter p(String name) throws ParameterException {
		return F.newParameter(name);
	}

	/**
	 * Marks the double value descriptor constant, which makes the group keep this member in its
	 * constant list.
	 */
	private static Parameter constant(String name) throws ParameterException {
		SimpleDescriptorSupport vd = new SimpleDescriptorSupport(ValueType.DOUBLE);
		vd.setConstant(true);
		return CREATOR.createParameter(new ParameterUrlImpl(name), new ParameterDescriptorImpl(), vd, null);
	}

	/**
	 * Generic so the caller keeps the concrete group type, which setValue on RDAParameterGroup
	 * needs.
	 */
	private static <G extends RDAImmutableParameterGroup> G group(G g, Parameter... members) {
		g.addAll(members);
		return g;
	}

	/** Sets tag/value pairs (doubles) on the device stand-in. */
	private static void put(String dev, String prop, Object... kv) throws Exception {
		// kv alternates tag and Double: put("G1","P","a",1.5,"b",2.5) stores a=1.5 and b=2.5. An
		// int literal fails the cast, and an odd count runs past the end of kv.
		Data d = new Data();
		for (int i = 0; i < kv.length; i += 2) {
			d.insert((String) kv[i], (Double) kv[i + 1]);
		}
		// Written under SEL_ID, the id behind SEL, so reads with SEL find it.
		RDAService.init().getDeviceHandle(dev).set(prop, SEL_ID, d);
	}

	private static double dbl(AcquiredParameterValue v) {
		return ((SimpleParameterValue) v.getValue()).getDouble();
	}

	private static boolean is(FailSafeParameterValue v, double x) {
		return v != null && v.getValue() != null && dbl(v) == x;
	}

	private static List<String> names(List<Parameter> ps) {
		return ps.stream().map(Parameter::getName).collect(Collectors.toList());
	}

	/**
	 * Deliveries that do not yet satisfy done are dropped; five seconds with no delivery at all
	 * fails.
	 */
	private static FailSafeParameterValue[] await(BlockingQueue<FailSafeParameterValue[]> q,
			Predicate<FailSafeParameterValue[]> done) throws InterruptedException {
		for (FailSafeParameterValue[] s; (s = q.poll(5, TimeUnit.SECONDS)) != null;) {
			if (done.test(s)) {
				return s;
			}
		}
		throw new AssertionError("expected delivery did not come");
	}

	/** Pull mode has no callback: the kept value is polled until it shows up. */
	private static void awaitPeek(GroupSubscriptionHandle h, int index, double x) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		AcquiredParameterValue v;
		while (((v = h.peekValue(index, 0)) == null || dbl(v) != x) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(x, dbl(v), 0);
	}

	@Test
	public void getCutsFieldsFromOneReadAndKeepsErrorsPerMember() throws Exception {
		put("G1", "P", "a", 1.5, "b", 2.5);
		put("GC", "K", "value", 3.0);
		// G1/P#a and #b read 1.5 and 2.5 from one G1/P read, and the bare G1/P map shares that
		// read's header. #c has no such field. G2/Q was never written, so #x and the bare G2/Q
		// share one exception. GC/K reads 3.0, while GC/N, never written, fails with
		// NO_VALUE_CODE.
		FailSafeParameterValue[] r = group(new RDAImmutableParameterGroup(), p("G1/P#a"), p("G1/P#b"), p("G1/P#c"),
				p("G1/P"), p("G2/Q#x"), p("G2/Q"), constant("GC/K"), constant("GC/N")).getValue(SEL);
		assertEquals(1.5, dbl(r[0]), 0);
		assertEquals(2.5, dbl(r[1]), 0);
		assertTrue(r[2].getException().getMessage().contains("'c' is missing"));
		assertEquals(2.5, ((MapParameterValue) r[3].getValue()).get("b").getDouble(), 0);
		assertSame(r[3].getHeader(), r[0].getHeader());
		assertNotNull(r[4].getException());
		assertSame(r[4].getException(), r[5].getException());
		assertEquals(3.0, dbl(r[6]), 0);
		assertEquals(DeviceHandle.NO_VALUE_CODE, r[7].getException().getCode());
	}

	@Test
	public void getFinishesBeforeAMemberAddedMeanwhileJoins() throws Exception {
		put("GW", "K", "value", 1.0);
		RDAImmutableParameterGroup g = new RDAImmutableParameterGroup();
		Parameter n = constant("GW/N");
		// k's read starts this thread mid-read and waits up to 300 ms for it to add n. The read
		// still returns only k's value, and n is a member once the thread ends.
		Thread adder = new Thread(() -> g.add(n));
		RDAParameter k = new RDAParameter("GW/K") {
			@Override
			protected AcquiredParameterValue getValueImpl(Selector s) throws ParameterException {
				adder.start();
				try {
					adder.join(300);
				} catch (InterruptedException e) {
					throw new ParameterException(e.getMessage(), e);
				}
				return super.getValueImpl(s);
			}
		};
		k.setParameterDescriptor(new ParameterDescriptorImpl());
		// k is built directly, so its descriptors are set by hand; borrowing n's value descriptor
		// makes k a constant member too.
		k.setValueDescriptor(n.getValueDescriptor());
		g.add(k);
		FailSafeParameterValue[] r = g.getValue(SEL);
		assertEquals(1, r.length);
		assertEquals(1.0, dbl(r[0]), 0);
		adder.join();
		assertEquals(2, g.getParameters().length);
	}

	@Test
	public void setMergesFieldsPerPropertyAndRefusesConflictingSlots() throws Exception {
		Parameter a = p("S1/P#a"), x = p("S3/R#x"), k = constant("SC/K");
		RDAParameterGroup g = group(new RDAParameterGroup(), a, p("S1/P#b"), a, p("S2/Q"), p("S2/Q#f"), x, x, k);
		// Slot 2 repeats a with the same 1 and passes, while slot 6 repeats x with 8 against 7 and
		// fails. Slot 4 writes field f of S2/Q while slot 3 writes all of S2/Q, so slot 4 fails
		// and S2 holds only value 5. S1 gets a=1 and b=2 merged into one write.
		ParameterValue[] v = { new DoubleValue(1), new DoubleValue(2), new DoubleValue(1), new DoubleValue(5),
				new DoubleValue(6), new DoubleValue(7), new DoubleValue(8), new DoubleValue(9) };
		FailSafeParameterValue[] r = g.setValue(SEL, v);
		for (int i : new int[] { 0, 1, 2, 3, 5, 7 }) {
			assertSame(v[i], r[i].getValue());
		}
		assertNotNull(r[4].getException());
		assertNotNull(r[6].getException());
		Data s1 = RDAService.init().getDeviceHandle("S1").get("P", SEL_ID);
		assertEquals(1.0, s1.get("a").extractDouble(), 0);
		assertEquals(2.0, s1.get("b").extractDouble(), 0);
		Data s2 = RDAService.init().getDeviceHandle("S2").get("Q", SEL_ID);
		assertEquals(5.0, s2.get("value").extractDouble(), 0);
		assertFalse(s2.contains("f"));
		assertEquals(7.0, RDAService.init().getDeviceHandle("S3").get("R", SEL_ID).get("x").extractDouble(), 0);
		assertEquals(9.0, dbl(k.getValue(SEL)), 0);
		try {
			// The value array must match the member count, so seven values for eight members is
			// refused.
			g.setValue(SEL, new ParameterValue[7]);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void subscriptionDeliversFieldsAndConstantsUntilStopped() throws Exception {
		put("M1", "P", "a", 1.0, "b", 2.0);
		put("MC", "K", "value", 3.0);
		RDAImmutableParameterGroup g = group(new RDAImmutableParameterGroup(), p("M1/P#a"), p("M1/P#b"), p("M1/P#c"),
				constant("MC/K"));
		BlockingQueue<FailSafeParameterValue[]> q = new LinkedBlockingQueue<>();
		GroupSubscriptionHandle h = g.createSubscription(SEL, q::add);
		h.startMonitoring();
		// Waits for a delivery holding both fields, c's missing-field exception and the constant;
		// earlier partial deliveries are skipped.
		await(q, s -> is(s[0], 1.0) && is(s[1], 2.0) && s[2] != null && s[2].getException() != null && is(s[3], 3.0));
		put("M1", "P", "a", 4.0, "b", 5.0);
		await(q, s -> is(s[0], 4.0) && is(s[1], 5.0));
		h.stopMonitoring();
		put("M1", "P", "a", 6.0, "b", 7.0);
		// Drains until 300 ms pass without a delivery; none may carry 6.0, which was written after
		// stop.
		for (FailSafeParameterValue[] s; (s = q.poll(300, TimeUnit.MILLISECONDS)) != null;) {
			assertFalse(is(s[0], 6.0));
		}
	}

	@Test
	public void pullModeKeepsValuesForPeekValue() throws Exception {
		put("PL", "P", "value", 1.0);
		put("PC", "K", "value", 2.0);
		// A null listener gives pull mode. Index 0 is PL/P and index 1 is the constant.
		GroupSubscriptionHandle h = group(new RDAImmutableParameterGroup(), p("PL/P"), constant("PC/K"))
				.createSubscription(SEL, null);
		h.startMonitoring();
		awaitPeek(h, 0, 1.0);
		awaitPeek(h, 1, 2.0);
		put("PL", "P", "value", 4.0);
		awaitPeek(h, 0, 4.0);
		h.stopMonitoring();
	}

	@Test
	public void membersAreCountedPerDevicePropertyAndConstantName() throws Exception {
		Parameter a = p("D1/P#a"), b = p("D1/P#b"), w = p("D1/P"), k = constant("DC/K");
		// Members are a, b, w, a, k, k. The three D1 members share the one non-constant entry
		// D1/P, while a and k are each counted twice. Each must be removed twice before it leaves
		// the serviced set or the constant names. An unknown key such as X/Y is answered by
		// itself.
		RDAImmutableParameterGroup g = group(new RDAImmutableParameterGroup(), a, b, w, a, k, k);
		assertEquals(Arrays.asList("D1/P"), names(g.getNonConstantParameters()));
		assertEquals(Arrays.asList(k), g.getConstantParameters());
		assertEquals(new HashSet<>(Arrays.asList("D1/P#a", "D1/P#b", "D1/P")), g.getServicedParameters("D1/P"));
		assertEquals(Collections.singleton("X/Y"), g.getServicedParameters("X/Y"));
		g.remove(a);
		assertTrue(g.getServicedParameters("D1/P").contains("D1/P#a"));
		g.remove(a);
		g.remove(b);
		assertEquals(Collections.singleton("D1/P"), g.getServicedParameters("D1/P"));
		g.remove(w);
		assertTrue(g.getNonConstantParameters().isEmpty());
		g.remove(k);
		assertTrue(g.isConstantParameter("DC/K"));
		g.remove(k);
		assertFalse(g.isConstantParameter("DC/K"));
		assertTrue(g.getConstantParameters().isEmpty());
		g.addAll(new Parameter[] { b, k });
		// clear also forgets constant names, and after it D1/P serves only the member added back.
		g.clear();
		assertEquals(0, g.getParameters().length);
		assertFalse(g.isConstantParameter("DC/K"));
		g.add(b);
		assertEquals(Arrays.asList("D1/P"), names(g.getNonConstantParameters()));
		assertEquals(Collections.singleton("D1/P#b"), g.getServicedParameters("D1/P"));
	}
}
