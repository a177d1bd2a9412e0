/* Stand-in for the parameter framework's host side (not the real library): static helpers for parameter names "DEVICE/PROPERTY#field". */
package cern.japc;

import cern.japc.spi.ParameterUrlImpl;

public final class Parameters {

	private Parameters() {
	}

	public static String extractDeviceName(String parameterName) {
		return new ParameterUrlImpl(parameterName).getDeviceName();
	}

	/** The property without the field. */
	public static String extractPropertyName(String parameterName) {
		return new ParameterUrlImpl(parameterName).getPropertyName();
	}

	/** The field, or "" when the name has none. */
	public static String extractPropertyField(String parameterName) {
		String field = new ParameterUrlImpl(parameterName).getFieldName();
		return field == null ? "" : field;
	}

	public static String buildParameterName(String deviceName, String propertyName) {
		return deviceName + ParameterUrlImpl.DEVICE_SEPARATOR + propertyName;
	}
}
