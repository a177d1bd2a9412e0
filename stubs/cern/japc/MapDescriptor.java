/* Stand-in for the parameter framework's value model (not the real library): describes a map value field by field. */
package cern.japc;

public interface MapDescriptor extends ValueDescriptor {
	/** The descriptor of field name, or null. */
	SimpleDescriptor get(String name);
}
