/* Stand-in for the parameter framework's host side (not the real library): the parts of a parameter name "DEVICE/PROPERTY#field". */
package cern.japc.spi;

public interface ParameterUrl {

	String getParameterName();

	String getDeviceName();

	String getPropertyName();

	/** "DEVICE/PROPERTY", without the field. */
	String getDevicePlusProperty();

	/** The field, or null when the name has none. */
	String getFieldName();
}
