/*
 * Round-trip tests in which each string is compressed and then decompressed by the matching
 * GZipUtil pair and must come back equal.
 */
package com.vellanix.fo.mserver;

import org.junit.Assert;
import org.junit.Test;

public class GZipUtilTest
{
	@Test
	public void test()
	{
		String test = "12345465789697080gvmbkhkwafkajf luahkfauwrhf khgas krauwhgf";
		String decoded = GZipUtil.uncompressGZip(GZipUtil.compressGZip(test));
		
		System.out.println(test);
		System.out.println(decoded);
		
		Assert.assertEquals("OK ", test, decoded);

	}
	
	@Test
	public void testJZLip()
	{
		// Covers one long repetitive text and some short ones; for "yes" the gzip header and
		// trailer make the compressed form longer than the input, so only the round trip is
		// checked, not the size.
		String[] tests = new String[]
		{
			"12345465789697080gvmbkhkwafkajf luahkfauwrhf khgas krauw,ambhvakshbrvlkeahbgvlkaebvkhlvhbevlhd hlarvhla ehf;wehg ;aehgl ehg'wue'g he;o; owehrg ewureu eh;ghetgu'ehghgf12345465789697080gvmbkhkwafkajf luahkfauwrhf khgas krauwhgf12345465789697080gvmbkhkwafkajf luahkfauwrhf khgas krauwhgf",
			"HELLO user1",
			"HELLO user123456",
			"yes"
		};
		for (String test : tests)
		{
			
			
			System.out.println(test);
			System.out.println(test.length());

			String compr = GZipUtil.compress(test);
			System.out.println(compr);
			System.out.println(compr.length());
			String uncompr = GZipUtil.unCompress(compr);
			System.out.println(new String(uncompr));
			System.out.println(uncompr.length());
			Assert.assertEquals("OK ", test, new String(uncompr));
		}
	}	
}
