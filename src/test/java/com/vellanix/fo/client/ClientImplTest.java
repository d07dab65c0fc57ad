package com.vellanix.fo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vellanix.fo.client.jms.JmsManager;
import com.vellanix.fo.stubs.EmbeddedBroker;
import com.vellanix.fo.stubs.OrsServer;
import com.vellanix.fo.test.client.OrderTableImpl;
import com.vellanix.fo.util.crypto.DesEncryptor;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

import quickfix.Message;
import quickfix.field.OrdType;
import quickfix.field.OrderQty;
import quickfix.field.Price;
import quickfix.field.Side;
import quickfix.field.Symbol;
import quickfix.fix44.NewOrderSingle;

/**
 * ClientImpl through ClientManager, as ClientTest joins them, against the ORS stand-in.
 */
public class ClientImplTest {

	private static final String URL = "tcp://localhost:61636";
	private static BrokerService broker;
	private static OrsServer ors;

	@BeforeClass
	public static void startOrs() throws Exception {
		broker = EmbeddedBroker.start(URL);
		ors = new OrsServer(URL);
	}

	@AfterClass
	public static void stopOrs() throws Exception {
		broker.stop();
	}

	/**
	 * Each test initialises ClientManager with its own user name and broker URL before taking its
	 * instance.
	 */
	private static ClientImpl client(String user, String url) throws Exception {
		ClientManager.initialize(new ClientParameters(user, "secret".toCharArray(), url, "localhost", 9010));
		return (ClientImpl) ClientManager.getInstance();
	}

	/**
	 * Polls every 100 ms up to 100 times, about 10 s, then asserts once more, so a condition that
	 * is never met fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The ORS's logon queue, read as the ORS reads it, waiting up to 10 s. */
	private static JmsTemplate logonQueue(String url) {
		// The incoming factory is null because only the outgoing template is used. Its
		// receiveAndConvert and convertAndSend both go through JMSFIXMessageConverter, so received
		// text comes back as a quickfix.Message.
		JmsTemplate logonQueue = new JmsManager(null, new ActiveMQConnectionFactory(url))
				.getOutgoingJmsFactory().createJmsTemplateFIX("ors.logon", false);
		// With no message within 10 s, receiveAndConvert returns null, which the callers'
		// assertNotNull or later use then exposes.
		logonQueue.setReceiveTimeout(10000);
		return logonQueue;
	}

	private static NewOrderSingle order() {
		NewOrderSingle order = new NewOrderSingle();
		order.set(new Symbol("ACB"));
		order.set(new Side(Side.BUY));
		order.set(new OrdType(OrdType.LIMIT));
		order.set(new Price(41000.5));
		order.set(new OrderQty(100));
		return order;
	}

	@Test
	public void logonOrderReportAndLogout() throws Exception {
		ClientImpl client = client("trader1", URL);
		OrderTableImpl table = new OrderTableImpl();
		// The order table is registered under "OB", where this test expects the order's report to
		// arrive.
		client.setUpTableUpdatable(Collections.<String, ITableUpdatable>singletonMap("OB", table));
		client.connectbyThread();
		await(() -> client.getLastConnectTime() != null);
		await(() -> client.getReceiveMsgCount() >= 1);

		NewOrderSingle order = order();
		client.sendSingleOrder(order);
		// The order is expected to carry the session id as SenderCompID (49) and a ClOrdID (11)
		// beginning with the user name.
		assertEquals(client.getSessionId().getValue(), order.getHeader().getString(49));
		String clOrdID = order.getString(11);
		assertTrue(clOrdID.startsWith("trader1"));
		assertTrue(table.getMakers().containsKey(clOrdID));
		await(() -> table.getClientReportSize() == 1);
		assertEquals(1, ors.getOrderCount());

		assertEquals(Collections.singleton("0001001424"), ors.getAccounts("trader1"));
		client.sendLogoutMessage();
		await(() -> ors.getAccounts("trader1").isEmpty());
		client.close();
	}

	@Test(timeout = 60000)
	public void orderSentWhileTheBrokerIsDownStaysQueuedUntilReconnect() throws Exception {
		String otherUrl = "tcp://localhost:61638";
		BrokerService otherBroker = EmbeddedBroker.start(otherUrl);
		ClientImpl client = client("trader3", otherUrl);
		client.setUpTableUpdatable(Collections.<String, ITableUpdatable>emptyMap());
		client.connect();
		// The broker is stopped after connect, so the order cannot go out. It must stay pending,
		// including after run, until reconnecting to the shared broker lets it drain to zero.
		otherBroker.stop();
		client.sendSingleOrder(order());
		assertEquals(1, client.getPendingOrderCount());
		client.run();
		assertEquals(1, client.getPendingOrderCount());
		client.reconnect(new ClientParameters("trader3", "secret".toCharArray(), URL, "localhost", 9010));
		await(() -> client.getLastConnectTime() != null);
		await(() -> client.getPendingOrderCount() == 0);
		client.close();
	}

	@Test(timeout = 60000)
	public void connectThatFailedOnADownBrokerLogsOnOnceTheBrokerIsUp() throws Exception {
		String otherUrl = "tcp://localhost:61639";
		ClientImpl client = client("trader4", otherUrl);
		// The first connect, with no broker on the port, must throw. fail() throws an
		// AssertionError, which is not an Exception, so the catch does not swallow it.
		try {
			client.connect();
			fail();
		} catch (Exception expected) {
		}
		// Once a broker is up on the same port, a second connect by the same client must put a
		// logon on ors.logon.
		BrokerService otherBroker = EmbeddedBroker.start(otherUrl);
		try {
			client.connect();
			JmsTemplate logonQueue = logonQueue(otherUrl);
			assertNotNull(logonQueue.receiveAndConvert());
			client.close();
		} finally {
			otherBroker.stop();
		}
	}

	@Test
	public void logonReplyWithAnotherPassPhraseLeavesClientUnconnected() throws Exception {
		String otherUrl = "tcp://localhost:61637";
		BrokerService otherBroker = EmbeddedBroker.start(otherUrl);
		try {
			ClientImpl client = client("trader2", otherUrl);
			client.connectbyThread();
			JmsTemplate logonQueue = logonQueue(otherUrl);
			// The test plays the ORS here: it reads the client's logon, and that logon's Text (58)
			// names the destination the reply goes to.
			Message logon = (Message) logonQueue.receiveAndConvert();
			// The reply's Username (553), Password (554) and Text (58) are encrypted with a
			// different pass phrase; the client must still have no connect time afterwards.
			DesEncryptor other = new DesEncryptor("another pass phrase");
			Message reply = new quickfix.fix40.Logon();
			reply.setString(553, other.encrypt("session"));
			reply.setString(554, other.encrypt("trader2"));
			reply.setString(58, other.encrypt("ors.user.session"));
			logonQueue.convertAndSend(logon.getString(58), reply);
			// A fixed sleep instead of await, because the test checks for something that must not
			// happen.
			Thread.sleep(2000);
			assertNull(client.getLastConnectTime());
			client.close();
		} finally {
			otherBroker.stop();
		}
	}
}
