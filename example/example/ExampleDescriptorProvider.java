package example;

import cern.japc.ValueDescriptor;
import cern.japc.ValueType;
import cern.japc.ext.cmwrda.SlequipDescriptorProvider;
import cern.japc.ext.cmwrda.SlequipValueDescriptor;

/**
 * The host's descriptor catalogue for the example, named by the system property
 * cern.spsea.mw.japc.DescriptorProvider: DEV1/Setting holds a double.
 */
public class ExampleDescriptorProvider extends SlequipDescriptorProvider {

	@Override
	public ValueDescriptor findValueDescriptor(String name) {
		return "DEV1/Setting".equals(name) ? new SlequipValueDescriptor(ValueType.DOUBLE) : null;
	}
}
