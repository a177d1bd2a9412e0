/* Stand-in for the parameter framework's value model (not the real library): a value, simple or map. */
package cern.japc;

public interface ParameterValue {
	Type getType();

	/** After this every setter throws. */
	void makeImmutable();

	/** A readable form (the text itself for a STRING value). */
	String getString();
}
