/*
 * Drives load and manual tests against a trading client using FIX messages built with quickfix.
 * Before any test, setUpBeforeClass creates loadnum clients through ClientManager and registers an
 * OrderTableImpl under "OB" for each. It then starts their connections on threads and polls until
 * each reports a connect time; the static client and table lists it fills are shared by every
 * test. loadSendOrder queues a fixed order per client per round and then flushes each client's
 * queue, and both the threaded test and the console loop in loadSendOrderCommand reuse it.
 * closeServer closes every client after the class finishes.
 */
package com.vellanix.fo.test.client;

import com.vellanix.fo.client.Client;
import com.vellanix.fo.client.ClientImpl;
import com.vellanix.fo.client.ClientManager;
import com.vellanix.fo.client.ClientParameters;
import com.vellanix.fo.client.ITableUpdatable;
import com.vellanix.fo.util.fix.FIXUtils;
import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import quickfix.ConfigError;
import quickfix.InvalidMessage;
import quickfix.Message;

public class ClientTest {
	/**
	 * Runs one loadSendOrder pass on its own thread and marks its slot in isdone; index must be
	 * below isdone.length, which is 4.
	 */
	class RunTest implements Runnable {
		int index = -1;

		public RunTest(int i) {
			this.index = i;
		}

		@Override
		public void run() {
			try {
				loadSendOrder();
				isdone[index] = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Setting the flag in finally as well ensures it is set even when the pass throws,
				// so the wait loop in loadThreadSendOrder can end.
				isdone[index] = true;
			}
		}
	}

	public static String DEFAULT_CREDENTIAL = "testuser1";
	public static String DEFAULT_HOST = "localhost";
	public static String DEFAULT_PASSWORD = "<password>";
	public static int DEFAULT_PORT = 9010;
	public static String DEFAULT_URL = "tcp://localhost:80?wireFormat.maxInactivityDurationInitalDelay=30000";

	private static String[] accounts;
	private static List<Client> listclient = null;
	private static List<OrderTableImpl> listtableorders = null;

	/**
	 * Number of clients loadconnect creates, and the number of accounts setAccounts fills when
	 * given an empty string.
	 */
	public static int loadnum = 1;

	/**
	 * Orders each client gets per loadSendOrder round; with one client and 100, a round queues 100
	 * orders.
	 */
	public static int loadordernum = 100;

	/**
	 * Heartbeat interval in milliseconds passed to ClientImpl.setHeartbeatInterval: 30 × 1000 = 30
	 * 000.
	 */
	private static final long NORMAL_INTERVAL = 30 * 1000;

	private static Client mClient;
	/**
	 * Pause in milliseconds between rounds of the c<N> console command.
	 */
	public static int sleeptime = 0;

	public static long startuserid = 0;

	/**
	 * Closes every load client and then the single client set by initClient, skipping either one
	 * that was never set.
	 */
	@AfterClass
	public static void closeServer() throws Exception {
		if (listclient != null) {
			for (Client cl : listclient) {
				cl.close();
			}
		}
		if (mClient != null) {
			mClient.close();
		}
	}

	/**
	 * Needs listtableorders to exist already, as setUpBeforeClass ensures, because each new table
	 * is appended to it; the returned list is a new one, separate from the static listclient.
	 */
	public static List<Client> loadconnect() throws Exception {
		List<Client> listclient = new ArrayList<Client>();
		for (int i = 0; i < loadnum; i++) {
			// Boostrap connect var
			ClientParameters parameters = new ClientParameters(DEFAULT_CREDENTIAL, DEFAULT_PASSWORD.toCharArray(),
					DEFAULT_URL, DEFAULT_HOST, DEFAULT_PORT);
			// The heartbeat interval is set before initialize and the instance is read right after
			// it, so each iteration stores whatever getInstance returns at that point.
			ClientImpl.setHeartbeatInterval(NORMAL_INTERVAL);
			ClientManager.initialize(parameters);
			Client mtempClient = ClientManager.getInstance();
			OrderTableImpl tableorder = new OrderTableImpl();
			Map<String, ITableUpdatable> map = new HashMap<String, ITableUpdatable>();
			// Registers the table under the key "OB" so the client can push updates to it; the
			// same table is kept in listtableorders for the s statistics command.
			map.put("OB", tableorder);
			mtempClient.setUpTableUpdatable(map);
			listtableorders.add(tableorder);
			listclient.add(mtempClient);
		}
		return listclient;
	}

