/* Stand-in for the parameter framework's host side (not the real library): the host's default descriptors, used when nothing more is known. */
package cern.japc.spi.provider;

import cern.japc.ParameterDescriptor;
import cern.japc.ValueDescriptor;
import cern.japc.spi.ParameterDescriptorImpl;

public class DefaultDescriptorProvider implements DescriptorProvider {

	/** A new descriptor: readable, writable and monitorable. */
	@Override
	public ParameterDescriptor findParameterDescriptor(String parameterName) {
		ParameterDescriptorImpl descriptor = new ParameterDescriptorImpl();
		descriptor.setReadable(true);
		descriptor.setWritable(true);
		descriptor.setMonitorable(true);
		return descriptor;
	}

	/** No value descriptor is known by default. */
	@Override
	public ValueDescriptor findValueDescriptor(String parameterName) {
		return null;
	}
}
