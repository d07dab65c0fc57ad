/*
 * Integer-keyed string cache over a JBoss Cache node, where update(msg) numbers stored messages 1,
 * 2, 3 and so on from a counter that reset() clears together with the node's data. Writes
 * synchronize on the node, so each counter step stays paired with its put, while reads take no
 * lock.
 */
package com.vellanix.fo.mserver.cache;

import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.io.IOException;
import java.util.Collection;

import org.jboss.cache.Node;

public class NodeCache implements ICache<Integer, String> {

	protected final Node<Integer, String> nodeCache;
	private int nodeCount = 0;

	public NodeCache(Node<Integer, String> cachestore) {
		nodeCache = cachestore;
	}

	public String get(Integer key) {
		String result;
		try {
			result = nodeCache.get(key);
		} catch (NullPointerException e) {
			SLF4JLoggerProxy.warn(this, "Cache not have this key path:" + key);
			result = null;
		}
		return result;

	}

	public boolean reset() {
		synchronized (nodeCache) {
			nodeCache.clearData();
			nodeCount = 0;
		}
		return true;
	}

	public Integer update(String msg) {
		synchronized (nodeCache) {
			// With the counter at 0, the first call stores msg under key 1 and returns 1.
			nodeCount++;
			update(nodeCount, msg);
			return nodeCount;
		}
	}

	public boolean update(Integer key, String value) {
		synchronized (nodeCache) {
			onUpdate(key, value);
			nodeCache.put(key, value);
		}
		return true;
	}

	public Collection<String> get() {
		return nodeCache.getData().values();
	}

	@Override
	public void onUpdate(Integer key, String value) {

	}

	@Override
	public Collection<Integer> keys() {
		return nodeCache.getKeys();
	}

	@Override
	public boolean remove(Integer key) {
		boolean bReturn = nodeCache.get(key) != null;
		if (bReturn) {
			nodeCache.remove(key);
		}
		return bReturn;
	}

	@Override
	public boolean setMessage(Integer position, String msg) {
		// Both branches store the message and leave the counter unchanged; the result only says
		// whether position lay within the numbered range, e.g. counter 4 and position 7 returns
		// false.
		if (position <= nodeCount) {
			update(position, msg);
			return true;
		} else {
			update(position, msg);
			return false;
		}
	}

	@Override
	public Integer getNextPosition() {
		return (nodeCount + 1);
	}

	@Override
	public void get(int startSequence, int endSequence, Collection<String> messages) throws IOException {

		throw new UnsupportedOperationException();

	}

}
