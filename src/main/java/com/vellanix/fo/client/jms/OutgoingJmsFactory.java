package com.vellanix.fo.client.jms;

import javax.jms.ConnectionFactory;

import org.springframework.jms.core.JmsTemplate;

/**
 * Creates the templates that messages are sent through.
 */
public class OutgoingJmsFactory extends JmsFactory {

	public OutgoingJmsFactory(ConnectionFactory inConnectionFactory) {
		super(inConnectionFactory);
	}

	/**
	 * Creates a template whose {@code convertAndSend} sends a {@code quickfix.Message} to the
	 * destination as the text of its FIX string.
	 */
	public JmsTemplate createJmsTemplateFIX(String inDestination, boolean inIsTopic) {
		JmsTemplate template = new JmsTemplate(getConnectionFactory());
		template.setDefaultDestinationName(inDestination);
		template.setPubSubDomain(inIsTopic);
		template.setMessageConverter(new JMSFIXMessageConverter());
		return template;
	}
}
