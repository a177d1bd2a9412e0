/* Stand-in for the parameter framework's value model (not the real library): an acquired value or the error that took its place. */
package cern.japc;

public interface FailSafeParameterValue extends AcquiredParameterValue {
	/** Null when there is a value. */
	ParameterException getException();
}
