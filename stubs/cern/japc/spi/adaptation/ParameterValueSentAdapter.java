/* Stand-in for the parameter framework's value model (not the real library): turns a value to send into the one sent (value descriptors implement it). */
package cern.japc.spi.adaptation;

import cern.japc.ParameterValue;

public interface ParameterValueSentAdapter {
	ParameterValue adaptValueSent(ParameterValue value);
}
