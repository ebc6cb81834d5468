package edu.soldelix.bglab.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A map that holds its values softly: a value the collector has taken reads as absent, and the
 * caller computes it again. Its methods are synchronized so that threads may share it.
 */
public class SoftValueHashMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<K, SoftReference<V>> map = new HashMap<>();

	/**
	 * @param key
	 * @return the value, or null when there is none or it was collected
	 */
	public synchronized V get(Object key) {
		SoftReference<V> ref = map.get(key);
		V value = ref == null ? null : ref.get();
		if (ref != null && value == null)
			map.remove(key);
		return value;
	}

	/**
	 * @param key
	 * @param value
	 * @return the previous value, or null
	 */
	public synchronized V put(K key, V value) {
		SoftReference<V> old = map.put(key, new SoftReference<>(value));
		return old == null ? null : old.get();
	}

	/** Removes every entry. */
	public synchronized void clear() {
		map.clear();
	}
}
