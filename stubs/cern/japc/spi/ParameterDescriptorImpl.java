/* Stand-in for the parameter framework's value model (not the real library): a plain parameter descriptor. */
package cern.japc.spi;

import cern.japc.ParameterDescriptor;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterDescriptorImpl implements ParameterDescriptor, Serializable {
	private static final long serialVersionUID = 1L;

	private boolean readable;
	private boolean writable;
	private boolean monitorable;
	private boolean valueMutable = true;
	private final LinkedHashMap<String, String> extraCharacteristics = new LinkedHashMap<>();

	@Override
	public String getExtraCharacteristic(String name) {
		return extraCharacteristics.get(name);
	}

	@Override
	public String[] getExtraCharacteristicNames() {
		return extraCharacteristics.keySet().toArray(new String[0]);
	}

	public void setExtraCharacteristic(String name, String value) {
		extraCharacteristics.put(name, value);
	}

	@Override
	public boolean isValueMutable() {
		return valueMutable;
	}

	public void setValueMutable(boolean valueMutable) {
		this.valueMutable = valueMutable;
	}

	@Override
	public boolean isReadable() {
		return readable;
	}

	public void setReadable(boolean readable) {
		this.readable = readable;
	}

	@Override
	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	@Override
	public boolean isMonitorable() {
		return monitorable;
	}

	public void setMonitorable(boolean monitorable) {
		this.monitorable = monitorable;
	}

	@Override
	public String toString() {
		return (readable ? "r" : "-") + (writable ? "w" : "-") + (monitorable ? "m" : "-") + " " + extraCharacteristics;
	}
}
