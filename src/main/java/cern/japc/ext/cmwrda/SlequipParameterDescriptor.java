/*
 * Parameter descriptor that reports the SLEQUIP characteristic, always as "true", on top of the
 * base descriptor's characteristics.
 */
package cern.japc.ext.cmwrda;

import cern.japc.spi.ParameterDescriptorImpl;

public class SlequipParameterDescriptor extends ParameterDescriptorImpl {

	private static final long serialVersionUID = 3257002155297879859L;

	@Override
	public String getExtraCharacteristic(final String name) {
		if (RDAParameter.SLEQUIP_CHARACTERISTIC_NAME.equals(name))
			return "true";

		return super.getExtraCharacteristic(name);
	}

	@Override
	public String[] getExtraCharacteristicNames() {
		String[] superChars = super.getExtraCharacteristicNames();
		// The result is one slot longer than the base list. For example, two base names give
		// three, with the SLEQUIP name last.
		String[] retChars = new String[superChars.length + 1];
		System.arraycopy(superChars, 0, retChars, 0, superChars.length);

		retChars[retChars.length - 1] = RDAParameter.SLEQUIP_CHARACTERISTIC_NAME;

		return retChars;
	}
}
