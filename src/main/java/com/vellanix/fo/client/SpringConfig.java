package com.vellanix.fo.client;

import javax.jms.ConnectionFactory;

/**
 * The JMS connection factories made in a Spring context; the last one made is the singleton.
 */
public class SpringConfig {

	private static volatile SpringConfig sSingleton;

	private final ConnectionFactory mIncomingConnectionFactory;
	private final ConnectionFactory mOutgoingConnectionFactory;

	/**
	 * @param inIncoming the factory that messages are received through
	 * @param inOutgoing the factory that messages are sent through
	 */
	public SpringConfig(ConnectionFactory inIncoming, ConnectionFactory inOutgoing) {
		mIncomingConnectionFactory = inIncoming;
		mOutgoingConnectionFactory = inOutgoing;
		sSingleton = this;
	}

	/**
	 * Returns the configuration made last, or null when none was made.
	 */
	public static SpringConfig getSingleton() {
		return sSingleton;
	}

	public ConnectionFactory getIncomingConnectionFactory() {
		return mIncomingConnectionFactory;
	}

	public ConnectionFactory getOutgoingConnectionFactory() {
		return mOutgoingConnectionFactory;
	}
}
