/* Stand-in for the parameter framework's value model (not the real library): a subscription failed or was lost. */
package cern.japc;

public class SubscriptionProblemException extends ParameterException {
	private static final long serialVersionUID = 1L;

	public SubscriptionProblemException(String message) {
		super(message);
	}

	public SubscriptionProblemException(String message, Throwable cause) {
		super(message, cause);
	}
}
