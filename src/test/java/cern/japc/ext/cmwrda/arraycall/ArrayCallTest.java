/*
 * Tests array calls, where parameters created with the same arrayCallId share one
 * RDAParameterArrayCaller. Their gets are served from one list get, and their subscriptions start
 * and stop as one list monitor request on MockRDAService. A name that fills several slots is sent
 * once in a list request. The simulated property is set in the static block because static
 * initialisers run in text order, so it is in place before the creator and service fields are
 * built. Each test takes a fresh id from the manager, so callers do not share slots across tests.
 */
package cern.japc.ext.cmwrda.arraycall;

import static org.junit.Assert.*;

import cern.cmw.BadParameter;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.rda.client.mock.MockDeviceHandle;
import cern.cmw.rda.client.mock.MockRDAService;
import cern.japc.AcquiredParameterValue;
import cern.japc.Parameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.Selector;
import cern.japc.SimpleParameterValue;
import cern.japc.SubscriptionHandle;
import cern.japc.SubscriptionProblemException;
import cern.japc.ext.cmwrda.RDAParameterCreator;
import cern.japc.factory.ParameterValueFactory;
import cern.japc.spi.ParameterDescriptorImpl;
import cern.japc.spi.ParameterUrlImpl;
import cern.japc.spi.factory.InternalParameterCharacteristics;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ArrayCallTest {

	static {
		System.setProperty("cern.japc.ext.cmwrda.simulated", "true");
	}

	private static final Selector SEL = ParameterValueFactory.newSelector("AC.USER.A");
	private static final RDAParameterCreator CREATOR = new RDAParameterCreator(new Properties());
	private static final MockRDAService RDA = MockRDAService.init();

	/**
	 * Each call adds one slot to the caller of that id, and a repeated name adds a slot too.
	 */
	private static Parameter param(String name, String id) throws ParameterException {
		InternalParameterCharacteristics c = new InternalParameterCharacteristics();
		c.getAdditionalInformation().put("arrayCallId", id);
		return CREATOR.createParameter(new ParameterUrlImpl(name), new ParameterDescriptorImpl(), null, null, c);
	}

	private static String newId() {
		return RDAParameterArrayCallerManager.get().generateArrayCallerId();
	}

	private static MockDeviceHandle dev(String name) throws Exception {
		return (MockDeviceHandle) RDA.getDeviceHandle(name);
	}

	private static Data data(double v) {
		Data d = new Data();
		d.insert(v);
		return d;
	}

	private static double get(Parameter p) throws ParameterException {
		return ((SimpleParameterValue) p.getValue(SEL).getValue()).getDouble();
	}

	private static ParameterValueListener listener(BlockingQueue<Object> q) {
		return new ParameterValueListener() {
			public void valueReceived(String name, AcquiredParameterValue value) {
				q.add(value);
			}

			public void exceptionOccured(String name, String description, ParameterException e) {
				q.add(e);
			}
		};
	}

	private static void assertProblem(BlockingQueue<Object> q, String name) throws InterruptedException {
		Object e = q.poll(5, TimeUnit.SECONDS);
		assertTrue(String.valueOf(e), e instanceof SubscriptionProblemException);
		assertTrue(((Exception) e).getMessage().contains(name));
	}

	@Test
	public void getServesEachSlotOnceFromOneListGet() throws Exception {
		String id = newId();
		Parameter a = param("GA/P", id), b = param("GB/P", id);
		// The slots are GA/P, GB/P, GA/P, so the first list get sends each name once but serves
		// three reads: a twice and b once. The fourth read starts the second list get.
		param("GA/P", id);
		// Devices answer their return values in turn: GA gives 1 then 2, and GB gives 10 then an
		// IOError.
		dev("GA").setReturnValues(data(1), data(2));
		dev("GB").setReturnValues(data(10), new IOError("dev", 7, "GB broken"));
		RDA.reset();
		assertEquals(1, get(a), 0);
		assertEquals(Arrays.asList("GA/P", "GB/P"), RDA.getLastArrayOperationParamNames());
		assertEquals(1, get(a), 0);
		assertEquals(10, get(b), 0);
		assertEquals(1, RDA.getNumberOfListGetRequests());
		assertEquals(2, get(a), 0);
		assertEquals(2, RDA.getNumberOfListGetRequests());
		// b's slot from the second list get holds GB's IOError, which is thrown with its message
		// and without a further request.
		try {
			b.getValue(SEL);
			fail();
		} catch (ParameterException e) {
			assertEquals("GB broken", e.getMessage());
		}
		assertEquals(2, RDA.getNumberOfListGetRequests());
		// The id's caller accepts no new member after its slots have been read.
		try {
			param("GC/P", id);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void subscriptionStartsWhenEverySlotListensAndReportsFailedNames() throws Exception {
		String id = newId();
		Parameter a1 = param("SA/P", id), b = param("SB/P", id), a2 = param("SA/P", id);
		dev("SB").setReturnValues(new BadParameter("no SB"));
		RDA.reset();
		BlockingQueue<Object> qa = new LinkedBlockingQueue<>(), qb = new LinkedBlockingQueue<>();
		SubscriptionHandle h1 = a1.createSubscription(SEL, listener(qa)), hb = b.createSubscription(SEL, listener(qb)),
				h2 = a2.createSubscription(SEL, listener(qa));
		// The list monitor is sent only when the last of the three slots starts. It is sent once,
		// names SA/P once and turns monitoring on for SA a single time.
		h1.startMonitoring();
		hb.startMonitoring();
		assertEquals(0, RDA.getNumberOfListMonitorOnPeriodicRequests());
		h2.startMonitoring();
		assertEquals(1, RDA.getNumberOfListMonitorOnPeriodicRequests());
		assertEquals(Arrays.asList("SA/P", "SB/P"), RDA.getLastArrayOperationParamNames());
		assertEquals(1, dev("SA").getNumberOfMonitorOnRequests());
		// SB's BadParameter reaches only SB's listener, as a SubscriptionProblemException naming
		// SB/P.
		assertProblem(qb, "SB/P");
		// Stopping mirrors starting: the list monitor off waits for the last slot to stop.
		hb.stopMonitoring();
		h1.stopMonitoring();
		assertEquals(0, RDA.getNumberOfListMonitorOffRequests());
		h2.stopMonitoring();
		assertEquals(1, RDA.getNumberOfListMonitorOffRequests());
		assertTrue(qa.isEmpty());
	}

	@Test
	public void subscriptionWhereEveryNameFailsInformsEveryListener() throws Exception {
		String id = newId();
		Parameter c = param("FC/P", id), d = param("FD/P", id);
		dev("FC").setReturnValues(new BadParameter("no FC"));
		dev("FD").setReturnValues(new IOError("dev", 3, "no FD"));
		RDA.reset();
		BlockingQueue<Object> qc = new LinkedBlockingQueue<>(), qd = new LinkedBlockingQueue<>();
		SubscriptionHandle hc = c.createSubscription(SEL, listener(qc)), hd = d.createSubscription(SEL, listener(qd));
		// With every name failing, each listener gets its own problem, and stopping sends no list
		// monitor off.
		hc.startMonitoring();
		hd.startMonitoring();
		assertProblem(qc, "FC/P");
		assertProblem(qd, "FD/P");
		hc.stopMonitoring();
		hd.stopMonitoring();
		assertEquals(0, RDA.getNumberOfListMonitorOffRequests());
	}

	@Test
	public void managerHandsOutUnusedIdsAndOneCallerPerId() {
		RDAParameterArrayCallerManager m = RDAParameterArrayCallerManager.get();
		// Taking the next id through getArrayCaller makes generation skip it: from generated n,
		// n+1 is taken and the next generated id is n+2.
		long taken = Long.parseLong(m.generateArrayCallerId()) + 1;
		RDAParameterArrayCaller caller = m.getArrayCaller(String.valueOf(taken));
		assertSame(caller, m.getArrayCaller(String.valueOf(taken)));
		assertEquals(String.valueOf(taken + 1), m.generateArrayCallerId());
		try {
			m.getArrayCaller(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
