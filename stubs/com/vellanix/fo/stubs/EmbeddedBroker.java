/*
 * Stand-in starter for the message broker that the M server, the market data feed and the ORS
 * talk through: an embedded ActiveMQ broker, which does the broker's work.
 */
package com.vellanix.fo.stubs;

import org.apache.activemq.broker.BrokerService;

/**
 * Starts an ActiveMQ broker on the given URL (default {@code tcp://localhost:61616}) and runs until
 * stopped.
 */
public class EmbeddedBroker {

	public static final String DEFAULT_URL = "tcp://localhost:61616";

	/**
	 * Starts a non-persistent broker listening on the URL.
	 */
	public static BrokerService start(String inUrl) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("fo-broker");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(inUrl);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : DEFAULT_URL;
		BrokerService broker = start(url);
		System.out.println("Broker started on " + url);
		broker.waitUntilStopped();
	}
}
