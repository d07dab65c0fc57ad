/*
 * Converts between JMS messages and Java objects as JSON through Gson, bound to one target class
 * given at construction. Outgoing objects become text messages. Incoming text is parsed into that
 * class, object messages pass through, and other kinds are rejected.
 */
package com.vellanix.fo.client.jms;

import com.vellanix.fo.util.log.SLF4JLoggerProxy;
import com.google.gson.Gson;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;

public class JMSJSONMessageConverter<T> implements MessageConverter {
	
	Gson gson = new Gson();
	
	/**
	 * Class that every incoming JSON text is deserialized into; it is not applied to object
	 * messages.
	 */
	private final Class<T> type;
	public JMSJSONMessageConverter(Class<T> converttype) {
		type = converttype;
	}
	
	
	@Override
	public Object fromMessage(Message message) throws JMSException, MessageConversionException {
	if (message instanceof TextMessage) {
			try {
				return gson.fromJson(((TextMessage) message).getText(), type);
			}catch(JMSException jmsex) {
				throw new MessageConversionException("fromMessage.JMSException", jmsex);
			}
		} else if (message instanceof BytesMessage) {
			throw new MessageConversionException("fromMessage.JMSException.:Not supported BytesMessage!");
		} else if (message instanceof ObjectMessage) {
			ObjectMessage objmesg = (ObjectMessage) message;
			// The payload is returned unchanged, so it need not be an instance of the configured
			// type.
			return objmesg.getObject();
		}
		throw new MessageConversionException("fromMessage.JMSException.:Not supported.:"+message.toString());
	}

	@Override
	public Message toMessage(Object message, Session session) throws JMSException, MessageConversionException {
		Message jmsMessage = null;
		// Strings are sent verbatim rather than JSON-encoded, so "abc" becomes the text abc, not
		// the quoted "\"abc\"" that Gson would write.
		if (message instanceof String) {
			jmsMessage = session.createTextMessage((String) message);

			if (SLF4JLoggerProxy.isDebugEnabled(this)) 
				SLF4JLoggerProxy.debug(this,"toMessage().:" + message);
		} else {
			jmsMessage = session.createTextMessage(gson.toJson(message));
			if (SLF4JLoggerProxy.isDebugEnabled(this)) 
				SLF4JLoggerProxy.debug(this,"toMessage().:" + message);
		}
		return jmsMessage;
	}
}
