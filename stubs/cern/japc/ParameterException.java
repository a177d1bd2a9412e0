/* Stand-in for the parameter framework's value model (not the real library): a failed parameter operation. */
package cern.japc;

public class ParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	private final long cycleStamp;
	private final transient Selector selector;
	private final int code;

	public ParameterException(String message) {
		this(message, null, 0, null, 0);
	}

	public ParameterException(String message, Throwable cause) {
		this(message, cause, 0, null, 0);
	}

	public ParameterException(String message, Throwable cause, int code) {
		this(message, cause, 0, null, code);
	}

	public ParameterException(String message, Throwable cause, long cycleStamp, Selector selector, int code) {
		super(message, cause);
		this.cycleStamp = cycleStamp;
		this.selector = selector;
		this.code = code;
	}

	/** 0 when unknown. */
	public long getCycleStamp() {
		return cycleStamp;
	}

	/** Null when unknown. */
	public Selector getSelector() {
		return selector;
	}

	/** 0 when unknown. */
	public int getCode() {
		return code;
	}
}
