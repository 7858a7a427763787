/*
 * Declares a generic in-memory key-value cache: store, look up, remove, clear and list keys.
 */
package com.valdaza.apps.app.manager.cache;

import java.util.Collection;

public interface MemoryCacheAware<K, V> {
	boolean put(K key, V value);
	V get(K key);
	void remove(K key);
	void clear();
	Collection<K> keys();
}
