/* Stand-in for the parameter framework's host side (not the real library): looks up the descriptors of a parameter by name. */
package cern.japc.spi.provider;

import cern.japc.ParameterDescriptor;
import cern.japc.ValueDescriptor;

public interface DescriptorProvider {

	ParameterDescriptor findParameterDescriptor(String parameterName);

	ValueDescriptor findValueDescriptor(String parameterName);
}
