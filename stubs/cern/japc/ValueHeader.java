/* Stand-in for the parameter framework's value model (not the real library): what came with an acquired value. */
package cern.japc;

public interface ValueHeader {
	/** Nanoseconds. */
	long getAcqStamp();

	long getCycleStamp();

	Selector getSelector();

	boolean isImmediateUpdate();

	boolean isFirstUpdate();
}
