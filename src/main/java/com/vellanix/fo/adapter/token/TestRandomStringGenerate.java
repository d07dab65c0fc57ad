/*
 * Prints four random 10-character strings drawn from letters and digits, digits only, "ABCDEF" and
 * a lone space, which yields ten spaces; nothing is asserted.
 */
package com.vellanix.fo.adapter.token;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Test;

public class TestRandomStringGenerate {

	@Test
	public void test() {
		final int tokenLength=10;
		String tokenValue=RandomStringUtils.randomAlphanumeric(tokenLength);
		System.out.println("Result.:"+tokenValue);
		tokenValue=RandomStringUtils.random(tokenLength, "0123456789");
		System.out.println("Result.:"+tokenValue);
		tokenValue=RandomStringUtils.random(tokenLength, "ABCDEF");
		System.out.println("Result.:"+tokenValue);
		tokenValue=RandomStringUtils.random(tokenLength, " ");
		System.out.println("Result.:"+tokenValue);
	}

}
