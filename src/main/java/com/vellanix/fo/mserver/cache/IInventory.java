/*
 * Declares a store of messages grouped by type. The one-letter type codes below select the group,
 * and the methods cover key and filter lookups, a positional lookup, counts, insertion and
 * clearing.
 */
package com.vellanix.fo.mserver.cache;

import java.util.Collection;

public interface IInventory<V> 
{    
	public static final String STOCK_TYPE = "S";
	public static final String MARKET_TYPE = "M";
	public static final String TRANSLOG_TYPE = "T";
	public static final String PUTTHROUGH_TYPE = "U";
	public static final String PTMATCH_TYPE = "P";
	public Collection<V> getInventory();
	public Collection<V> getKeys(V keyType);	
	public Collection<V> getInventory(V keyType);
	public Collection<V> getInventory(V keyType,V filter);
	public V getInventory(V keyType, V filter, int start);
	public int getSize(V keyType, V filter);
	public boolean addToInventory(V msgData);
	public void resetInventory();
}
