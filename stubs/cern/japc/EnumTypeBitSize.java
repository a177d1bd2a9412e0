/* Stand-in for the parameter framework's value model (not the real library): the integer width an enum is sent as. */
package cern.japc;

public enum EnumTypeBitSize {
	BYTE(8), SHORT(16), INT(32), LONG(64);

	private final int bits;

	EnumTypeBitSize(int bits) {
		this.bits = bits;
	}

	public int getBits() {
		return bits;
	}

	/** The low getBits() bits set. */
	public long getMask() {
		return bits == 64 ? -1L : (1L << bits) - 1;
	}
}
