/*
 * Stand-in for the market data feed in front of the M server: sends each line it reads, as a JMS
 * text message, to the M server's queue.
 */
package com.vellanix.fo.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

/**
 * Reads lines from standard input and sends each one to a destination (default
 * {@code mserver.listener}) on the broker (default {@code tcp://localhost:61616}).
 * Arguments: [brokerURL] [destination].
 */
public class MarketFeed {

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : EmbeddedBroker.DEFAULT_URL;
		String destination = args.length > 1 ? args[1] : "mserver.listener";
		JmsTemplate template = new JmsTemplate(new ActiveMQConnectionFactory(url));
		template.setDefaultDestinationName(destination);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.length() > 0) {
				template.convertAndSend(line);
				System.out.println("Sent to " + destination + ": " + line);
			}
		}
	}
}
