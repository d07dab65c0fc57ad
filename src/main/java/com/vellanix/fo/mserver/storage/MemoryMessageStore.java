/*
 * Keeps string messages in a concurrent map keyed by integer position, with maxPosition tracking
 * the highest key written. The no-key addMessage appends at maxPosition + 1. setMessage and the
 * keyed addMessage write at a chosen key and raise maxPosition when that key is higher.
 */
package com.vellanix.fo.mserver.storage;

import java.util.concurrent.ConcurrentHashMap;

public class MemoryMessageStore implements IMessageStore<Integer, String> {

	private final ConcurrentHashMap<Integer, String> messageStorage;

	/**
	 * Starts at 0, so the first appended message gets position 1.
	 */
	private volatile Integer maxPosition = 0;

	public MemoryMessageStore() {
		messageStorage = new ConcurrentHashMap<Integer, String>();
	}

	@Override
	public String getMessage(Integer position) {
		if (position <= maxPosition) {
			return messageStorage.get(position);
		}
		return null;
	}

	@Override
	public synchronized boolean setMessage(Integer position, String msg) {
		// Both branches store the message; the result is true when the key is at or below
		// maxPosition and false when the write raises maxPosition.
		if (position <= maxPosition) {
			// Exist record
			messageStorage.put(position, msg);
			return true;
		} else {
			// First insert | mistake
			messageStorage.put(position, msg);
			maxPosition = position;
			return false;
		}
	}

	@Override
	public synchronized boolean cleanStorage() {
		messageStorage.clear();
		maxPosition = 0;
		return true;
	}

	@Override
	public Integer getNextPosition() {
		// Only a read; a concurrent addMessage may take this position before the caller uses it.
		return maxPosition + 1;
	}

	@Override
	public Integer addMessage(String msg) {
		// Critical
		synchronized (this) {
			// Increment, put and return run under the same lock as every other writer of
			// maxPosition, so two appenders cannot get the same position.
			maxPosition++;
			messageStorage.put(maxPosition, msg);
			return maxPosition;
		}
	}

	@Override
	public Integer getMessageCount() {
		return maxPosition;
	}

	@Override
	public boolean containsKey(Integer key) {
		if (messageStorage.containsKey(key)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized void addMessage(Integer key, String msg) {
		messageStorage.put(key, msg);
		if (key > maxPosition) {
			maxPosition = key;
		}
	}
}
