/*
 * Keeps the latest serialized message per key for five exchange message types, each type in its
 * own TreeMap, so a later message with the same key replaces an earlier one. addToInventory
 * deserializes a message, files it under its type-specific key and tells the caller whether to
 * broadcast it. Reads pick a map by one-letter type code and return keys or values in key order,
 * optionally limited to a space-separated list of keys. Only resetInventory takes a lock.
 */
package com.vellanix.fo.mserver.cache;

import com.vellanix.fo.mserver.exchange.MarketInforProtos;
import com.vellanix.fo.mserver.exchange.PTMatchProtos;
import com.vellanix.fo.mserver.exchange.PutThroughInfoProtos;
import com.vellanix.fo.mserver.exchange.SerializeUtils;
import com.vellanix.fo.mserver.exchange.StockInforProtos;
import com.vellanix.fo.mserver.exchange.TransLogProtos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryData implements IInventory<String> 
{
	private final TreeMap<String,String> marketInfor = new TreeMap<String, String>();
	private final TreeMap<String,String> stockInfor = new TreeMap<String, String>();
	private final TreeMap<String,String> translog = new TreeMap<String, String>();
	private final TreeMap<String,String> putthrough = new TreeMap<String, String>();
	private final TreeMap<String,String> ptmatch = new TreeMap<String, String>();
	private final static Logger LOGGER = LoggerFactory.getLogger(InventoryData.class);
	@Override
	public boolean addToInventory(String msgData)
	{
		 Object exchangeData = SerializeUtils.Deserialize(msgData);
		 String key ="";
		 boolean isBroadCast=true;
		 if (exchangeData instanceof MarketInforProtos.MarketInfor) 
		 {
			 MarketInforProtos.MarketInfor mkt = (MarketInforProtos.MarketInfor) exchangeData;
	         // Id and code are joined with no separator, so id "1" with code "23" and id "12" with
	         // code "3" both give "123" and share one entry.
	         key = mkt.getMarketId()+mkt.getMarketCode();
	         marketInfor.put(key, msgData);	         
		 } 	
		 else if (exchangeData instanceof StockInforProtos.StockInfor)
		 {
			 StockInforProtos.StockInfor stock = (StockInforProtos.StockInfor) exchangeData;
	         key = stock.getSymbol();
	         stockInfor.put(key, msgData);
		 }
		 else if (exchangeData instanceof TransLogProtos.TransLog)
		 {
			 TransLogProtos.TransLog trans = (TransLogProtos.TransLog) exchangeData;
	         // Symbol and sequence are joined directly, under the same joining rule as the market
	         // key.
	         key = trans.getSymbol()+ trans.getSequenceMsg();
	         translog.put(key, msgData);
		 }
		 
		
		 else if (exchangeData instanceof PutThroughInfoProtos.PutThroughInfo)
		 {
			 // Put-through and PT-match messages are stored under their key. The false result tells
			 // the caller not to broadcast. Unrecognised types store nothing and return true.
			 PutThroughInfoProtos.PutThroughInfo trans = (PutThroughInfoProtos.PutThroughInfo) exchangeData;
	         key = trans.getSymbol()+ String.valueOf(trans.getOrderId());
	         putthrough.put(key, msgData);
	         isBroadCast = false;
		 }
		 else if (exchangeData instanceof PTMatchProtos.PTMatch)
		 {
			 PTMatchProtos.PTMatch trans = (PTMatchProtos.PTMatch) exchangeData;
	         key = trans.getSymbol()+ String.valueOf(trans.getConfirmNo());
	         ptmatch.put(key, msgData);
	          isBroadCast = false;

		 }
		 // True for market, stock and translog messages, and for any type not matched above.
		 return isBroadCast;

	}

	@Override
	public Collection<String> getInventory()
	{
		// Values come grouped by type in a fixed order, each group in key order.
		Collection<String> s = new ArrayList<String>();
		s.addAll(marketInfor.values());
		s.addAll(stockInfor.values());
		s.addAll(translog.values());
		s.addAll(putthrough.values());
		s.addAll(ptmatch.values());
		return s;
	}

	/**
	 * Returns the maps' key views rather than copies. An unknown code gives null, and a null
	 * keyType throws NullPointerException.
	 */
	@Override
	public Collection<String> getKeys(String keyType)
	{
		if(keyType.equals(STOCK_TYPE))
			return this.stockInfor.keySet();
		if(keyType.equals(MARKET_TYPE))
			return this.marketInfor.keySet();
		if(keyType.equals(TRANSLOG_TYPE))
			return this.translog.keySet();
		if(keyType.equals(PUTTHROUGH_TYPE))
			return this.putthrough.keySet();
		if(keyType.equals(PTMATCH_TYPE))
			return this.ptmatch.keySet();
		
		return null;	
		
	}

	@Override
	public Collection<String> getInventory(String keyType)
	{
		if(keyType.equals(STOCK_TYPE))
			return this.stockInfor.values();
		if(keyType.equals(MARKET_TYPE))
			return this.marketInfor.values();
		if(keyType.equals(TRANSLOG_TYPE))
			return this.translog.values();
		if(keyType.equals(PUTTHROUGH_TYPE))
			return this.putthrough.values();
		if(keyType.equals(PTMATCH_TYPE))
			return this.ptmatch.values();
		
		return null;	
	}

	@Override
	public Collection<String> getInventory(String keyType, String filter)
	{
		// Only an exactly empty filter returns everything; a filter of spaces goes through the
		// split.
		if("".equals(filter))
			return getInventory(keyType);
		 Collection<String> s=new ArrayList<String>();;

		//build filter
		String[] splitedFilter=filter.split(" ");
		
		if(splitedFilter!=null)
		{
			// An unknown keyType leaves v_data null, so the first non-empty token throws
			// NullPointerException.
			TreeMap<String,String> v_data = null;
			if(keyType.equals(STOCK_TYPE))
				v_data =  this.stockInfor;
			else if(keyType.equals(MARKET_TYPE))
				 v_data =  this.marketInfor;
			else if(keyType.equals(TRANSLOG_TYPE))
				 v_data =  this.translog;
			else if(keyType.equals(PUTTHROUGH_TYPE))
				 v_data =  this.putthrough;
			else if(keyType.equals(PTMATCH_TYPE))
				 v_data =  this.ptmatch;
			
		
				
				for(String sKey: splitedFilter)
				{
					String v_key=sKey.trim();
					if(!"".equals(v_key))
					{
						if(v_data.containsKey(v_key))
						{
							// Results follow the filter's order, and a repeated token adds the
							// same value again.
							s.add(v_data.get(v_key));
						}else
						{
							LOGGER.info("getInventory.:Warn."+".:keys Count="+splitedFilter.length+".:Not exist.:"+sKey);

						}
						
					}else
					{
						LOGGER.info("getInventory.:Warn."+".:keys Count="+splitedFilter.length+".:Empty.:"+sKey);
					}
					
				}
				// The summary line is written only when debug logging is enabled.
				if(LOGGER.isDebugEnabled())
				LOGGER.info("getInventory.:"+".:keys Count="+splitedFilter.length+".:Result length.:"+s.size());
			
		}
		return s;	
	}
	@Override
	public void resetInventory() {
		
		// All five maps are cleared under this object's lock.
		synchronized (this) {
			
			this.marketInfor.clear();
			this.ptmatch.clear();
			this.putthrough.clear();
			this.stockInfor.clear();
			this.translog.clear();
		}
	}
	/**
	 * Counts keys that are among the space-separated keys of filter, or are empty, and returns the
	 * value of the key that takes the count past maxLength. With keys A, B, C, filter "A B" and
	 * maxLength 1, the result is B's value. Returns "" if the count never exceeds maxLength.
	 */
	@Override
	public String getInventory(String keyType, String filter,int maxLength) 
	{
		String s="";
		int currentIndex=0;
		// An unknown code makes getKeys return null, and v_keys.size() then throws
		// NullPointerException.
		Collection<String> v_keys = this.getKeys(keyType);
		String[] keys = new String[v_keys.size()];
		keys = v_keys.toArray(keys);
		for (String k : keys)
		{
			// Padding with spaces makes matching whole-token, so filter "ABC" does not match key
			// "AB".
			if((" " + filter + " ").contains(" " + k + " ") ||"".equals(k) ){
				currentIndex++;
			}
			if(currentIndex>maxLength)
			{
				if(keyType.equals(STOCK_TYPE))
				s= this.stockInfor.get(k);
				else if(keyType.equals(MARKET_TYPE))
					s= this.marketInfor.get(k);
				else if(keyType.equals(TRANSLOG_TYPE))
					s= this.translog.get(k);
				else if(keyType.equals(PUTTHROUGH_TYPE))
					s= this.putthrough.get(k);
				else if(keyType.equals(PTMATCH_TYPE))
					s= this.ptmatch.get(k);
				break;
			}

		}
		
		return s;	
	}
	/**
	 * Exact match of the space-separated keys of filter, as in getInventory. Filter "ABC" counts
	 * key "ABC" only.
	 */
	@Override
	public int getSize(String keyType, String filter) {
		// An empty filter counts every entry of the type.
		if("".equals(filter))
			return getInventory(keyType).size();
		int s=0;
		Collection<String> v_keys = this.getKeys(keyType);
		String[] keys = new String[v_keys.size()];
		keys = v_keys.toArray(keys);
		for (String k : keys)
		{
			// Each key is tested once, so filter "A A" counts key A only once.
			if((" " + filter + " ").contains(" " + k + " ") ){
				s++;
			}

		}
		return s;
	}
}
