/*
 * Selects RDAParameterFactory and the example descriptor catalogue through system properties, and
 * does so before any provider or factory is obtained. It then drives the RDA plug-in end to end,
 * printing each result: a synchronous set and get, an asynchronous get, a subscription, a
 * parameter group, and two parameters that share an array-call id. Listener callbacks push text
 * into a queue that the main thread polls with a five-second timeout, so a missing reply prints
 * null instead of blocking. Every call uses one selector, and the parameters are built by the
 * create helper at the bottom.
 */
package example;

import cern.japc.AcquiredParameterValue;
import cern.japc.FailSafeParameterValue;
import cern.japc.MapParameterValue;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.Selector;
import cern.japc.SimpleParameterValue;
import cern.japc.SubscriptionHandle;
import cern.japc.ext.cmwrda.RDAParameterCreator;
import cern.japc.ext.cmwrda.RDAParameterFactory;
import cern.japc.ext.cmwrda.SlequipDescriptorProvider;
import cern.japc.ext.cmwrda.arraycall.RDAParameterArrayCallerManager;
import cern.japc.ext.cmwrda.group.RDAParameterGroup;
import cern.japc.factory.ParameterFactory;
import cern.japc.factory.ParameterValueFactory;
import cern.japc.spi.ParameterUrlImpl;
import cern.japc.spi.factory.InternalParameterCharacteristics;
import cern.japc.spi.provider.DescriptorProvider;
import cern.japc.spi.value.simple.DoubleValue;
import cern.japc.spi.value.simple.IntValue;
import cern.japc.transaction.TransactionalParameter;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part for the plug-in against the in-process device stand-in: makes parameters
 * through RDAParameterCreator and prints what comes back from each call.
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		System.setProperty(ParameterFactory.SYSPROP_FACTORY, RDAParameterFactory.class.getName());
		// Points the descriptor lookup at ExampleDescriptorProvider, which gives DEV1/Setting a
		// DOUBLE value descriptor and returns null for every other name, including
		// DEV2/Acquisition.
		System.setProperty(SlequipDescriptorProvider.VALUE_DESCRIPTOR_CATALOG_ID, ExampleDescriptorProvider.class.getName());
		DescriptorProvider descriptors = SlequipDescriptorProvider.get();
		RDAParameterCreator creator = new RDAParameterCreator(new Properties());
		// This single selector is passed to every get, set and subscription below, so all the
		// calls address the same cycle.
		Selector selector = ParameterValueFactory.newSelector("CPS.USER.SFTPRO");

		// Plain characteristics carry no arrayCallId, so the creator makes an ordinary parameter
		// here.
		TransactionalParameter setting = create(creator, descriptors, "DEV1/Setting", new InternalParameterCharacteristics());
		setting.setValue(selector, new DoubleValue(3.5));
		// The synchronous get reads back the value that the set on the line above stored.
		System.out.println("set DEV1/Setting = 3.5, get: " + setting.getValue(selector).getValue().getString());

		// Shared by the listener callbacks, which may run on another thread, and the main thread;
		// a LinkedBlockingQueue makes the hand-over between them thread-safe.
		BlockingQueue<String> replies = new LinkedBlockingQueue<>();
		ParameterValueListener listener = new ParameterValueListener() {
			public void valueReceived(String name, AcquiredParameterValue value) {
				// The first-update mark shows whether this delivery is the first one for its
				// request.
				replies.add(value.getValue().getString() + (value.getHeader().isFirstUpdate() ? " (first update)" : ""));
			}

			public void exceptionOccured(String name, String description, ParameterException e) {
				replies.add("error: " + e.getMessage());
			}
		};
		setting.getValue(selector, listener);
		// poll returns null if nothing arrives within five seconds, so a lost reply prints "null"
		// and the program goes on.
		System.out.println("asynchronous get: " + replies.poll(5, TimeUnit.SECONDS));

		// The same listener and queue are reused, so any late asynchronous reply still waiting
		// would be read as a subscription update.
		SubscriptionHandle handle = setting.createSubscription(selector, listener);
		handle.startMonitoring();
		System.out.println("subscription: " + replies.poll(5, TimeUnit.SECONDS));
		// Setting a new value while monitoring is on should make the subscription push 4.25 to the
		// listener.
		setting.setValue(selector, new DoubleValue(4.25));
		System.out.println("subscription after set 4.25: " + replies.poll(5, TimeUnit.SECONDS));
		// Stops updates before the group and array-call sections, so they do not add entries to
		// the queue.
		handle.stopMonitoring();

		// DEV2/Acquisition gets a null value descriptor from the example catalogue, so the map
		// value is stored as given.
		TransactionalParameter acquisition = create(creator, descriptors, "DEV2/Acquisition", new InternalParameterCharacteristics());
		acquisition.setValue(selector, ParameterValueFactory.newParameterValue(new String[] { "current", "turns" },
				new SimpleParameterValue[] { new DoubleValue(1.5), new IntValue(42) }));
		ParameterFactory factory = ParameterFactory.newInstance();
		RDAParameterGroup group = new RDAParameterGroup("example");
		// The "#field" suffix names one field of the DEV2/Acquisition map, so each of these two
		// members reads a single field.
		group.add(factory.newParameter("DEV2/Acquisition#current"));
		group.add(factory.newParameter("DEV2/Acquisition#turns"));
		group.add(factory.newParameter("DEV1/Setting"));
		// The group returns one FailSafeParameterValue per member, in the order they were added; a
		// failing member carries its exception instead of throwing.
		for (FailSafeParameterValue value : group.getValue(selector)) {
			System.out.println("group get " + value.getParameterName() + ": "
					+ (value.getException() == null ? value.getValue().getString() : "error: " + value.getException().getMessage()));
		}

		InternalParameterCharacteristics arrayCall = new InternalParameterCharacteristics();
		// Both parameters created with this shared characteristics object get the same
		// arrayCallId, which makes the creator produce array-call parameters that belong together.
		arrayCall.getAdditionalInformation().put("arrayCallId", RDAParameterArrayCallerManager.get().generateArrayCallerId());
		TransactionalParameter first = create(creator, descriptors, "DEV1/Setting", arrayCall);
		TransactionalParameter second = create(creator, descriptors, "DEV2/Acquisition", arrayCall);
		System.out.println("array-call get DEV1/Setting: " + first.getValue(selector).getValue().getString());
		MapParameterValue map = (MapParameterValue) second.getValue(selector).getValue();
		System.out.println("array-call get DEV2/Acquisition: current=" + map.get("current").getDouble() + " turns=" + map.get("turns").getInt());
	}

	/**
	 * Looks up both descriptors by name and passes null as the fourth argument; for names the
	 * catalogue does not know, the value descriptor is null.
	 */
	private static TransactionalParameter create(RDAParameterCreator creator, DescriptorProvider descriptors, String name,
			InternalParameterCharacteristics characteristics) throws ParameterException {
		return creator.createParameter(new ParameterUrlImpl(name), descriptors.findParameterDescriptor(name),
				descriptors.findValueDescriptor(name), null, characteristics);
	}
}
