package cern.japc.ext.cmwrda.group;

import cern.japc.ParameterValue;
import cern.japc.Selector;
import cern.japc.group.TransactionalParameterGroup;
import cern.japc.spi.group.GroupSubscriptionStrategyFactory;
import cern.japc.transaction.CompositeTransaction;

/**
 * TransactionalParameterGroup implemented using CMW-RDA service.
 * 
 * 
 */
public class RDATransactionalParameterGroup extends RDAParameterGroup implements TransactionalParameterGroup {

    /**
     * Constructs an empty parameter group.
     * 
     * @param name Parameter group name.
     * @param groupingStrategyFactory The subscription grouping strategy factory.
     */
    public RDATransactionalParameterGroup(String name, GroupSubscriptionStrategyFactory groupingStrategyFactory) {
        // The constructors only pass their arguments to RDAParameterGroup.
        super(name, groupingStrategyFactory);
    }

    /**
     * Constructs an empty parameter group.
     * 
     * @param groupingStrategyFactory The subscription grouping strategy factory.
     */
    public RDATransactionalParameterGroup(GroupSubscriptionStrategyFactory groupingStrategyFactory) {
        super(groupingStrategyFactory);
    }

    /**
     * Constructs an empty parameter group.
     * 
     * @param name Parameter group name.
     */
    public RDATransactionalParameterGroup(String name) {
        super(name);
    }

    /**
     * Constructs an empty parameter group.
     */
    public RDATransactionalParameterGroup() {
        super();
    }

    /**
     * Not supported by RDA.
     * 
     * @param selector
     * @param values
     * @param transaction
     * @throws UnsupportedOperationException TRANSACTION is not supported by RDA parameter group
     * @see cern.japc.group.TransactionalParameterGroup#prepareValue(Selector, ParameterValue[], CompositeTransaction)
     */
    public void prepareValue(Selector selector, ParameterValue[] values, CompositeTransaction transaction) {
        // Always throws. This class only adds the transactional type, so the synchronous setValue
        // inherited from RDAParameterGroup is the only way to write values.
        throw new UnsupportedOperationException("TRANSACTION is not supported by RDA parameter group");
    }

}
