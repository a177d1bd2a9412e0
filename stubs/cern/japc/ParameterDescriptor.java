/* Stand-in for the parameter framework's value model (not the real library): describes what a parameter allows. */
package cern.japc;

public interface ParameterDescriptor {
	/** Null when there is no such characteristic. */
	String getExtraCharacteristic(String name);

	/** Never null. */
	String[] getExtraCharacteristicNames();

	boolean isValueMutable();

	boolean isReadable();

	boolean isWritable();

	boolean isMonitorable();
}
