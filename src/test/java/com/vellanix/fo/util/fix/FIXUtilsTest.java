/*
 * FIXUtils.parseMessage reads a FIX text, using the data dictionary set through setDICT_PATH to
 * find repeating groups. The test builds a cross cancel-replace request with two NoSides entries
 * and a custom tag, then parses its text back to an identical message. getListMessageMap then
 * flattens the message into a list of maps: the first holds the header and body fields by name,
 * and each group entry follows in order.
 */
package com.vellanix.fo.util.fix;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import quickfix.Message;
import quickfix.field.Account;
import quickfix.field.ClOrdID;
import quickfix.field.CrossID;
import quickfix.field.CrossPrioritization;
import quickfix.field.CrossType;
import quickfix.field.OrdType;
import quickfix.field.OrigCrossID;
import quickfix.field.Side;
import quickfix.field.TransactTime;
import quickfix.fix44.CrossOrderCancelReplaceRequest;

/**
 * Parsing FIX texts and turning messages with groups into maps.
 */
public class FIXUtilsTest {

	@Test
	public void parseReadsGroupsThroughTheDictionary() throws Exception {
		// The dictionary path is static state, set here before parseMessage runs so the NoSides
		// groups can be read.
		FIXUtils.setDICT_PATH("FIX44.xml");
		Message cross = new CrossOrderCancelReplaceRequest(new CrossID("1"), new OrigCrossID("2"), new CrossType(4),
				new CrossPrioritization(1), new TransactTime(), new OrdType(OrdType.LIMIT));
		for (String account : new String[] {"021C000000", "080C000000"}) {
			CrossOrderCancelReplaceRequest.NoSides side = new CrossOrderCancelReplaceRequest.NoSides();
			side.set(new Side(Side.BUY));
			side.set(new Account(account));
			side.set(new ClOrdID(account + "-1"));
			cross.addGroup(side);
		}
		// Tag 2000 has no name in the dictionary, so its map entry below is keyed by the number.
		cross.setString(2000, "custom");
		Message parsed = FIXUtils.parseMessage(cross.toString());
		assertEquals(cross.toString(), parsed.toString());
		assertEquals(2, parsed.getGroups(552).size());

		List<Map<String, String>> maps = FIXUtils.getListMessageMap(parsed);
		// Three maps: one for the message itself plus one for each of the two NoSides entries.
		assertEquals(3, maps.size());
		assertEquals("t", maps.get(0).get("MsgType"));
		assertEquals("1", maps.get(0).get("CrossID"));
		assertEquals("custom", maps.get(0).get("2000"));
		// The group count is kept in the message map as the text 2.
		assertEquals("2", maps.get(0).get("NoSides"));
		assertEquals("021C000000", maps.get(1).get("Account"));
		// The third map is the second side, so its ClOrdID is that side's account followed by -1.
		assertEquals("080C000000-1", maps.get(2).get("ClOrdID"));
	}
}
