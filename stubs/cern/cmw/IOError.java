/* Stand-in for the device middleware client (not the real library): an error reported by the device itself. */
package cern.cmw;

/**
 * getMessage() is the message (third argument); the category and code are kept apart. The details,
 * if any, are a Data the device sent along (e.g. the cycle the error happened on).
 */
public class IOError extends CmwException {

	private static final long serialVersionUID = 1L;

	private final String category;
	private final int code;
	private final Data details;

	public IOError(String category, int code, String message) {
		this(category, code, message, null);
	}

	public IOError(String category, int code, String message, Data details) {
		super(message);
		this.category = category;
		this.code = code;
		this.details = details == null ? null : details.copy();
	}

	public int getCode() {
		return code;
	}

	public Data getDetails() {
		return details;
	}

	@Override
	public String toString() {
		return getClass().getName() + ": [" + category + ", code " + code + "] " + getMessage();
	}
}