	public static void setAccounts(String saccounts) {
		// An empty argument gives loadnum copies of one fixed account; otherwise the
		// comma-separated values are used as given, however many there are.
		if (saccounts.equals("")) {
			accounts = new String[loadnum];
			for (int i = 0; i < loadnum; i++) {
				accounts[i] = "0001001424";
			}

		} else {
			accounts = saccounts.split(",");
		}
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Init load connection
		PropertyConfigurator.configureAndWatch("file:resources/log4j.properties", 10000);
		Date starttime = new Date();
		SLF4JLoggerProxy.info(ClientTest.class, new StringBuilder("Begin init: ").append(starttime.toString()).toString());
		// Must be created before loadconnect runs, since loadconnect appends to it.
		listtableorders = new ArrayList<OrderTableImpl>();
		listclient = loadconnect();
		SLF4JLoggerProxy.info(ClientTest.class, "Begin Connect ... {}", listclient.size());
		for (Client cl : listclient) {
			// Connections start on their own threads, so readiness is checked by polling below.
			cl.connectbyThread();
		}
		// wait until finish all
		boolean isdone = false;
		int numconnected = 0;
		// Polls once per second until the number of clients with a non-null last connect time
		// reaches the list size; with loadnum 1, a single connected client ends the loop.
		while (!isdone) {
			numconnected = 0;
			for (Client cl : listclient) {
				numconnected += cl.getLastConnectTime() != null ? 1 : 0;
			}
			isdone = numconnected >= listclient.size(); // Wait until all init
			Thread.sleep(1 * 1000);
			SLF4JLoggerProxy.info(ClientTest.class, "Connecting... {}/{}", numconnected, listclient.size());
		}

		Date endtime = new Date();
		SLF4JLoggerProxy.info(ClientTest.class, new StringBuilder("End init: ").append(loadnum).append(". Duration(ms): ")
				.append(endtime.getTime() - starttime.getTime()).toString());
	}

	/**
	 * One flag per load thread, so its length must equal loadthread.
	 */
	private boolean[] isdone = new boolean[4];
	private final int loadthread = 4;

	@Test
	public void connect() throws Exception {
		initClient();

		Assert.assertNotNull(ClientManager.getInstance());
	}

	private void initClient() throws Exception {
		initClient(NORMAL_INTERVAL);
	}

	/**
	 * Initializes the client with the given heartbeat interval.
	 * 
	 * @param heartbeatInterval
	 * @throws Exception
	 */
	private void initClient(long heartbeatInterval) throws Exception {
		// Init login and connect
		Date currentTime = new Date();

		ClientParameters parameters = new ClientParameters(DEFAULT_CREDENTIAL, DEFAULT_PASSWORD.toCharArray(), DEFAULT_URL,
				DEFAULT_HOST, DEFAULT_PORT);

		ClientImpl.setHeartbeatInterval(heartbeatInterval);
		ClientManager.initialize(parameters);
		mClient = ClientManager.getInstance();

		// currentTime is captured before initialize, so these checks pass only when the recorded
		// connect time is at or after the start of this call.
		Assert.assertNotNull(mClient.getLastConnectTime());
		Assert.assertTrue(mClient.getLastConnectTime().compareTo(currentTime) >= 0);

	}

	@Test
	public void loadconnectonly() throws Exception {
		loadconnect();
	}

