/* Stand-in for the parameter framework's value model (not the real library): named items packed into bit fields of one long. */
package cern.japc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BitPattern implements Serializable {
	private static final long serialVersionUID = 1L;

	private record Field(int offset, int width, LinkedHashMap<String, Long> items) implements Serializable {
		long mask() {
			return (width == 64 ? -1L : (1L << width) - 1) << offset;
		}
	}

	private final List<Field> fields = new ArrayList<>();

	/**
	 * Adds the next field: width bits starting at bit offset, each item name standing for its
	 * number. Returns this, to chain calls.
	 */
	public BitPattern addField(int offset, int width, Map<String, Long> items) {
		if (offset < 0 || width < 1 || offset + width > 64) {
			throw new IllegalArgumentException("bad bit field: offset " + offset + ", width " + width);
		}
		for (Map.Entry<String, Long> item : items.entrySet()) {
			if (width < 64 && (item.getValue() >>> width) != 0) {
				throw new IllegalArgumentException("item " + item.getKey() + " = " + item.getValue() + " does not fit in " + width + " bits");
			}
		}
		fields.add(new Field(offset, width, new LinkedHashMap<>(items)));
		return this;
	}

	/** bits with field number field cleared and then set to the number of item. */
	public long encodeFieldItem(int field, long bits, String item) {
		if (field < 0 || field >= fields.size()) {
			throw new IllegalArgumentException("no bit field " + field + " (there are " + fields.size() + ")");
		}
		Field f = fields.get(field);
		Long number = f.items().get(item);
		if (number == null) {
			throw new IllegalArgumentException("no item " + item + " in bit field " + field + " " + f.items().keySet());
		}
		return (bits & ~f.mask()) | (number << f.offset());
	}

	/** The number of fields. */
	public int size() {
		return fields.size();
	}
}
