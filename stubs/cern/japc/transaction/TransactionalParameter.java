/* Stand-in for the parameter framework's host side (not the real library): a parameter whose values can be prepared in a transaction. */
package cern.japc.transaction;

import cern.japc.Parameter;
import cern.japc.ParameterValue;
import cern.japc.Selector;

public interface TransactionalParameter extends Parameter {

	void prepareValue(Selector selector, ParameterValue value, CompositeTransaction transaction);
}
