/* Stand-in for the parameter framework's value model (not the real library): one item of an EnumType (made by the type). */
package cern.japc;

import java.io.Serializable;

public final class EnumItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final EnumType enumType;
	private final long code;
	private final String symbol;

	EnumItem(EnumType enumType, long code, String symbol) {
		this.enumType = enumType;
		this.code = code;
		this.symbol = symbol;
	}

	public EnumType getEnumType() {
		return enumType;
	}

	public long getCode() {
		return code;
	}

	public String getSymbol() {
		return symbol;
	}

	@Override
	public String toString() {
		return symbol;
	}
}
