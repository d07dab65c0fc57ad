/*
 * Stand-in for JBoss Cache's Node (JBoss Cache is not served here): only the members NodeCache
 * calls.
 */
package org.jboss.cache;

import java.util.Map;
import java.util.Set;

/**
 * A cache node holding key-value data.
 */
public interface Node<K, V> {

	V get(K key);

	V put(K key, V value);

	V remove(K key);

	void clearData();

	Map<K, V> getData();

	Set<K> getKeys();
}
