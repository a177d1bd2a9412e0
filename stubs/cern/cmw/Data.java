/* Stand-in for the device middleware client (not the real library): a set of typed values by tag. */
package cern.cmw;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entries keep their insertion order; inserting a tag again replaces its entry (in place). A value
 * inserted without a tag, or with a null tag, lands under "value". Arrays are copied in and out.
 */
public class Data {

	public static final String DEFAULT_TAG = "value";

	private final Map<String, DataEntry> entries = new LinkedHashMap<>();

	public Data() {
	}

	/** A copy of this data (entries are immutable, so they are shared); subclasses keep their kind. */
	public Data copy() {
		Data copy = new Data();
		copy.copyEntriesFrom(this);
		return copy;
	}

	protected final synchronized void copyEntriesFrom(Data other) {
		synchronized (other) {
			entries.putAll(other.entries);
		}
	}

	public void insert(String tag, boolean value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, byte value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, short value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, int value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, long value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, float value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, double value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, String value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, boolean[] value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, byte[] value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, short[] value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, int[] value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, long[] value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, float[] value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, double[] value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(String tag, String[] value) {
		put(DataEntry.of(tagOf(tag), value));
	}

	public void insert(boolean value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(byte value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(short value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(int value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(long value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(float value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(double value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(String value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(boolean[] value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(byte[] value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(short[] value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(int[] value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(long[] value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(float[] value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(double[] value) {
		insert(DEFAULT_TAG, value);
	}

	public void insert(String[] value) {
		insert(DEFAULT_TAG, value);
	}

	public synchronized boolean contains(String tag) {
		return entries.containsKey(tag);
	}

	/** The entry of that tag, or null. */
	public synchronized DataEntry get(String tag) {
		return entries.get(tag);
	}

	/** The tags in insertion order, in a new array each call. */
	public synchronized String[] getTags() {
		return entries.keySet().toArray(new String[0]);
	}

	public synchronized int size() {
		return entries.size();
	}

	@Override
	public String toString() {
		return "Data" + entriesToString();
	}

	/** The entries as "{tag (type) = value, ...}". */
	synchronized String entriesToString() {
		StringBuilder sb = new StringBuilder("{");
		String separator = "";
		for (DataEntry entry : entries.values()) {
			sb.append(separator).append(entry);
			separator = ", ";
		}
		return sb.append('}').toString();
	}

	private synchronized void put(DataEntry entry) {
		entries.put(entry.getTag(), entry);
	}

	private static String tagOf(String tag) {
		return tag == null ? DEFAULT_TAG : tag;
	}
}
