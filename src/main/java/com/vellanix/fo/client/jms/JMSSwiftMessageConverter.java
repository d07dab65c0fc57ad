/*
 * Converts SWIFT messages to and from JMS text messages using the Prowide library. Outgoing
 * SwiftMessage objects are rendered as FIN text, and incoming text is parsed back into a
 * SwiftMessage. Object messages come back as their string form, while byte messages and other
 * types raise a conversion exception.
 */
package com.vellanix.fo.client.jms;

import com.vellanix.fo.util.log.SLF4JLoggerProxy;
import com.prowidesoftware.swift.io.ConversionService;
import com.prowidesoftware.swift.io.parser.SwiftParser;
import com.prowidesoftware.swift.model.SwiftMessage;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;

public class JMSSwiftMessageConverter implements MessageConverter {

	public JMSSwiftMessageConverter() {

	}

	@Override
	public Object fromMessage(Message message) throws JMSException, MessageConversionException {
		if (message instanceof TextMessage) {
			try {
				String incomeMessage = ((TextMessage) message).getText();
				if (SLF4JLoggerProxy.isDebugEnabled(this)) 
					SLF4JLoggerProxy.debug(this,"fromMessage().:" + incomeMessage);
				
				SwiftParser parser = new SwiftParser();
				SwiftMessage objectMessage = parser.parse(incomeMessage);
				
				return objectMessage;
			} catch(JMSException jmsex) {
				// JMS failures while reading the text propagate unchanged, while parser I/O errors
				// below are wrapped as conversion exceptions.
				throw jmsex;
			}catch(IOException ioex) {
				throw new MessageConversionException("fromMessage.MessageConversionException", ioex);
			}
		} else if (message instanceof BytesMessage) {
			throw new MessageConversionException("fromMessage.MessageConversionException.:Not supported BytesMessage!");
		} else if (message instanceof ObjectMessage) {
			// Returns the payload's toString result, not a SwiftMessage, so callers receive a
			// String for this kind of message.
			return ((ObjectMessage) message).getObject().toString();
		}
		throw new MessageConversionException("fromMessage.MessageConversionException.:Not supported.:"+message.toString());
	}

	@Override
	public Message toMessage(Object message, Session session) throws JMSException, MessageConversionException {
		Message jmsMessage = null;
		
		if (message instanceof SwiftMessage) {
			SwiftMessage objectMessage = (SwiftMessage)message;
			ConversionService conversionService = new ConversionService();
			// getFIN renders the message in FIN text form, which is what the text message carries
			// and what fromMessage parses back.
			String fin = conversionService.getFIN(objectMessage);
			jmsMessage = session.createTextMessage(fin);

			if (SLF4JLoggerProxy.isDebugEnabled(this)) 
				SLF4JLoggerProxy.debug(this,"toMessage().:" + message);
			
		} else {
			// Only SwiftMessage payloads are accepted; anything else, including plain strings, is
			// refused.
			throw new MessageConversionException("fromMessage.JMSException.:Not supported.:"+message.toString());
		}
		return jmsMessage;
	}
}
