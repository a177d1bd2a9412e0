/* Stand-in for the parameter framework's host side (not the real library): callback of a parameter group. */
package cern.japc.group;

import cern.japc.FailSafeParameterValue;

public interface FailSafeParameterValueListener {

	/** One slot per group member, in the group's order. */
	void valuesReceived(FailSafeParameterValue[] values);
}
