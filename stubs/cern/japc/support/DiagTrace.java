/* Stand-in for the parameter framework's host side (not the real library): diagnostic trace lines, switched on per bit by a system property. */
package cern.japc.support;

public final class DiagTrace {

	/** System property holding the trace level bits (default 0: no trace). */
	public static final String SYSPROP_TRACE_LEVEL = "japc.diag.trace";

	private DiagTrace() {
	}

	public static int getTraceLevel() {
		return Integer.getInteger(SYSPROP_TRACE_LEVEL, 0);
	}

	/** Prints the line when any bit of level is on in the trace level. */
	public static void displayTrace(int level, String line) {
		if ((getTraceLevel() & level) != 0) {
			System.out.println(line);
		}
	}
}
