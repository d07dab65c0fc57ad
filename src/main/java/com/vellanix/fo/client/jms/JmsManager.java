package com.vellanix.fo.client.jms;

import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;

/**
 * Holds the incoming and outgoing JMS factories.
 */
public class JmsManager {

	private final IncomingJmsFactory mIncomingJmsFactory;
	private final OutgoingJmsFactory mOutgoingJmsFactory;

	public JmsManager(ConnectionFactory inIncoming, ConnectionFactory inOutgoing) {
		this(inIncoming, inOutgoing, null);
	}

	/**
	 * @param inExceptionListener told of the errors of the incoming listener containers; may be null
	 */
	public JmsManager(ConnectionFactory inIncoming, ConnectionFactory inOutgoing, ExceptionListener inExceptionListener) {
		mIncomingJmsFactory = new IncomingJmsFactory(inIncoming, inExceptionListener);
		mOutgoingJmsFactory = new OutgoingJmsFactory(inOutgoing);
	}

	public IncomingJmsFactory getIncomingJmsFactory() {
		return mIncomingJmsFactory;
	}

	public OutgoingJmsFactory getOutgoingJmsFactory() {
		return mOutgoingJmsFactory;
	}
}
