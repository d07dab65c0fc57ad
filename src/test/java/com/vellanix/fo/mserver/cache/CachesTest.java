/*
 * Checks the caches and stores that number texts by position, starting at 1: a FileBaseCache in a
 * temporary folder that a second instance reloads, a NodeCache over a MapNode, an InventoryData
 * that files Base64 exchange records by record type, and a MemoryMessageStore.
 */
package com.vellanix.fo.mserver.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vellanix.fo.mserver.MServerFixture;
import com.vellanix.fo.mserver.exchange.PutThroughInfoProtos.PutThroughInfo;
import com.vellanix.fo.mserver.exchange.StockInforProtos.StockInfor;
import com.vellanix.fo.mserver.exchange.TransLogProtos.TransLog;
import com.vellanix.fo.mserver.storage.MemoryMessageStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jboss.cache.MapNode;
import org.junit.Test;
import org.springframework.util.FileSystemUtils;

/**
 * The message caches, the inventory and the client's message store.
 */
public class CachesTest {

	@Test
	public void fileCacheStoresPositionsAndReloadsThem() throws Exception {
		File dir = Files.createTempDirectory("cache").toFile();
		try {
			FileBaseCache cache = new FileBaseCache(dir.getPath(), 2);
			cache.setHeaderFileName(".header");
			cache.setMessageFileName(".messages");
			cache.afterPropertiesSet();
			assertEquals(Integer.valueOf(1), cache.update("one"));
			cache.update("two");
			cache.update("three");
			List<String> range = new ArrayList<String>();
			// The range is inclusive at both ends, so 2 to 3 yields two and three.
			cache.get(2, 3, range);
			assertEquals(List.of("two", "three"), range);
			assertEquals(List.of(1, 2, 3), cache.keys());

			// A second cache over the same folder and file names reads back the three texts, so
			// its next position is 3 + 1 = 4.
			FileBaseCache restarted = new FileBaseCache(dir.getPath(), 2);
			restarted.setHeaderFileName(".header");
			restarted.setMessageFileName(".messages");
			restarted.afterPropertiesSet();
			assertEquals(List.of("one", "two", "three"), restarted.get());
			assertEquals("one", restarted.get(1));
			assertEquals(Integer.valueOf(4), restarted.getNextPosition());
		} finally {
			FileSystemUtils.deleteRecursively(dir);
		}
	}

	@Test
	public void nodeCacheNumbersMessagesAndReportsGaps() {
		NodeCache cache = new NodeCache(new MapNode<Integer, String>());
		assertEquals(Integer.valueOf(1), cache.update("one"));
		assertEquals(Integer.valueOf(2), cache.update("two"));
		assertTrue(cache.setMessage(2, "again"));
		// Position 5 lies past the next position 3, so setMessage reports false yet still stores
		// the text; the next position stays 3, leaving positions 3 and 4 empty.
		assertFalse(cache.setMessage(5, "five"));
		assertEquals("five", cache.get(5));
		assertEquals(Integer.valueOf(3), cache.getNextPosition());
		assertTrue(cache.remove(5));
		assertFalse(cache.remove(5));
		// After reset, numbering starts again at 1, and a null position gives null.
		assertTrue(cache.reset());
		assertTrue(cache.keys().isEmpty());
		assertNull(cache.get((Integer) null));
		assertEquals(Integer.valueOf(1), cache.getNextPosition());
	}

	@Test
	public void inventoryKeepsOneRecordPerKey() {
		InventoryData inventory = new InventoryData();
		String acb = MServerFixture.exchangeRecord(2, StockInfor.newBuilder().setSymbol("ACB").build());
		String fpt = MServerFixture.exchangeRecord(2, StockInfor.newBuilder().setSymbol("FPT").build());
		String trade = MServerFixture.exchangeRecord(3, TransLog.newBuilder().setSymbol("ACB").setSequenceMsg(7).build());
		// Type 2 records are keyed by symbol under S, type 3 by symbol and sequence under T (as
		// ACB7), and type 4 by symbol and order id under U (as ACB1); adding ACB twice keeps one
		// entry, so the total is 4.
		assertTrue(inventory.addToInventory(acb));
		assertTrue(inventory.addToInventory(fpt));
		assertTrue(inventory.addToInventory(acb));
		assertTrue(inventory.addToInventory(trade));
		assertTrue(inventory.addToInventory("plain text"));
		// The type 4 record is refused with false, yet it is still kept under U.
		assertFalse(inventory.addToInventory(MServerFixture.exchangeRecord(4,
				PutThroughInfo.newBuilder().setSymbol("ACB").setOrderId(1).build())));

		assertEquals(List.of("ACB", "FPT"), new ArrayList<String>(inventory.getKeys("S")));
		assertEquals(List.of("ACB7"), new ArrayList<String>(inventory.getKeys("T")));
		assertEquals(List.of("ACB1"), new ArrayList<String>(inventory.getKeys("U")));
		// Keys are separated by spaces and unknown ones such as XYZ are skipped; an empty key list
		// returns every S record, and ACBX matches nothing.
		assertEquals(List.of(acb), inventory.getInventory("S", "ACB XYZ"));
		assertEquals(2, inventory.getInventory("S", "").size());
		assertEquals(4, inventory.getInventory().size());
		assertEquals(0, inventory.getSize("S", "ACBX"));
		assertEquals(2, inventory.getSize("S", "FPT ACB"));
		assertEquals(acb, inventory.getInventory("S", "ACB", 0));
		inventory.resetInventory();
		assertTrue(inventory.getInventory().isEmpty());
	}

	@Test
	public void memoryStoreReportsPositionsBeyondTheLast() {
		MemoryMessageStore store = new MemoryMessageStore();
		assertEquals(Integer.valueOf(1), store.addMessage("one"));
		// Setting position 4 past the last one returns false but moves the next position to 5;
		// addMessage at 7 later moves it to 8.
		assertFalse(store.setMessage(4, "four"));
		assertEquals(Integer.valueOf(5), store.getNextPosition());
		assertTrue(store.setMessage(2, "two"));
		assertEquals("two", store.getMessage(2));
		assertNull(store.getMessage(9));
		assertTrue(store.containsKey(4));
		store.addMessage(7, "seven");
		assertEquals("seven", store.getMessage(7));
		assertEquals(Integer.valueOf(8), store.getNextPosition());
		assertTrue(store.cleanStorage());
		assertEquals(Integer.valueOf(0), store.getMessageCount());
	}
}
