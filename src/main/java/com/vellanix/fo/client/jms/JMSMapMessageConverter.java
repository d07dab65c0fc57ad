/*
 * Converts maps to and from JMS messages, either as XML text from java.beans encoding or as
 * serialized object messages, chosen by serializeToString. On receive, text that starts with
 * DBUtil.prefix goes to DBUtil.impStringToHashMap and any other text is decoded as XML. Object
 * messages are cast to a map, and byte messages yield null. Plain strings are sent as unencoded
 * text in either mode.
 */
package com.vellanix.fo.client.jms;

import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;

/***
 <bean id="jmsMessageConverter" class="com.vellanix.fo.client.jms.JMSMapMessageConverter">
	<property name="serializeToString" value="true"/>
 </bean>
 <!-- Send queue property-->
 <property name="defaultDestinationName" value="queue://uatQueurData"/>
 <property name="messageConverter" ref="jmsMessageConverter"/>
 
 OR
 <bean id="jmsMessageConverter" class="com.vellanix.fo.client.jms.JMSMapMessageConverter">
	<property name="serializeToString" value="false"/>
 </bean>
 <bean id="jmsTemplateMapMesg" class="org.springframework.jms.core.JmsTemplate">	
	<property name="connectionFactory" ref="connectionFactory" />
	<property name="messageConverter" ref="jmsMessageConverter"/>
	<property name="defaultDestinationName" value="topic://uatTopicData" /> 
 </bean>
 
*/
public class JMSMapMessageConverter implements MessageConverter {

	/**
	 * Defaults to true; when false, non-string payloads are sent as object messages instead of XML
	 * text.
	 */
	boolean serializeToString = true;

	public boolean isSerializeToString() {
		return serializeToString;
	}

	public void setSerializeToString(boolean serializeToString) {
		this.serializeToString = serializeToString;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object fromMessage(Message message) throws JMSException, MessageConversionException {
		Map<String, String> parsedMap = null;
		if (message instanceof TextMessage) {
			try {
				String serializedMap = ((TextMessage) message).getText();
				// indexOf returns 0 only when the text begins with the prefix; any other result,
				// including -1 when the prefix is absent, routes to the XML decoder.
				if(serializedMap.indexOf(DBUtil.prefix) != 0) {
					XMLDecoder xmlDecoder = DBUtil.createDecoder(serializedMap);
					parsedMap = (Map<String, String>) xmlDecoder.readObject();
				}else {
					SLF4JLoggerProxy.info(this,"fromMessage().:"+serializedMap);
					return DBUtil.impStringToHashMap(serializedMap);
				}
			} catch (Exception e) {
				// Any failure while reading or decoding is wrapped as a conversion exception,
				// including a ClassCastException when the decoded object is not a map.
				throw new MessageConversionException("fromMessage.InvalidMessage", e);
			}
		} else if (message instanceof BytesMessage) {
			// BytesMessage is not converted; null is returned
		} else if (message instanceof ObjectMessage) {
			ObjectMessage objmesg = (ObjectMessage) message;
			// Only the erased Map type is checked, so the key and value types are not verified; a
			// non-map payload throws ClassCastException.
			parsedMap = (Map<String, String>) objmesg.getObject();
		}
		return parsedMap;
	}

	@Override
	public Message toMessage(Object message, Session session) throws JMSException, MessageConversionException {
		
		Object o = null;
		if (message instanceof String) {
			o = session.createTextMessage((String) message);
			SLF4JLoggerProxy.info(this,"toMessage().:" + message);
		}else {
			if (serializeToString) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				XMLEncoder xmlEncoder = new XMLEncoder(bos);
				xmlEncoder.writeObject(message);
				// Closing the encoder flushes the complete XML document into the buffer, so the
				// buffer must not be read before this call.
				xmlEncoder.close();
				
				String serializedMap = bos.toString();
				
				o = session.createTextMessage(serializedMap);
				SLF4JLoggerProxy.info(this,"toMessage().:map.:" + serializedMap);
			} else {
				// A payload that is not serializable creates no message, so null is returned.
				if (message instanceof Serializable) {
					Serializable serializable = (Serializable) message;
					o = session.createObjectMessage(serializable);
				}
			}
		}
		return (Message) o;
	}
}
