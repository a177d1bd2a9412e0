/* Stand-in for the parameter framework's value model (not the real library): helpers on descriptors. */
package cern.japc.support;

import cern.japc.SimpleDescriptor;
import cern.japc.ValueDescriptor;

public final class Descriptors {
	private Descriptors() {
	}

	/** True only for a simple descriptor marked constant. */
	public static boolean isConstant(ValueDescriptor descriptor) {
		return descriptor instanceof SimpleDescriptor simple && simple.isConstant();
	}
}
