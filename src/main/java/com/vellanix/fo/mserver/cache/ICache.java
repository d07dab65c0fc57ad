package com.vellanix.fo.mserver.cache;

import java.io.IOException;
import java.util.Collection;

/**
 * This interface makes a key value store for cache mechanism.
 * 
 */
public interface ICache<K, V> {
	//key for filter
	//value for content
	public Collection<K> keys();
	public V get(K key);
	public Collection<V> get();
	/**
	 * Returns the key assigned to the stored value.
	 */
	public K  update(V value);
	public boolean update(K key,V value);
	public boolean remove(K key);
	public boolean reset();
	public void onUpdate(K key, V value);
	public boolean setMessage(K key,V value);
	public K getNextPosition();
	
	/**
	 * Adds the values for keys lastID through newID to the collection. In FileBaseCache both
	 * bounds are inclusive.
	 */
	public void get(int lastID, int newID, Collection<V> messages) throws IOException;



}
