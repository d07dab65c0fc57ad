package com.vellanix.fo.util.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.util.FileSystemUtils;

/**
 * The FIX message stores.
 */
public class StoresTest {

	@Test
	public void memoryStoreGetsInclusiveRangesAndSkipsGaps() throws Exception {
		MemoryStore store = new MemoryStore();
		assertTrue(store.set(1, "one"));
		assertTrue(store.set(3, "three"));
		assertFalse(store.set(3, "three again"));
		List<String> messages = new ArrayList<String>();
		store.get(1, 3, messages);
		assertEquals(List.of("one", "three again"), messages);
		store.setMsgSeqNum(4);
		store.reset();
		messages.clear();
		store.get(1, 3, messages);
		assertTrue(messages.isEmpty());
		assertEquals(4, store.getMsgSeqNum());
	}

	@Test
	public void fileStorePersistsAndRecoversPerSession() throws Exception {
		File dir = Files.createTempDirectory("filestore").toFile();
		try {
			File properties = new File(dir, "client.properties");
			Files.write(properties.toPath(), ("FileStorePath=" + dir.getPath().replace('\\', '/') + "/store\n").getBytes());
			FileStoreFactory factory = new FileStoreFactory(properties.getPath());
			MessageStore store = factory.create("trader1");
			assertNotNull(store.getCreationTime());
			store.set(1, "8=FIX.4.4\u000135=D\u0001");
			store.set(2, "8=FIX.4.4\u000135=F\u0001");
			store.setMsgSeqNum(3);
			factory.create("trader2").set(1, "other");

			MessageStore recovered = new FileStoreFactory(properties.getPath()).create("trader1");
			List<String> messages = new ArrayList<String>();
			recovered.get(1, 2, messages);
			assertEquals(List.of("8=FIX.4.4\u000135=D\u0001", "8=FIX.4.4\u000135=F\u0001"), messages);
			assertEquals(3, recovered.getMsgSeqNum());
		} finally {
			FileSystemUtils.deleteRecursively(dir);
		}
	}
}
