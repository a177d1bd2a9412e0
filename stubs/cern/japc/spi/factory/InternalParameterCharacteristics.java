/* Stand-in for the parameter framework's host side (not the real library): extra information the host passes when making a parameter (e.g. "arrayCallId"). */
package cern.japc.spi.factory;

import java.util.HashMap;
import java.util.Map;

public class InternalParameterCharacteristics {

	private final Map<String, Object> additionalInformation;

	public InternalParameterCharacteristics() {
		this(new HashMap<>());
	}

	/** Keeps a modifiable copy of the given map. */
	public InternalParameterCharacteristics(Map<String, Object> additionalInformation) {
		this.additionalInformation = new HashMap<>(additionalInformation);
	}

	/** The live, modifiable map. */
	public Map<String, Object> getAdditionalInformation() {
		return additionalInformation;
	}
}
