package com.vellanix.fo.mserver;

import static org.junit.Assert.assertEquals;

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
	public void truncStrKeepsBothEnds() {
		assertEquals("0123456789.:26:.GHIJKLMNOP", GZipUtil.truncStr("0123456789ABCDEFGHIJKLMNOP"));
		assertEquals("short", GZipUtil.truncStr("short"));
	}
}
