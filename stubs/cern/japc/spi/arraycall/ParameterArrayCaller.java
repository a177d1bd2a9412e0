/* Stand-in for the parameter framework's host side (not the real library): serves several parameters through one array call. */
package cern.japc.spi.arraycall;

import cern.japc.FailSafeParameterValue;
import cern.japc.ImmutableParameter;
import cern.japc.ParameterException;
import cern.japc.ParameterValueListener;
import cern.japc.Selector;

public interface ParameterArrayCaller {

	void registerParameter(ImmutableParameter parameter);

	FailSafeParameterValue getValue(ImmutableParameter parameter, Selector selector);

	void startSubscription(ImmutableParameter parameter, Selector selector, ParameterValueListener listener) throws ParameterException;

	void stopSubscription(ImmutableParameter parameter, Selector selector, ParameterValueListener listener);
}
