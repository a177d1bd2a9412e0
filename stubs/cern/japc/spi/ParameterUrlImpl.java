/* Stand-in for the parameter framework's host side (not the real library): parses a parameter name "DEVICE/PROPERTY#field". */
package cern.japc.spi;

public class ParameterUrlImpl implements ParameterUrl {

	public static final char DEVICE_SEPARATOR = '/';
	public static final char FIELD_SEPARATOR = '#';

	private final String parameterName;
	private final String deviceName;
	private final String propertyName;
	private final String fieldName;

	/** Throws IllegalArgumentException when the name has no "DEVICE/PROPERTY" part. */
	public ParameterUrlImpl(String parameterName) {
		if (parameterName == null) {
			throw new IllegalArgumentException("parameter name is null");
		}
		int hash = parameterName.indexOf(FIELD_SEPARATOR);
		String devicePlusProperty = hash < 0 ? parameterName : parameterName.substring(0, hash);
		int slash = devicePlusProperty.indexOf(DEVICE_SEPARATOR);
		if (slash <= 0 || slash == devicePlusProperty.length() - 1) {
			throw new IllegalArgumentException("not a parameter name DEVICE/PROPERTY[#field]: " + parameterName);
		}
		this.parameterName = parameterName;
		this.deviceName = devicePlusProperty.substring(0, slash);
		this.propertyName = devicePlusProperty.substring(slash + 1);
		String field = hash < 0 ? "" : parameterName.substring(hash + 1);
		this.fieldName = field.isEmpty() ? null : field;
	}

	@Override
	public String getParameterName() {
		return parameterName;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public String getPropertyName() {
		return propertyName;
	}

	@Override
	public String getDevicePlusProperty() {
		return deviceName + DEVICE_SEPARATOR + propertyName;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public String toString() {
		return parameterName;
	}
}
