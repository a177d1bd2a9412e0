/* Stand-in for the parameter framework's value model (not the real library): a plain value header. */
package cern.japc.spi;

import cern.japc.Selector;
import cern.japc.ValueHeader;

public class ValueHeaderImpl implements ValueHeader {
	private final long acqStamp;
	private final long cycleStamp;
	private final Selector selector;
	private boolean firstUpdate;
	private boolean immediateUpdate;

	public ValueHeaderImpl(long acqStamp, long cycleStamp, Selector selector) {
		this.acqStamp = acqStamp;
		this.cycleStamp = cycleStamp;
		this.selector = selector;
	}

	@Override
	public long getAcqStamp() {
		return acqStamp;
	}

	@Override
	public long getCycleStamp() {
		return cycleStamp;
	}

	@Override
	public Selector getSelector() {
		return selector;
	}

	@Override
	public boolean isFirstUpdate() {
		return firstUpdate;
	}

	public void setFirstUpdate(boolean firstUpdate) {
		this.firstUpdate = firstUpdate;
	}

	@Override
	public boolean isImmediateUpdate() {
		return immediateUpdate;
	}

	public void setImmediateUpdate(boolean immediateUpdate) {
		this.immediateUpdate = immediateUpdate;
	}

	@Override
	public String toString() {
		return "acqStamp=" + acqStamp + " cycleStamp=" + cycleStamp + " selector=" + selector
				+ (firstUpdate ? " first" : "") + (immediateUpdate ? " immediate" : "");
	}
}
