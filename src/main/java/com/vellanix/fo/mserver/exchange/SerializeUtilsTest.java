/*
 * Checks that SerializeUtils.Deserialize turns a fixed encoded string into a non-null object, and
 * prints the result for inspection.
 */
package com.vellanix.fo.mserver.exchange;

import org.junit.Test;
import org.springframework.util.Assert;

public class SerializeUtilsTest {
	public SerializeUtilsTest() {

	}

	@Test
	public void testSerialize() {
	}

	@Test
	public void testDeserialize() {
		String data = "AQAAAGwAAAAKABAAGgQIhusBIgMxMDAqCDExOjAxOjQzOgEwQgEwSgEwUgEwWgEwYgExagEwcgEwegEwggEBMIoBATCSAQEwmgECMDKiAQNITliqAQMxMDCyAQEwugEBMMIBATDKAQEw0gEBMNoBATDiAQA=";
		Object s = SerializeUtils.Deserialize(data);
		System.out.println("Result.:" + s);
		Assert.notNull(s);
	}

}
