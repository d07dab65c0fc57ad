package com.vellanix.fo.mserver;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/**
 * GZipUtil's gzip and zlib texts.
 */
public class GZipRoundTripTest {

	private static final String TEXT = "B OK 12\u0001AQAAAGwAAAAKABAAGgQIhusBIgMxMDAqCDExOjAxOjQzOgEw"
			+ " repeated repeated repeated repeated repeated";

	@Test
	public void gzipAndZlibRoundTrips() {
		assertEquals(TEXT, GZipUtil.uncompressGZip(GZipUtil.compressGZip(TEXT)));
		assertEquals(TEXT, GZipUtil.unCompress(GZipUtil.compress(TEXT)));
		assertEquals("", GZipUtil.uncompressGZip("not gzip"));
	}

	@Test
	public void zlibTextsPastTheBufferAndCorruptInput() {
		StringBuilder text = new StringBuilder();
		Random random = new Random(1);
		while (text.length() < 100000) {
			text.append((char) ('!' + random.nextInt(90)));
		}
		assertEquals(text.toString(), GZipUtil.unCompress(GZipUtil.compress(text.toString())));
		try {
			GZipUtil.unCompress("not compressed");
			throw new AssertionError("corrupt input inflated");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void truncStrKeepsBothEnds() {
		assertEquals("0123456789.:26:.GHIJKLMNOP", GZipUtil.truncStr("0123456789ABCDEFGHIJKLMNOP"));
		assertEquals("short", GZipUtil.truncStr("short"));
	}
}
