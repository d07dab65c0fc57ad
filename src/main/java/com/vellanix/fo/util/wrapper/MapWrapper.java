/*
 * Gives a BaseWrapper holding a map accessors named for maps: setMap and getMap delegate to
 * setValue and getValue.
 */
package com.vellanix.fo.util.wrapper;

import java.util.Map;

public class MapWrapper<K, V> extends BaseWrapper<Map<K, V>> {

	public MapWrapper(Map<K, V> map) {
		super(map);
	}
	
	protected MapWrapper() {
		super();
	}

	public void setMap(Map<K, V> map) {
		setValue(map);
	}
	
	public Map<K, V> getMap() {
		return getValue();
	}

}
