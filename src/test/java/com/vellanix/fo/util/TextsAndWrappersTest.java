/*
 * JsonUtils.toJson writes map keys unquoted and string values quoted, writes null values as null,
 * keeps the map's order and turns a null map into {}. MessageBase reads texts from the
 * testmessages bundle, fills in the arguments and returns NF for an unknown key. SerWrapper can
 * hold either a raw object or its marshalled bytes and derives the other form on demand, with null
 * as the raw form when the bytes are invalid.
 */
package com.vellanix.fo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vellanix.fo.util.json.JsonUtils;
import com.vellanix.fo.util.messages.MessageBase;
import com.vellanix.fo.util.messages.MessageFactory;
import com.vellanix.fo.util.wrapper.MapWrapper;
import com.vellanix.fo.util.wrapper.SerWrapper;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * JSON texts, message texts and the wrappers.
 */
public class TextsAndWrappersTest {

	@Test
	public void jsonAndMessageTexts() {
		// A LinkedHashMap keeps insertion order, so the expected JSON text has a fixed field
		// order.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("symbol", "ACB");
		map.put("note", null);
		assertEquals("{symbol:\"ACB\",note:null}", JsonUtils.toJson(map));
		assertEquals("{}", JsonUtils.toJson(null));

		MessageBase messages = new MessageBase("testmessages");
		assertEquals("Order 12 rejected", messages.getText(Locale.ENGLISH, "order.rejected", "12"));
		assertEquals("NF", messages.getText(Locale.ENGLISH, "no.such.key"));
		// MessageFactory gives back E-42 unchanged for this key.
		assertEquals("E-42", MessageFactory.getText("E-42"));
	}

	@Test
	public void wrappersMakeOneFormFromTheOther() {
		Date raw = new Date(1000L);
		SerWrapper<Date> wrapper = new SerWrapper<Date>(raw);
		byte[] marshalled = wrapper.getMarshalled();
		// Starts from a null raw value, so getRaw must unmarshal the bytes set by
		// setMarshalledOnly.
		SerWrapper<Date> fromBytes = new SerWrapper<Date>(null);
		fromBytes.setMarshalledOnly(marshalled);
		assertEquals(raw, fromBytes.getRaw());
		// The bytes must come back unchanged, not be marshalled again into a different array.
		assertArrayEquals(marshalled, fromBytes.getMarshalled());
		SerWrapper<Date> invalid = new SerWrapper<Date>(null);
		// Three arbitrary bytes are not a marshalled object, so getRaw returns null instead of
		// throwing.
		invalid.setMarshalledOnly(new byte[] {1, 2, 3});
		assertNull(invalid.getRaw());

		MapWrapper<String, String> map = new MapWrapper<String, String>(Collections.singletonMap("a", "b"));
		assertEquals("b", map.getMap().get("a"));
	}
}
