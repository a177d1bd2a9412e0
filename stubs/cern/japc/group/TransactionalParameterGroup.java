/* Stand-in for the parameter framework's host side (not the real library): a parameter group whose values can be prepared in a transaction. */
package cern.japc.group;

import cern.japc.ParameterValue;
import cern.japc.Selector;
import cern.japc.transaction.CompositeTransaction;

public interface TransactionalParameterGroup extends ParameterGroup {

	void prepareValue(Selector selector, ParameterValue[] values, CompositeTransaction transaction);
}
