/*
 * Builds and starts Spring listener containers that read a JMS queue or topic, convert each
 * message and pass the result to a ReceiveOnlyHandler. Both public methods go through
 * registerHandler and differ only in the converter and the consumer counts. FIX messages are
 * parsed through JMSFIXMessageConverter with a single consumer, while text goes through Spring's
 * SimpleMessageConverter with counts the caller gives. The connection factory comes from the
 * JmsFactory base, and the exception listener given here is set on every container made.
 */
package com.vellanix.fo.client.jms;

import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.MessageListener;

import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.SimpleMessageConverter;

/**
 * Registers handlers that receive the messages of a destination.
 */
public class IncomingJmsFactory extends JmsFactory {

	/**
	 * Shared by all containers this factory makes; it is null when the factory is built through
	 * JmsManager's two-argument constructor.
	 */
	private final ExceptionListener mExceptionListener;

	public IncomingJmsFactory(ConnectionFactory inConnectionFactory, ExceptionListener inExceptionListener) {
		super(inConnectionFactory);
		mExceptionListener = inExceptionListener;
	}

	/**
	 * Hands every FIX message of the destination to the handler.
	 *
	 * @return the started listener container
	 */
	public DefaultMessageListenerContainer registerHandlerReceivedQ(ReceiveOnlyHandler<quickfix.Message> inHandler,
			String inDestination, boolean inIsTopic) {
		// One concurrent and one maximum consumer, so the FIX messages of a destination reach the
		// handler one at a time.
		return registerHandler(inHandler, new JMSFIXMessageConverter(), inDestination, inIsTopic, 1, 1);
	}

	/**
	 * Hands every text message of the destination to the handler.
	 *
	 * @return the started listener container
	 */
	public DefaultMessageListenerContainer registerHandlerText(ReceiveOnlyHandler<String> inHandler, String inDestination,
			boolean inIsTopic, int inConcurrentConsumers, int inMaxConcurrentConsumers) {
		return registerHandler(inHandler, new SimpleMessageConverter(), inDestination, inIsTopic, inConcurrentConsumers,
				inMaxConcurrentConsumers);
	}

	/**
	 * The cast to T is unchecked, so the converter's output type must match the handler's type;
	 * each public method fixes that pairing.
	 */
	@SuppressWarnings("unchecked")
	private <T> DefaultMessageListenerContainer registerHandler(final ReceiveOnlyHandler<T> inHandler,
			final MessageConverter inConverter, String inDestination, boolean inIsTopic, int inConcurrentConsumers,
			int inMaxConcurrentConsumers) {
		DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
		container.setConnectionFactory(getConnectionFactory());
		container.setDestinationName(inDestination);
		container.setPubSubDomain(inIsTopic);
		container.setConcurrentConsumers(inConcurrentConsumers);
		container.setMaxConcurrentConsumers(inMaxConcurrentConsumers);
		container.setExceptionListener(mExceptionListener);
		// A failure in conversion or in the handler is logged under the destination name and goes
		// no further than this listener.
		container.setMessageListener((MessageListener) message -> {
			try {
				inHandler.receiveMessage((T) inConverter.fromMessage(message));
			} catch (Exception e) {
				SLF4JLoggerProxy.error(IncomingJmsFactory.class, inDestination + ".:receiveMessage.:", e);
			}
		});
		// Initialises the container from the settings above, as a Spring context would do for a
		// managed bean; this has to run before start.
		container.afterPropertiesSet();
		container.start();
		return container;
	}
}
