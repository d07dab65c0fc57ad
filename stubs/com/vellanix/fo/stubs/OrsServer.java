/*
 * Stand-in for the ORS (order routing server) that ClientImpl talks to over the broker: answers
 * the logon, sends the user's accounts, answers every order with an execution report, ends
 * accounts on logout and publishes a broker status message.
 */
package com.vellanix.fo.stubs;

import com.vellanix.fo.client.jms.JmsManager;
import com.vellanix.fo.client.jms.JmsUtils;
import com.vellanix.fo.client.jms.ReceiveOnlyHandler;
import com.vellanix.fo.util.PropertiesUtils;
import com.vellanix.fo.util.SessionId;
import com.vellanix.fo.util.crypto.DesEncryptor;
import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

import quickfix.FieldNotFound;
import quickfix.Message;

/**
 * Serves the ORS side of ClientImpl's protocol on a broker (default {@code tcp://localhost:61616}).
 * The accounts of each user come from {@code stubs/ors.properties}: {@code accounts.<user>}, or
 * {@code accounts} for any other user. Arguments: [brokerURL].
 */
public class OrsServer {

	public static final String SETTINGS = "stubs/ors.properties";

	private final Properties mSettings = PropertiesUtils.getPropertiesFromPath(SETTINGS);
	/** Session id → the user's trade queue. */
	private final Map<String, String> mTradeQueues = new ConcurrentHashMap<String, String>();
	/** User → the accounts still logged on. */
	private final Map<String, Set<String>> mAccounts = new ConcurrentHashMap<String, Set<String>>();
	private final AtomicLong mOrderCount = new AtomicLong();
	private final JmsTemplate mQueueTemplate;
	private final JmsTemplate mStatusTemplate;

	public OrsServer(String inBrokerUrl) {
		CachingConnectionFactory outgoing = new CachingConnectionFactory(new ActiveMQConnectionFactory(inBrokerUrl));
		JmsManager jmsManager = new JmsManager(new ActiveMQConnectionFactory(inBrokerUrl), outgoing);
		mQueueTemplate = jmsManager.getOutgoingJmsFactory().createJmsTemplateFIX(JmsUtils.LOGON_QUEUE, false);
		mStatusTemplate = jmsManager.getOutgoingJmsFactory().createJmsTemplateFIX(JmsUtils.BROKER_STATUS_TOPIC, true);
		jmsManager.getIncomingJmsFactory().registerHandlerReceivedQ(new LogonHandler(), JmsUtils.LOGON_QUEUE, false);
		jmsManager.getIncomingJmsFactory().registerHandlerReceivedQ(new CommandHandler(), JmsUtils.REQUEST_QUEUE, false);
	}

	/**
	 * Returns the number of orders answered so far.
	 */
	public long getOrderCount() {
		return mOrderCount.get();
	}

	/**
	 * Returns the accounts of the user that are still logged on.
	 */
	public Set<String> getAccounts(String inUser) {
		return mAccounts.get(inUser);
	}

	private String[] accountsOf(String inUser) {
		return mSettings.getProperty("accounts." + inUser, mSettings.getProperty("accounts", "")).split(",");
	}

