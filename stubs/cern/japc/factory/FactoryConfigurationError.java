/* Stand-in for the parameter framework's value model (not the real library): a factory or provider is not configured. */
package cern.japc.factory;

public class FactoryConfigurationError extends Error {
	private static final long serialVersionUID = 1L;

	public FactoryConfigurationError(String message) {
		super(message);
	}

	public FactoryConfigurationError(String message, Throwable cause) {
		super(message, cause);
	}
}
