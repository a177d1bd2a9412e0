/* Stand-in for the parameter framework's host side (not the real library): a thread-safe map from a key to several values. */
package cern.japc.spi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SynchronizedMultiValueMap<K, V> {

	// Each value collection is synchronized on itself; callers lock it while iterating.
	private final Map<K, Collection<V>> map = new HashMap<>();

	public synchronized void put(K key, V value) {
		map.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).add(value);
	}

	/** Removes one occurrence of value under key; the key goes when it has no values left. */
	public synchronized void remove(K key, V value) {
		Collection<V> values = map.get(key);
		if (values != null) {
			values.remove(value);
			if (values.isEmpty()) {
				map.remove(key);
			}
		}
	}

	public synchronized void remove(K key) {
		map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}

	/** The live synchronized collection for key, or null when it has none. */
	public synchronized Collection<V> getValues(K key) {
		return map.get(key);
	}
}
