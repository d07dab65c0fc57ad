package com.vellanix.fo.mserver;

import com.vellanix.fo.stubs.EmbeddedBroker;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.util.FileSystemUtils;

import com.google.protobuf.MessageLite;

/**
 * A broker and an M server started from resources/serverContext.xml, as SpringMain loads it, on
 * the given ports and a data folder of its own.
 */
public class MServerFixture {

	public final int port;
	public final int sslPort;
	public final File dataPath;
	public ConfigurableApplicationContext context;
	private final BrokerService broker;
	private final JmsTemplate feed;

	public MServerFixture(int brokerPort, int port, int sslPort) throws Exception {
		this.port = port;
		this.sslPort = sslPort;
		String brokerURL = "tcp://localhost:" + brokerPort;
		broker = EmbeddedBroker.start(brokerURL);
		dataPath = Files.createTempDirectory("mserver").toFile();
		System.setProperty("mserver.port", String.valueOf(port));
		System.setProperty("mserver.sslPort", String.valueOf(sslPort));
		System.setProperty("mserver.brokerURL", brokerURL);
		System.setProperty("mserver.dataPath", dataPath.getPath());
		feed = new JmsTemplate(new ActiveMQConnectionFactory(brokerURL));
		start();
	}

	public void start() {
		context = SpringMain.getApplicationContext();
	}

	public MProtocolHandler handler() {
		return (MProtocolHandler) context.getBean("MServerHandler");
	}

	/** Sends a text to a queue, as the market data feed does. */
	public void feed(String destination, String text) {
		feed.convertAndSend(destination, text);
	}

	/** The text of an exchange record: Base64 of [type][length] (int32 little-endian) [payload]. */
	public static String exchangeRecord(int type, MessageLite record) {
		byte[] payload = record.toByteArray();
		ByteBuffer buffer = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(type).putInt(payload.length).put(payload);
		return Base64.getEncoder().encodeToString(buffer.array());
	}

	public void stop() throws Exception {
		context.close();
		broker.stop();
		FileSystemUtils.deleteRecursively(dataPath);
	}
}
