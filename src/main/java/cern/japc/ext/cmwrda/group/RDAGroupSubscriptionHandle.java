package cern.japc.ext.cmwrda.group;

import cern.japc.Selector;
import cern.japc.group.FailSafeParameterValueListener;
import cern.japc.spi.group.AbstractGroupSubscriptionHandle;
import cern.japc.spi.group.GroupSubscriptionStrategyFactory;

/**
 * A subscription handle for group parameters, backed by an
 * RDAGroupParameterValueListenerAdapter.
 */
public class RDAGroupSubscriptionHandle extends AbstractGroupSubscriptionHandle {

	/**
	 * Create a subscription handle for the group, selector, and listener.
	 */
	public RDAGroupSubscriptionHandle(final RDAImmutableParameterGroup parameterGroup, final Selector selector,
			final FailSafeParameterValueListener listener,
			final GroupSubscriptionStrategyFactory groupingStrategyFactory) {
		// This uses the selector-taking adapter constructor, so the adapter builds its
		// subscription source and can start and stop monitoring.
		super(parameterGroup, selector, listener, new RDAGroupParameterValueListenerAdapter(listener, parameterGroup,
				selector, groupingStrategyFactory));
	}
}
