/*
 * SerializeUtils.Deserialize turns an encoded text record into the protobuf message its record
 * type names, and returns null for anything it cannot map to a type. The test covers a fixed
 * MarketInfor record, a PTMatch record built by MServerFixture.exchangeRecord, and several inputs
 * that must give null without throwing.
 */
package com.vellanix.fo.mserver.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vellanix.fo.mserver.MServerFixture;

import org.junit.Test;

/**
 * Reading exchange records.
 */
public class DeserializeTest {

	@Test
	public void readsEachTypeAndNothingElse() {
		MarketInforProtos.MarketInfor market = (MarketInforProtos.MarketInfor) SerializeUtils.Deserialize(
				"AQAAAGwAAAAKABAAGgQIhusBIgMxMDAqCDExOjAxOjQzOgEwQgEwSgEwUgEwWgEwYgExagEwcgEwegEwggEBMIoBATCSAQEwmgEC"
						+ "MDKiAQNITliqAQMxMDCyAQEwugEBMMIBATDKAQEw0gEBMNoBATDiAQA=");
		assertEquals("HNX", market.getMarketCode());
		assertEquals("100", market.getMarketId());
		PTMatchProtos.PTMatch match = PTMatchProtos.PTMatch.newBuilder().setSymbol("ACB").setConfirmNo(9).build();
		assertEquals(match, SerializeUtils.Deserialize(MServerFixture.exchangeRecord(5, match)));
		// With 6 in place of 5, the same PTMatch body gives null.
		assertNull(SerializeUtils.Deserialize(MServerFixture.exchangeRecord(6, match)));
		assertNull(SerializeUtils.Deserialize("tick one"));
		// Plain text and this short encoded text both give null rather than an exception.
		assertNull(SerializeUtils.Deserialize("AQAAAP///38K"));
	}
}
