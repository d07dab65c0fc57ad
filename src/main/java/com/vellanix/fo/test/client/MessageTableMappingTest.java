/*
 * Fetches the mapping from MessageTableMapping and logs its key set; nothing is asserted.
 */
package com.vellanix.fo.test.client;

import com.vellanix.fo.client.MessageTableMapping;
import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.util.Map;

import org.junit.Test;

public class MessageTableMappingTest {
	@Test
	public void testMapping() {
		Map<String, String[]> map = MessageTableMapping.getMap();
		SLF4JLoggerProxy.info(this, map.keySet().toString());
		
	}
}
