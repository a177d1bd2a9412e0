/* Stand-in for the parameter framework's value model (not the real library): turns a received value into the one handed out (value descriptors implement it). */
package cern.japc.spi.adaptation;

import cern.japc.ParameterValue;

public interface ParameterValueReceivedAdapter {
	ParameterValue adaptValueReceived(ParameterValue value);
}