	@Test
	public void loadSendOrder() throws Exception {
		// Builds a new message for each client and round, and flushes every client's queue only
		// after all are queued; for example, loadordernum 100 and two clients queue 200 orders
		// before the flush.
		for (int i = 0; i < loadordernum; i++) {
			for (int j = 0; j < listclient.size(); j++) {

				Message ordermsg = new Message();
				// Header tags 8, 35 and 34 are the standard FIX BeginString, MsgType and MsgSeqNum
				// fields.
				ordermsg.getHeader().setString(8, "FIX.4.0");
				ordermsg.getHeader().setString(35, "PLO");
				ordermsg.getHeader().setString(34, "0");
				ordermsg.setString(4208, "12500");
				ordermsg.setString(4209, "D");
				ordermsg.setString(4000, "0001000002");
				ordermsg.setString(4104, "ACB");
				ordermsg.setString(4105, "NB");
				ordermsg.setString(4107, "10100");
				ordermsg.setString(4122, "LO");

				ordermsg.setString(4103, "090005");
				listclient.get(j).sendSingleOrder(ordermsg);
			}
		}

		for (Client client : listclient) {
			client.sendAllQueuedMsg();
		}
	}

	@Test
	public void logout() throws Exception {

		for (int j = 0; j < listclient.size(); j++) {
			listclient.get(j).sendLogoutMessage();
		}
	}

