/*
 * Stand-in for a JBoss Cache node (JBoss Cache is not served here): a node backed by a map.
 */
package org.jboss.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A node whose data lives in a map.
 */
public class MapNode<K, V> implements Node<K, V> {

	private final Map<K, V> mData = new ConcurrentHashMap<K, V>();

	@Override
	public V get(K key) {
		return mData.get(key);
	}

	@Override
	public V put(K key, V value) {
		return mData.put(key, value);
	}

	@Override
	public V remove(K key) {
		return mData.remove(key);
	}

	@Override
	public void clearData() {
		mData.clear();
	}

	@Override
	public Map<K, V> getData() {
		return Collections.unmodifiableMap(new HashMap<K, V>(mData));
	}

	@Override
	public Set<K> getKeys() {
		return Collections.unmodifiableSet(new HashSet<K>(mData.keySet()));
	}
}
