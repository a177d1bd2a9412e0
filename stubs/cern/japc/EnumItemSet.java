/* Stand-in for the parameter framework's value model (not the real library): a set of items of one EnumType, sent as the OR of their codes. */
package cern.japc;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class EnumItemSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private final EnumType enumType;
	private final Set<EnumItem> items = new LinkedHashSet<>();

	public EnumItemSet(EnumType enumType, EnumItem... items) {
		this.enumType = enumType;
		for (EnumItem item : items) {
			if (item.getEnumType() != enumType) {
				throw new IllegalArgumentException(item + " is not an item of " + enumType.getName());
			}
			this.items.add(item);
		}
	}

	/** The items (with a non-zero code) whose code bits are all set in bits. */
	public EnumItemSet(EnumType enumType, long bits) {
		this.enumType = enumType;
		for (EnumItem item : enumType.getItems()) {
			if (item.getCode() != 0 && (bits & item.getCode()) == item.getCode()) {
				items.add(item);
			}
		}
	}

	public EnumType getEnumType() {
		return enumType;
	}

	public Set<EnumItem> getItems() {
		return Collections.unmodifiableSet(items);
	}

	public boolean contains(EnumItem item) {
		return items.contains(item);
	}

	/** The OR of the items' codes. */
	public long getCode() {
		long code = 0;
		for (EnumItem item : items) {
			code |= item.getCode();
		}
		return code;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EnumItemSet s && s.enumType == enumType && s.items.equals(items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
