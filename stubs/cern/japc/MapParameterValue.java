/* Stand-in for the parameter framework's value model (not the real library): named simple values. */
package cern.japc;

public interface MapParameterValue extends ParameterValue {
	String[] getNames();

	/** Null when there is no such name. */
	SimpleParameterValue get(String name);

	void put(String name, SimpleParameterValue value);
}
