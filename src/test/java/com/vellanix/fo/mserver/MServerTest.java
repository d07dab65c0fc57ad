package com.vellanix.fo.mserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vellanix.fo.mserver.exchange.StockInforProtos.StockInfor;

import org.apache.mina.core.service.IoAcceptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The M server's protocol through the context as SpringMain loads it and real socket clients.
 */
public class MServerTest {

	private static final String SOH = "\u0001";
	private static MServerFixture server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MServerFixture(61626, 19123, 19124);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static String stock(String symbol) {
		return MServerFixture.exchangeRecord(2, StockInfor.newBuilder().setSymbol(symbol).build());
	}

	private static int position(String broadcast) {
		return Integer.parseInt(broadcast.substring("B OK ".length(), broadcast.indexOf(SOH)));
	}

	@Test
	public void loginHeartbeatAndQuit() throws Exception {
		try (LineClient alice = new LineClient(server.port)) {
			assertTrue(alice.send("L alice").read().matches("L OK \\d+"));
			assertTrue(alice.read().startsWith("I OK 0" + SOH + "S "));
			assertEquals("H OK alice", alice.send("H x").read());
			assertEquals("L ER user alice already logged in.", alice.send("L alice").read());
			assertEquals("Q OK", alice.send("Q").read());
			assertNull(alice.read());
		}
	}

	@Test
	public void loginErrors() throws Exception {
		try (LineClient first = new LineClient(server.port); LineClient second = new LineClient(server.port)) {
			assertEquals("L ER invalid login command.", first.send("L").read());
			first.login("bob");
			assertEquals("L ER the name bob is already used.", second.send("L bob").read());
			assertNull(second.read());
		}
	}

	@Test
	public void feedBroadcastsToEverySessionAndResends() throws Exception {
		try (LineClient carol = new LineClient(server.port); LineClient dave = new LineClient(server.port)) {
			carol.login("carol");
			dave.login("dave");
			server.feed("mserver.listener", "tick one");
			String broadcast = carol.readUntil("B OK");
			assertTrue(broadcast.endsWith(SOH + "tick one"));
			assertEquals(broadcast, dave.readUntil("B OK"));
			int position = position(broadcast);
			server.feed("mserver.listener", "tick two");
			assertEquals("B OK " + (position + 1) + SOH + "tick two", carol.readUntil("B OK"));

			carol.send("R " + position + " " + (position + 1));
			assertEquals(broadcast, carol.read());
			assertEquals("B OK " + (position + 1) + SOH + "tick two", carol.read());
		}
	}

	@Test
	public void forwardedRecordsAnswerInventoryRequests() throws Exception {
		try (LineClient erin = new LineClient(server.port)) {
			erin.login("erin");
			String acb = stock("ACB");
			server.feed("mserver.protobuf", acb);
			assertTrue(erin.readUntil("B OK").endsWith(SOH + acb));
			server.feed("mserver.protobuf", stock("ГАЗП"));
			erin.readUntil("B OK");

			erin.send("I 0 S ACB");
			assertEquals("I OK 1" + SOH + acb, erin.read());
			assertEquals("I OK -1" + SOH + "S", erin.read());
			String keys = erin.send("I x S").read();
			assertTrue(keys, keys.startsWith("I OK 0" + SOH + "S ") && keys.contains(" ACB ") && keys.contains(" ГАЗП "));
		}
	}

	@Test
	public void resetSendsSequenceZeroAndEmptiesTheInventory() throws Exception {
		try (LineClient frank = new LineClient(server.port)) {
			frank.login("frank");
			server.feed("mserver.protobuf", stock("HPG"));
			frank.readUntil("B OK");
			server.handler().resetSequence();
			assertEquals("S OK 0", frank.read());
			assertEquals("I OK 0" + SOH + "S ", frank.send("I x S").read());
		}
	}

	@Test
	public void restartReloadsTodaysMessagesAndInventory() throws Exception {
		String vnm = stock("VNM");
		int position;
		try (LineClient gina = new LineClient(server.port)) {
			gina.login("gina");
			server.feed("mserver.listener", vnm);
			position = position(gina.readUntil("B OK"));
		}
		IoAcceptor plain = (IoAcceptor) server.context.getBean("ioAcceptor");
		IoAcceptor ssl = (IoAcceptor) server.context.getBean("ioAcceptorWithSSL");
		server.context.close();
		assertFalse(plain.isActive());
		assertFalse(ssl.isActive());

		server.start();
		assertTrue(((IoAcceptor) server.context.getBean("ioAcceptorWithSSL")).isActive());
		try (LineClient gina = new LineClient(server.port)) {
			assertEquals("L OK " + (position + 1), gina.send("L gina").read());
			assertTrue(gina.read().contains(" VNM "));
			assertEquals("B OK " + position + SOH + vnm, gina.send("R " + position + " " + position).read());
		}
	}
}
