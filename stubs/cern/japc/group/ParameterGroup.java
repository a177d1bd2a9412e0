/* Stand-in for the parameter framework's host side (not the real library): a parameter group that can also be written. */
package cern.japc.group;

import cern.japc.FailSafeParameterValue;
import cern.japc.ParameterValue;
import cern.japc.Selector;

public interface ParameterGroup extends ImmutableParameterGroup {

	FailSafeParameterValue[] setValue(Selector selector, ParameterValue[] values);

	void setValue(Selector selector, ParameterValue[] values, FailSafeParameterValueListener listener);
}