	private class LogonHandler implements ReceiveOnlyHandler<Message> {
		@Override
		public void receiveMessage(Message inMessage) throws Exception {
			String type = inMessage.getHeader().getString(35);
			String user = inMessage.getString(553);
			if ("A".equals(type)) {
				String replyQueue = inMessage.getString(58);
				SessionId id = SessionId.generate();
				String tradeQueue = JmsUtils.getReplyTopicName(id);
				DesEncryptor encryptor = new DesEncryptor(replyQueue);
				Message reply = new quickfix.fix40.Logon();
				reply.setString(553, encryptor.encrypt(id.getValue()));
				reply.setString(554, encryptor.encrypt(user));
				reply.setString(58, encryptor.encrypt(tradeQueue));
				mQueueTemplate.convertAndSend(replyQueue, reply);
				mTradeQueues.put(id.getValue(), tradeQueue);
				Set<String> accounts = ConcurrentHashMap.newKeySet();
				for (String account : accountsOf(user)) {
					Message afl = new Message();
					afl.getHeader().setString(8, "FIX.4.0");
					afl.getHeader().setString(35, "AFL");
					afl.setString(4000, account);
					mQueueTemplate.convertAndSend(tradeQueue, afl);
					accounts.add(account);
				}
				mAccounts.put(user, accounts);
				SLF4JLoggerProxy.info(OrsServer.class, "Logon.:user {} session {} accounts {}", user, id, accounts);
				Message status = new quickfix.fix44.TradingSessionStatus(new quickfix.field.TradingSessionID("ORS"),
						new quickfix.field.TradSesStatus(quickfix.field.TradSesStatus.OPEN));
				mStatusTemplate.convertAndSend(status);
			} else if ("5".equals(type)) {
				String account = inMessage.getString(4000);
				Set<String> accounts = mAccounts.get(user);
				if (accounts != null) {
					accounts.remove(account);
				}
				SLF4JLoggerProxy.info(OrsServer.class, "Logout.:user {} account {}", user, account);
			}
		}
	}

	private class CommandHandler implements ReceiveOnlyHandler<Message> {
		@Override
		public void receiveMessage(Message inMessage) throws Exception {
			Date arrived = new Date();
			String session = inMessage.getHeader().getString(49);
			String tradeQueue = mTradeQueues.get(session);
			if (tradeQueue == null) {
				SLF4JLoggerProxy.warn(OrsServer.class, "Order from an unknown session.:{}", inMessage);
				return;
			}
			long count = mOrderCount.incrementAndGet();
			SLF4JLoggerProxy.info(OrsServer.class, "Order {}.:{}", count, inMessage);
			mQueueTemplate.convertAndSend(tradeQueue, executionReport(inMessage, arrived, count));
		}
	}

	/**
	 * Returns the first of the two fields that the order holds, else the default.
	 */
	private static String get(Message inOrder, int inTag, int inOtherTag, String inDefault) throws FieldNotFound {
		return inOrder.isSetField(inTag) ? inOrder.getString(inTag)
				: inOrder.isSetField(inOtherTag) ? inOrder.getString(inOtherTag) : inDefault;
	}

	/**
	 * Builds the execution report of an order: its ClOrdID, symbol, side and price, the order's
	 * SendingTime, its arrival as OrigSendingTime, and the ORS's times (60, 168, 443, 126, 62).
	 */
	static Message executionReport(Message inOrder, Date inArrived, long inCount) throws FieldNotFound {
		Message report = new Message();
		report.getHeader().setString(8, inOrder.getHeader().getString(8));
		report.getHeader().setString(35, "8");
		report.getHeader().setString(49, "ORS");
		report.getHeader().setString(56, inOrder.getHeader().getString(49));
		report.getHeader().setString(52, inOrder.getHeader().getString(52));
		report.getHeader().setUtcTimeStamp(122, inArrived, true);
		report.setString(11, inOrder.getString(11));
		report.setString(37, "ORS" + inCount);
		report.setString(17, "E" + inCount);
		report.setString(55, get(inOrder, 55, 4104, ""));
		report.setString(54, inOrder.isSetField(54) ? inOrder.getString(54) : "1");
		report.setString(44, get(inOrder, 44, 4107, "0"));
		report.setString(14, "0");
		report.setString(151, get(inOrder, 38, 4208, "0"));
		report.setString(39, "0");
		report.setString(150, "0");
		Date now = new Date();
		for (int tag : new int[] {60, 168, 443, 126, 62}) {
			report.setUtcTimeStamp(tag, now, true);
		}
		return report;
	}

	public static void main(String[] args) {
		String url = args.length > 0 ? args[0] : EmbeddedBroker.DEFAULT_URL;
		new OrsServer(url);
		System.out.println("ORS stand-in serving on " + url);
	}
}
