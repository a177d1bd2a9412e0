/* Stand-in for the parameter framework's host side (not the real library): the plug-in's entry point that makes parameters. */
package cern.japc.spi.factory;

import cern.japc.ParameterDescriptor;
import cern.japc.ParameterException;
import cern.japc.ValueDescriptor;
import cern.japc.factory.ParameterFactory;
import cern.japc.spi.ParameterUrl;
import cern.japc.transaction.TransactionalParameter;

public interface AdvancedParameterCreator {

	TransactionalParameter createParameter(ParameterUrl parameterUrl, ParameterDescriptor parameterDescriptor,
			ValueDescriptor valueDescriptor, ParameterFactory parameterFactory) throws ParameterException;

	TransactionalParameter createParameter(ParameterUrl parameterUrl, ParameterDescriptor parameterDescriptor,
			ValueDescriptor valueDescriptor, ParameterFactory parameterFactory,
			InternalParameterCharacteristics parameterCharacteristics) throws ParameterException;
}
