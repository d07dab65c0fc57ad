package com.vellanix.fo.mserver.storage;

public interface IMessageStore<K, V> {
	public V getMessage(K position);

	public boolean setMessage(K position, V msg);

	public boolean cleanStorage();

	public K getNextPosition();

	public K addMessage(V msg);

	/**
	 * Adds a message under the given key.
	 * 
	 * @param key
	 * @param msg
	 */
	public void addMessage(K key, V msg);

	public K getMessageCount();

	public boolean containsKey(K key);

}
