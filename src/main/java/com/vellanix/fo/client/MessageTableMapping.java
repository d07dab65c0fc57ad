/*
 * Parses client.mapping from resources/client.properties once, on first call, and caches which
 * tables each FIX message type updates.
 */
package com.vellanix.fo.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MessageTableMapping {

	private static Map<String,String[]> map;

	public static Map<String,String[]> getMap(){
		if(map==null){
			map=new HashMap<String,String[]>();
			final Properties defaultProps = ClientManager.getClientProperties();
			// Entries look like "8:orders,fills;D:orders", giving 8 to [orders, fills] and D to
			// [orders]; empty entries, such as after a trailing semicolon, are skipped.
			final String[] mapelems = defaultProps.getProperty("client.mapping").split(";");			
			for(final String mapelem:mapelems)
			{
				if(mapelem.length()>0){
					final int index=mapelem.indexOf(":");
					final String[] elems= mapelem.substring(index+1).split(",");
					map.put(mapelem.substring(0,index),elems);
				}				
			}
		}
		return map;
	}

}