	@Test
	public void loadSendOrderCommand() throws Exception {
		// Semi auto
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String s;

		// Reads console commands until end of input or an empty line; each line is handled on its
		// own, and any exception it raises is logged so the loop continues.
		while ((s = in.readLine()) != null && s.length() != 0) {
			try {
				if (s.equalsIgnoreCase("c")) {
					for (Client client : listclient) {
						client.sendAllQueuedMsg();
					}
					// Debug
					SLF4JLoggerProxy.info(ClientTest.class, "Re-submit sending thread.");
				} else if (s.equalsIgnoreCase("rcsi")) {
					Message csireq = new Message();
					csireq.getHeader().setString(8, "FIX.4.0");
					csireq.getHeader().setString(35, "CSI");
					csireq.getHeader().setString(34, "0");
					csireq.setString(4000, "0001000046");
					for (Client client : listclient) {
						client.sendSingleOrder(csireq);
					}
				} else if (s.equalsIgnoreCase("rse")) {
					Message sereq = new Message();
					sereq.getHeader().setString(8, "FIX.4.0");
					sereq.getHeader().setString(35, "SE");
					sereq.getHeader().setString(34, "0");
					sereq.setString(4000, "0001000002");
					sereq.setString(3105, "%");
					for (Client client : listclient) {
						client.sendSingleOrder(sereq);
					}
				} else if (s.equalsIgnoreCase("rmk")) {
					Message rmk = new Message();
					rmk.getHeader().setString(8, "FIX.4.0");
					rmk.getHeader().setString(35, "MK");
					rmk.getHeader().setString(34, "0");
					rmk.setString(3223, "%");

					for (Client client : listclient) {
						client.sendSingleOrder(rmk);
					}
				} else if (s.indexOf("rse") == 0) {
					Message sereq = new Message();
					sereq.getHeader().setString(8, "FIX.4.0");
					sereq.getHeader().setString(35, "SE");
					sereq.getHeader().setString(34, "0");
					sereq.setString(4000, "0001000002");
					// Everything after the three-letter prefix becomes the field value, so rseABC
					// sends ABC; a bare rse was matched earlier and sends %.
					sereq.setString(3105, s.substring(3));
					for (Client client : listclient) {
						client.sendSingleOrder(sereq);
					}
				} else if (s.indexOf("rmk") == 0) {
					Message rmk = new Message();
					rmk.getHeader().setString(8, "FIX.4.0");
					rmk.getHeader().setString(35, "MK");
					rmk.getHeader().setString(34, "0");
					rmk.setString(3223, s.substring(3));

					for (Client client : listclient) {
						client.sendSingleOrder(rmk);
					}
				} else if (s.indexOf("rt") == 0) { // String with Test format
					// Drops the rt prefix and turns each | into the SOH separator, so
					// rt8=FIX.4.0|35=SE| becomes 8=FIX.4.0, SOH, 35=SE, SOH.
					String textmsg = s.substring(2).replace("|", "\001");
					SLF4JLoggerProxy.info(this, new StringBuilder("Trying to parse: ").append(textmsg).toString());
					// Parsed by the quickfix Message constructor with validation turned off.
					Message msg = new Message(textmsg, false);
					for (Client client : listclient) {
						client.sendSingleOrder(msg);
					}
				} else if (s.indexOf("load") == 0) {
					// Loading test thread. format: load|<MaxCount>|<mess1>,...
					String[] loaddetails = s.split("\\|");
					SLF4JLoggerProxy.info(this, new StringBuilder("Load by command>>").append(Arrays.toString(loaddetails)).toString());
					// Splitting on | drops trailing empty parts: load|5| gives [load, 5], so
					// textmsg stays empty and each client sends 5 logons. A plain load has no
					// count and fails here with an index error that is logged. A message in the
					// third part cannot itself contain |, so it must use SOH separators.
					int numofRequest = Integer.parseInt(loaddetails[1]);
					String textmsg = "";
					if (loaddetails.length > 2) {
						textmsg = loaddetails[2];
					}
					SLF4JLoggerProxy.info(this,
							new StringBuilder("Trying to load: [").append(numofRequest).append("] = [").append(textmsg).append("]").toString());
					if ("".equals(textmsg)) {
						for (int i = 0; i < numofRequest; i++) {
							for (Client client : listclient) {
								client.sendLogonMessage();
							}
						}
					} else {
						Message msg = new Message(textmsg, false);
						for (int i = 0; i < numofRequest; i++) {
							for (Client client : listclient) {
								client.sendSingleOrder(msg);
							}
						}
					}
				} else if (s.indexOf("c") == 0) {
					// Reached for any line starting with c other than the exact c handled above,
					// so c3 runs three rounds; a line such as cx fails parseInt and is only
					// logged.
					int repeat = Integer.parseInt(s.substring(1));
					Date starttime = new Date();
					while (repeat > 0) {
						// starttime is fixed before the loop, so each round logs the same time and
						// the final duration covers all rounds.
						SLF4JLoggerProxy.info(ClientTest.class, new StringBuilder("Begin Repeat load: ").append(starttime.toString()).toString());
						loadSendOrder();
						repeat--;
						Thread.sleep(sleeptime);
					}
					Date endtime = new Date();
					SLF4JLoggerProxy.info(ClientTest.class, new StringBuilder("End place Repeat load, waiting for response: ").append(loadnum)
							.append("x").append(loadordernum).append(". Duration(ms): ").append(endtime.getTime() - starttime.getTime()).toString());
				} else if (s.equalsIgnoreCase("s")) {
					long avgtime = 0;
					long avgtime1 = 0;
					long avgtime2 = 0;
					long avgtime3 = 0;
					long avgtime4 = 0;

					long avgtime5 = 0;
					long avgtime6 = 0;
					long avgtime7 = 0;

					long avghb = 0;
					long avgors = 0;
					long avgarr = 0;
					long avgrep = 0;

					int numreport = 0;
					int numheartbeat = 0;
					long numreceived = 0;
					long pendingorders = 0;
					// Received and pending counts are summed over clients, and the timing fields
					// are summed over tables.
					for (Client cl : listclient) {
						numreceived += cl.getReceiveMsgCount();
						pendingorders += cl.getPendingOrderCount();
					}

					for (OrderTableImpl tbl : listtableorders) {
						avgtime += tbl.avgtime;
						avgtime1 += tbl.avgtime1;
						avgtime2 += tbl.avgtime2;
						avgtime3 += tbl.avgtime3;
						avgtime4 += tbl.avgtime4;

						avgtime5 += tbl.avgtime5;
						avgtime6 += tbl.avgtime6;
						avgtime7 += tbl.avgtime7;

						avghb += tbl.avghb;
						avgors += tbl.avgors;
						avgarr += tbl.avgarr;
						avgrep += tbl.avgrep;

						numreport += tbl.getClientReportSize();
						numheartbeat += tbl.getClientHeartbeatSize();
					}
					// Each sum is divided by the total count across all tables, and only when that
					// count is above zero, which avoids division by zero before any heartbeat or
					// report has arrived.
					if (numheartbeat > 0) {
						SLF4JLoggerProxy.info(this, "Heartbeat: count/received/pending:{}/{}/{} (total,arrive,ors,reply): Avg:({},{},{},{})",
								numheartbeat, numreceived, pendingorders, avghb / numheartbeat, avgarr / numheartbeat, avgors / numheartbeat,
								avgrep / numheartbeat);
					}
					if (numreport > 0) {
						SLF4JLoggerProxy.info(this, "Elapse: count:{} Avg: ({},{},{},{},{},{},{},{})", numreport, avgtime / numreport,
								avgtime1 / numreport, avgtime2 / numreport, avgtime3 / numreport, avgtime4 / numreport, avgtime5 / numreport,
								avgtime6 / numreport, avgtime7 / numreport);
					}
				} else if (s.equalsIgnoreCase("o")) {
					// off
					logout();
				} else if (s.equalsIgnoreCase("i")) {
					// send Inquiry request
					inquiryAccount();
				} else {
					// send Single order
					sendOrder();
					// Reached after sendOrder, which for any unmatched line re-runs initClient and
					// replaces mClient.
					SLF4JLoggerProxy.info(this, "End One. Continue wait...");
				}
			} catch (Exception e) {
				SLF4JLoggerProxy.error(ClientTest.class, e);
			}
		}

		SLF4JLoggerProxy.info(this, "End load test.");
	}

