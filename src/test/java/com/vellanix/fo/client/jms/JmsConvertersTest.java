package com.vellanix.fo.client.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.support.converter.MessageConversionException;

import com.prowidesoftware.swift.model.SwiftMessage;

import quickfix.Message;

/**
 * The JMS message converters on a real ActiveMQ session.
 */
public class JmsConvertersTest {

	private static Connection connection;
	private static Session session;

	@BeforeClass
	public static void openSession() throws Exception {
		connection = new ActiveMQConnectionFactory("vm://converters?broker.persistent=false&broker.useJmx=false")
				.createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void closeSession() throws Exception {
		connection.close();
	}

	@Test
	public void jsonRoundTripAndRefusesBytes() throws Exception {
		JMSJSONMessageConverter<Map> converter = new JMSJSONMessageConverter<Map>(Map.class);
		Map<String, String> map = Collections.singletonMap("symbol", "ACB");
		javax.jms.Message message = converter.toMessage(map, session);
		assertEquals("{\"symbol\":\"ACB\"}", ((TextMessage) message).getText());
		assertEquals(map, converter.fromMessage(message));
		try {
			converter.fromMessage(session.createBytesMessage());
			throw new AssertionError("bytes converted");
		} catch (MessageConversionException expected) {
		}
	}

	@Test
	public void mapRoundTripFixRowsAndInvalidText() throws Exception {
		JMSMapMessageConverter converter = new JMSMapMessageConverter();
		Map<String, String> map = new HashMap<String, String>();
		map.put("ACCTNO", "0001001424");
		assertEquals(map, converter.fromMessage(converter.toMessage(map, session)));

		List<?> rows = (List<?>) converter.fromMessage(
				session.createTextMessage("8=FIX..\u0001ID\u0001NAME\u00018=FIX..\u00011\u0001ACB\u0001"));
		Map<String, String> row = new HashMap<String, String>();
		row.put("ID", "1");
		row.put("NAME", "ACB");
		assertEquals(Collections.singletonList(row), rows);
		String dated = "<java version=\"1\"><object class=\"java.util.HashMap\"><void method=\"put\"><string>at</string>"
				+ "<object class=\"java.util.Date\"/></void></object></java>";
		for (String text : new String[] {"not xml", dated}) {
			try {
				converter.fromMessage(session.createTextMessage(text));
				throw new AssertionError("converted: " + text);
			} catch (MessageConversionException expected) {
			}
		}
	}

	@Test
	public void swiftFinTextToMessageAndBack() throws Exception {
		String fin = "{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}{4:\r\n:20:REF123\r\n:23B:CRED\r\n"
				+ ":32A:200101EUR1000,\r\n:50K:/123\r\nJOHN\r\n:59:/456\r\nJANE\r\n:71A:SHA\r\n-}";
		JMSSwiftMessageConverter converter = new JMSSwiftMessageConverter();
		SwiftMessage swift = (SwiftMessage) converter.fromMessage(session.createTextMessage(fin));
		assertEquals("103", swift.getType());
		assertEquals("REF123", swift.getBlock4().getTagValue("20"));
		assertTrue(((TextMessage) converter.toMessage(swift, session)).getText().contains(":20:REF123"));
	}

	@Test
	public void fixRoundTripAndRefusesOtherObjects() throws Exception {
		JMSFIXMessageConverter converter = new JMSFIXMessageConverter();
		Message logon = new quickfix.fix40.Logon();
		logon.setString(553, "trader1");
		javax.jms.Message message = converter.toMessage(logon, session);
		Message back = (Message) converter.fromMessage(message);
		assertEquals("A", back.getHeader().getString(35));
		assertEquals("trader1", back.getString(553));
		assertEquals(logon.toString(), back.toString());
		try {
			converter.toMessage("8=FIX.4.0", session);
			throw new AssertionError("text converted");
		} catch (MessageConversionException expected) {
		}
	}
}
