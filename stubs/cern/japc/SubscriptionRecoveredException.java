/* Stand-in for the parameter framework's value model (not the real library): a lost subscription is back (reported as an exception). */
package cern.japc;

public class SubscriptionRecoveredException extends ParameterException {
	private static final long serialVersionUID = 1L;

	public SubscriptionRecoveredException(String message) {
		super(message);
	}
}
