/* Stand-in for the parameter framework's value model (not the real library): a named enumeration of coded items. */
package cern.japc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnumType implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final EnumTypeBitSize bitSize;
	private final List<EnumItem> items = new ArrayList<>();

	/** codes[i] is the code of symbols[i]; codes and symbols must be unique. */
	public EnumType(String name, EnumTypeBitSize bitSize, long[] codes, String[] symbols) {
		if (codes.length != symbols.length) {
			throw new IllegalArgumentException("enum " + name + ": " + codes.length + " codes for " + symbols.length + " symbols");
		}
		this.name = name;
		this.bitSize = bitSize;
		for (int i = 0; i < codes.length; i++) {
			if (valueOf(codes[i]) != null || valueOf(symbols[i]) != null) {
				throw new IllegalArgumentException("enum " + name + ": duplicate item " + codes[i] + "/" + symbols[i]);
			}
			items.add(new EnumItem(this, codes[i], symbols[i]));
		}
	}

	public String getName() {
		return name;
	}

	public EnumTypeBitSize getBitSize() {
		return bitSize;
	}

	public List<EnumItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	/** The item with this code, or null. */
	public EnumItem valueOf(long code) {
		for (EnumItem item : items) {
			if (item.getCode() == code) {
				return item;
			}
		}
		return null;
	}

	/** The item with this symbol, or null. */
	public EnumItem valueOf(String symbol) {
		for (EnumItem item : items) {
			if (item.getSymbol().equals(symbol)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name + items;
	}
}
