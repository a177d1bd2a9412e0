package cern.japc.ext.cmwrda;

import cern.japc.ParameterDescriptor;
import cern.japc.ValueDescriptor;
import cern.japc.factory.FactoryConfigurationError;
import cern.japc.spi.provider.DefaultDescriptorProvider;
import cern.japc.spi.provider.DescriptorProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract provider. Every parameter shares one descriptor marked readable, monitorable and
 * writable. Subclasses supply the value descriptors.
 */
public abstract class SlequipDescriptorProvider extends DefaultDescriptorProvider {

	/**
	 * String that identifies the class to use as descriptor provider:
	 * <ul>
	 * <li>cern.spsea.mw.japc.DescriptorProvider</li>
	 * </ul>
	 * Can be used with the {@link System#setProperty(String, String)} method. If not
	 * defined, the {@link #get()} method will throw a {@link FactoryConfigurationError}.
	 */
	public static final String VALUE_DESCRIPTOR_CATALOG_ID = "cern.spsea.mw.japc.DescriptorProvider";

	/**
	 * Created once. Afterwards every get call returns it, whatever class name is passed.
	 */
	protected static DescriptorProvider singleton;

	private static final SlequipParameterDescriptor SLEQUIP_PAR_DESC = new SlequipParameterDescriptor();

	static {
		SLEQUIP_PAR_DESC.setReadable(true);
		SLEQUIP_PAR_DESC.setMonitorable(true);
		SLEQUIP_PAR_DESC.setWritable(true);
	}

	private static final Log log = LogFactory.getLog(SlequipDescriptorProvider.class);

	/**
	 * Gets the singleton value descriptor catalog to use. The implementation is looked up
	 * from the {@link #VALUE_DESCRIPTOR_CATALOG_ID}
	 * 
	 * @return value descriptor catalog loaded
	 * @throws FactoryConfigurationError
	 *             when no class is specified by {@link #VALUE_DESCRIPTOR_CATALOG_ID}
	 */
	public static synchronized DescriptorProvider get() {
		String className = System.getProperty(VALUE_DESCRIPTOR_CATALOG_ID);
		// There is no default implementation; an unset property always fails.
		if (className == null)
			throw new FactoryConfigurationError(
							"no DescriptorProvider specified, please use system property cern.spsea.mw.japc.DescriptorProvider or constant DescriptorProvider.VALUE_DESCRIPTOR_CATALOG");

		return get(className);
	}

	/**
	 * Gets the singleton value descriptor catalog to use, creating it from the given
	 * class name on first use.
	 * 
	 * @return value for specified class name
	 */
	public static synchronized DescriptorProvider get(final String className) {
		// The first class name wins. Later calls with a different name still return the first
		// instance.
		if (singleton == null) {
			singleton = createSingleton(className);
		}
		return singleton;
	}

	@Override
	public ParameterDescriptor findParameterDescriptor(String parameterName) {
		// The same shared instance is returned for every name, including null. Changing it affects
		// all parameters.
		return SLEQUIP_PAR_DESC;
	}

	@Override
	public abstract ValueDescriptor findValueDescriptor(String name);

	private static DescriptorProvider createSingleton(String className) {

		Class<?> clazz = null;

		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			String errMsg = "cannot find class " + className;
			log.error(errMsg, e);
			throw new FactoryConfigurationError(errMsg, e);
		}
		Object ret = null;
		try {
			// The named class needs an accessible no-argument constructor, or a
			// FactoryConfigurationError is raised.
			ret = clazz.newInstance();
		} catch (InstantiationException e) {
			String errMsg = "unable to create instance of " + className;
			log.error(errMsg, e);
			throw new FactoryConfigurationError(errMsg, e);
		} catch (IllegalAccessException e) {
			String errMsg = "unable to create instance of " + className;
			log.error(errMsg, e);
			throw new FactoryConfigurationError(errMsg, e);
		}
		// A class that loads but is not a DescriptorProvider is rejected without being cached.
		if (ret != null && ret instanceof DescriptorProvider)
			return (DescriptorProvider) ret;
		else
			throw new FactoryConfigurationError(className + " should be instanceof " + DescriptorProvider.class.getName());

	}

}