	private void testBusinessMsg() throws InvalidMessage, ConfigError {
		String msgs[] = { "", "" };

		for (String msg : msgs) {
			Message m = FIXUtils.parseMessage(msg);

			for (Client c : listclient) {
				c.sendSingleOrder(m);
			}
		}
	}

	private void inquiryAccount() {
		SLF4JLoggerProxy.info(this, "Begin Inquiry Account");
		for (int j = 0; j < listclient.size(); j++) {
			// A new inquiry message is built for each client rather than shared.
			Message inquirymsg = new Message();
			inquirymsg.getHeader().setString(8, "FIX.4.0");
			inquirymsg.getHeader().setString(35, "CSI");
			inquirymsg.getHeader().setString(34, "0");
			inquirymsg.setString(4000, "0001000046");

			listclient.get(j).sendSingleOrder(inquirymsg);
		}
	}

	@Test
	public void loadThreadSendOrder() {

		List<Thread> threadclient = new ArrayList<Thread>();

		for (int i = 0; i < loadthread; i++) {
			threadclient.add(new Thread(new RunTest(i)));
			// Flags are reset before any thread starts, so true values from an earlier run cannot
			// end the wait early.
			isdone[i] = false;
		}
		SLF4JLoggerProxy.info(this, "Begin Threading");
		for (Thread c : threadclient) {
			c.start();
		}

		SLF4JLoggerProxy.info(this, "End Threading:{}", loadthread);
		boolean isalldone = false;
		// Spins without sleeping until every flag from 0 to loadthread − 1 is true.
		while (!isalldone) {
			boolean issubsdone = true;
			for (int i = 0; i < loadthread; i++) {
				issubsdone = issubsdone && isdone[i];
			}
			isalldone = issubsdone;
		}
		SLF4JLoggerProxy.info(this, "End ThreadTest:{}", loadthread);
	}

	@Test
	public void sendOrder() throws Exception {
		// Load connect
		initClient();

		Assert.assertNotNull(ClientManager.getInstance());
	}

	@Before
	public void setUp() throws Exception {
	}
}
