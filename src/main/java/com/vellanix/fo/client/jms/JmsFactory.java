package com.vellanix.fo.client.jms;

import javax.jms.ConnectionFactory;

/**
 * Holds the JMS connection factory.
 */
public class JmsFactory {

    /** The m connection factory. */
    private final ConnectionFactory mConnectionFactory;

    /**
     * Instantiates a new jms factory.
     *
     * @param connectionFactory the connection factory
     */
    public JmsFactory(ConnectionFactory connectionFactory) {
        this.mConnectionFactory = connectionFactory;
    }

    /**
     * Gets the connection factory.
     *
     * @return the connection factory
     */
    public ConnectionFactory getConnectionFactory() {
        return mConnectionFactory;
    }

}
