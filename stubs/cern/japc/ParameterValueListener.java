/* Stand-in for the parameter framework's host side (not the real library): callback for values and errors of one parameter. */
package cern.japc;

public interface ParameterValueListener {

	void valueReceived(String parameterName, AcquiredParameterValue value);

	void exceptionOccured(String parameterName, String description, ParameterException exception);
}
