/* Stand-in for the parameter framework's host side (not the real library): makes parameters through the factory class named by a system property. */
package cern.japc.factory;

import cern.japc.ParameterDescriptor;
import cern.japc.ParameterException;
import cern.japc.ValueDescriptor;
import cern.japc.spi.ParameterUrl;
import cern.japc.spi.ParameterUrlImpl;
import cern.japc.spi.factory.InternalParameterCharacteristics;
import cern.japc.spi.provider.DefaultDescriptorProvider;
import cern.japc.spi.provider.DescriptorProvider;
import cern.japc.transaction.TransactionalParameter;

public abstract class ParameterFactory {

	/** System property naming the ParameterFactory subclass newInstance() makes. */
	public static final String SYSPROP_FACTORY = "cern.japc.factory.class";

	private static final DescriptorProvider DESCRIPTORS = new DefaultDescriptorProvider();

	/** A new instance of the class named by SYSPROP_FACTORY (needs a public no-arg constructor). */
	public static ParameterFactory newInstance() {
		String className = System.getProperty(SYSPROP_FACTORY);
		if (className == null) {
			throw new FactoryConfigurationError("no parameter factory: set the system property " + SYSPROP_FACTORY);
		}
		try {
			Class<?> clazz = Class.forName(className);
			if (!ParameterFactory.class.isAssignableFrom(clazz)) {
				throw new FactoryConfigurationError(className + " is not a " + ParameterFactory.class.getName());
			}
			return (ParameterFactory) clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new FactoryConfigurationError("cannot make the parameter factory " + className, e);
		}
	}

	/** Parses "DEVICE/PROPERTY#field"; the parameter gets the host's default descriptors. */
	public TransactionalParameter newParameter(String parameterName) throws ParameterException {
		ParameterUrl url;
		try {
			url = new ParameterUrlImpl(parameterName);
		} catch (IllegalArgumentException e) {
			throw new ParameterException(e.getMessage(), e);
		}
		return newParameterImpl(url, DESCRIPTORS.findParameterDescriptor(parameterName),
				DESCRIPTORS.findValueDescriptor(parameterName), new InternalParameterCharacteristics());
	}

	@Deprecated
	protected abstract TransactionalParameter newParameterImpl(ParameterUrl parameterUrl, ParameterDescriptor parameterDescriptor,
			ValueDescriptor valueDescriptor) throws ParameterException;

	protected abstract TransactionalParameter newParameterImpl(ParameterUrl parameterUrl, ParameterDescriptor parameterDescriptor,
			ValueDescriptor valueDescriptor, InternalParameterCharacteristics parameterCharacteristics) throws ParameterException;
}
