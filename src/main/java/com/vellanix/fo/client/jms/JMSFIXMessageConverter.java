/*
 * Bridges JMS text messages and quickfix messages for Spring's templates and listener containers.
 * Incoming text is parsed through FIXUtils' data dictionary, and outgoing messages are written as
 * their FIX string. Any other JMS message type or outgoing object is refused with a
 * MessageConversionException.
 */
package com.vellanix.fo.client.jms;

import com.vellanix.fo.util.fix.FIXUtils;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;

/**
 * Converts between a {@code quickfix.Message} and a JMS text message holding its FIX string.
 */
public class JMSFIXMessageConverter implements MessageConverter {

	@Override
	public Object fromMessage(Message message) throws JMSException, MessageConversionException {
		if (!(message instanceof TextMessage)) {
			throw new MessageConversionException("fromMessage.:Not supported.:" + message);
		}
		// A JMSException from getText is rethrown as it is. Any parse failure, including a
		// ConfigError while loading the dictionary, is wrapped in a MessageConversionException.
		try {
			return FIXUtils.parseMessage(((TextMessage) message).getText());
		} catch (JMSException e) {
			throw e;
		} catch (Exception e) {
			throw new MessageConversionException("fromMessage.InvalidMessage", e);
		}
	}

	@Override
	public Message toMessage(Object message, Session session) throws JMSException, MessageConversionException {
		if (!(message instanceof quickfix.Message)) {
			throw new MessageConversionException("toMessage.:Not supported.:" + message);
		}
		// The message's FIX text, which fromMessage parses back on the receiving side.
		return session.createTextMessage(message.toString());
	}
}
