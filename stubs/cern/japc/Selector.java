/* Stand-in for the parameter framework's value model (not the real library): the cycle selector of a request. */
package cern.japc;

public interface Selector {
	String getId();

	/** Null when there is none. */
	ParameterValue getDataFilter();

	boolean isOnChange();

	/** The id. */
	String toString();
}
