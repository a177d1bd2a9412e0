/* Stand-in for the parameter framework's value model (not the real library): a value as acquired for a parameter. */
package cern.japc;

public interface AcquiredParameterValue {
	String getParameterName();

	ValueHeader getHeader();

	ParameterValue getValue();
}
