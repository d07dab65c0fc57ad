package com.vellanix.fo.client;

import com.vellanix.fo.client.jms.JmsManager;
import com.vellanix.fo.client.jms.JmsUtils;
import com.vellanix.fo.client.jms.ReceiveOnlyHandler;
import com.vellanix.fo.util.SessionId;
import com.vellanix.fo.util.SpringUtils;
import com.vellanix.fo.util.crypto.DesEncryptor;
import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.xml.bind.JAXBException;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsOperations;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

import quickfix.ConfigError;
import quickfix.DataDictionary;
import quickfix.FieldNotFound;
import quickfix.Message;
import quickfix.field.SenderCompID;
import quickfix.field.SendingTime;
import quickfix.field.TargetCompID;
import quickfix.fix40.Logon;
import quickfix.fix40.Logout;

public class ClientImpl implements Client, ExceptionListener, Runnable {

	public class BrokerStatusReceiver implements
			ReceiveOnlyHandler<Message> {

		@Override
		public void receiveMessage(Message msgreceived) {
			try {
				SLF4JLoggerProxy.info(this,"Broker Status.:"+msgreceived.toString());
			} catch (final Exception e) {
				SLF4JLoggerProxy.error(this, e);
			}
		}
	}

	public class ClientMessageReceiver implements
			ReceiveOnlyHandler<Message> {

		@Override
		public void receiveMessage(Message msgreceived) {
			SLF4JLoggerProxy.info(this,"Trade Received.:"+msgreceived.toString());
			try {
				final String msgtype = msgreceived.getHeader().getString(35);
				if("AFL".equals(msgtype))
				{
					ClientImpl.this.accounts.add(msgreceived.getString(4000));
					mLogonMessageListener.destroy();
				}
			} catch (final FieldNotFound e) {
				SLF4JLoggerProxy.error(this, "Field not found.:", e);
			}
			incrReceiveMsg();
			ClientManager.getReceiveExecutor().execute(new ClientMessageProcessor(msgreceived));
		}
	}

	public class LogonMessageReceiver implements
			ReceiveOnlyHandler<Message> {

		@Override
		public void receiveMessage(Message msgreceived) {
			try {
				String messagetype=msgreceived.getHeader().getString(35);
				if(messagetype.equals(Logon.MSGTYPE))
				{
					SLF4JLoggerProxy.info(ClientImpl.class,"Got Logon:"+msgreceived.toString());
					String receivedensample=msgreceived.getString(554);
					DesEncryptor decrypttool=new DesEncryptor(replytopticpasspharse);
					if(ensample.equals(decrypttool.decrypt(receivedensample)))
					{
						String topicreplyname=decrypttool.decrypt(msgreceived.getString(58));
						mTradeMessageListener=mJmsMgr.getIncomingJmsFactory().registerHandlerReceivedQ(new ClientMessageReceiver(), topicreplyname,false);
						sessionid=new SessionId(decrypttool.decrypt(msgreceived.getString(553)));
						mLastConnectTime=new Date();
					}
				}
			} catch (Exception e) {
				SLF4JLoggerProxy.error(this, e);
				mLastConnectTime=null;
			}

		}

	}
	class ClientMessageProcessor implements Runnable  {
		private Message msg;
		public ClientMessageProcessor(final Message inmsg) {
			msg = inmsg;
		}
		@Override
		public void run() {
			processMessage(msg);
		}
	}
	/**
	 * implements {@code Runnable} and will repeatedly submit itself to
	 * {@code ClientManager.getConnectExecutor()} if an existing attempt to
	 * connect has failed.
	 */
	class ConnectProcessor implements Runnable {

		@Override
		public void run() {
			try {
				connect();
			} catch (final Exception e) {
				SLF4JLoggerProxy.error(ClientImpl.class,
						"Re-submit to run cause by error:", e);
				ClientManager.getConnectExecutor().execute(this);
			}
		}
	}

	private class Heart extends Thread {

		/**
		 * Set once the thread has been asked to exit.
		 */
		private volatile boolean mMarked;

		/**
		 * Creates an instance of this class.
		 */
		Heart() {
			super(Thread.currentThread().getThreadGroup(),
					"Messages.HEARTBEAT_THREAD_NAME.getText()");
			setDaemon(true);
		}

		/**
		 * Is the marked exit flag set?
		 *
		 * @return a {@code boolean}.
		 */
		private boolean isMarked() {
			return mMarked;
		}

		void markExit() {
			mMarked = true;
		}

		/**
		 * Loops over a sequence that sleeps for a time indicated by
		 * {@code ClientImpl.getHeartbeatInterval()} and then determines
		 * whether it should exit, which happens if {@link #markExit()} has been
		 * invoked or the thread is interrupted. Otherwise the server is marked
		 * as alive. On exit the server is marked as not alive.
		 */
		@Override
		public void run() {
			do {
				try {
					Thread.sleep(ClientImpl.getHeartbeatInterval());
				} catch (final InterruptedException ex) {
					markExit();
					setServerAlive(false);
					return;
				}
				if (isMarked()) {
					setServerAlive(false);
					return;
				}
				try {
					ClientImpl.this.setServerAlive(true);
				} catch (final Throwable ex) {
					setServerAlive(false);
					markExit();
					return;
				}
				if (isMarked()) {
					setServerAlive(false);
					return;
				}
			} while (true);
		}
	}

	/**
	 * The duration between consecutive heartbeats in milliseconds.
	 */
	private static long sHeartbeatInterval = 10000;

	/**
	 * Returns the heartbeat interval, which is the duration between consecutive
	 * heartbeats in milliseconds.
	 *
	 * @return a {@code long}.
	 */
	static long getHeartbeatInterval() {
		return sHeartbeatInterval;
	}

	/**
	 * Sets the heartbeat interval, which is the duration between consecutive
	 * heartbeats in milliseconds.
	 *
	 * @param inHeartbeatInterval
	 *            a {@code long}.
	 */
	public static void setHeartbeatInterval(final long inHeartbeatInterval) {
		ClientImpl.sHeartbeatInterval = inHeartbeatInterval;
	}
	private DataDictionary dict=null;

	private IMainGUI mainGUI=null;

	/**
	 * Listener container associated with a {@code BrokerStatusReceiver}
	 * instance for processing broker status messages.
	 */
	private volatile DefaultMessageListenerContainer mBrokerStatusListener;

	private volatile DefaultMessageListenerContainer mLogonMessageListener;;
	/**
	 * Flag for keeping track of whether the {@code close()} method has been
	 * invoked.
	 */
	private boolean mClosed;
	/**
	 * Reference to an {@code AbstractApplicationContext} instance.
	 */
	private volatile AbstractApplicationContext mContext;

	/**
	 * The thread that sends heartbeats.
	 */
	private Heart mHeart;

	/**
	 * Reference to a {@code JmsManager} instance.
	 */
	private volatile JmsManager mJmsMgr;

	/**
	 * The date when the client last connected to the server.
	 */
	private Date mLastConnectTime;

	/**
	 * The parameters by which this client was constructed.
	 */
	private ClientParameters mParameters;

	/**
	 * Collection for storing messages that have not yet been sent to the server.
	 */
	private final Deque<Message> mQueueMessages = new ConcurrentLinkedDeque<Message>();
	/**
	 * Is the server currently alive?
	 *
	 * @serial alive flag.
	 */
	private volatile boolean mServerAlive = false;

	/**
	 * A set of {@code ServerStatusListener} instances.
	 */
	private final Deque<ServerStatusListener> mServerStatusListeners = new LinkedList<ServerStatusListener>();;

	/**
	 * Reference to a {@code JmsTemplate} instance, which is used for
	 * sending messages to the server.
	 */
	private volatile JmsOperations mToServer;

	private volatile JmsOperations mLogonServer;


	/**
	 * Listener container for incoming trade messages.
	 */
	private volatile DefaultMessageListenerContainer mTradeMessageListener;

	private final AtomicLong receivemsg = new AtomicLong();

	private Map<String, ITableUpdatable> mapTableUpdatable=null;

	private String replytopticpasspharse="";
	private String ensample="";
	private List<String> accounts;

	private SessionId sessionid;

	/**
	 * Creates an instance of this class and sets up the SSL key and trust
	 * stores. Does not connect.
	 *
	 * @param inParameters
	 *            an instance of {@link ClientParameters}.
	 *
	 */
	public ClientImpl(final ClientParameters inParameters) throws Exception {
		setParameters(inParameters);
		System.setProperty("javax.net.ssl.keyStore", "resources/certificate/client.ks");
		System.setProperty("javax.net.ssl.keyStorePassword", "<store-password>");
		System.setProperty("javax.net.ssl.trustStore", "resources/certificate/client.ts");
		System.setProperty("javax.net.ssl.trustStorePassword", "<store-password>");
		accounts=new ArrayList<String>();
	}


	@Override
	public synchronized void close() {
		internalClose();
		ClientManager.reset();
		mClosed = true;
	}

	/**
	 * Establishes communication with the server.
	 *
	 * @exception Exception
	 *                An error has occurred during connect.
	 */
	public void connect() throws Exception {
		final StaticApplicationContext parentCtx = new StaticApplicationContext();
		SpringUtils.addStringBean(parentCtx, "brokerURL", mParameters.getURL());
		SpringUtils.addStringBean(parentCtx, "runtimeUsername", mParameters.getUsername());
		SpringUtils.addStringBean(parentCtx, "runtimePassword", mParameters == null? null : String.valueOf(mParameters.getPassword()));
		parentCtx.refresh();

		final ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(new String[] {"file:resources/broker.xml"}, parentCtx);
		ctx.registerShutdownHook();
		ctx.start();
		setContext(ctx);
		try {
			final SpringConfig cfg = SpringConfig.getSingleton();
			if (cfg == null) {
				throw new Exception("Messages.CONNECT_ERROR_NO_CONFIGURATION");
			}
			mJmsMgr = new JmsManager(cfg.getIncomingConnectionFactory(), cfg.getOutgoingConnectionFactory(), this);
			startJms();
		} catch (final Exception e) {
			internalClose();
			throw e;
		}
		mHeart = new Heart();
		mHeart.start();
	}

	@Override
	public void connectbyThread() {
		ClientManager.getConnectExecutor().execute(new ConnectProcessor());
	}

	private void convertAndSend(final Message inMessage) throws JMSException {
		try {
			if (mToServer == null) {
				throw new JMSException("Messages.NOT_CONNECTED_TO_SERVER");
			}
			inMessage.getHeader().setUtcTimeStamp(52, new Date(), true);
			mToServer.convertAndSend(inMessage);
			if (SLF4JLoggerProxy.isDebugEnabled(this)) {
				SLF4JLoggerProxy.debug(this, "convertAndSend: {}", inMessage);
			}
		} catch (final JMSException e) {
			throw e;
		} catch (final JmsException e) {
			final JMSException sendFailure = new JMSException(e.getMessage());
			sendFailure.setLinkedException(e);
			throw sendFailure;
		}
	}

	private void failIfClosed() throws IllegalStateException {
		if (mClosed) {
			throw new IllegalStateException("Messages.CLIENT_CLOSED.getText()");
		}
	}

	/**
	 * Obtains the date when the client last connected to the server.
	 *
	 * @return a {@code Date} instance, which may be {@code null}.
	 */
	@Override
	public Date getLastConnectTime() {
		failIfClosed();
		return mLastConnectTime;
	}

	public IMainGUI getMainGUI() {
		return mainGUI;
	}

	private long getNextClOrderID() {
		return System.nanoTime();
	}




	@Override
	public ClientParameters getParameters() {
		return mParameters;
	}

	@Override
	public long getPendingOrderCount() {
		return getQueueMessages().size();
	}

	public Deque<Message> getQueueMessages() {
		return mQueueMessages;
	}

	@Override
	public long getReceiveMsgCount() {
		return receivemsg.get();
	}

	public DataDictionary getDict() {
		if(dict==null){
			try {
				dict = new DataDictionary("FIX44.xml");
			} catch (ConfigError e) {
				SLF4JLoggerProxy.error(this, e);
			}
		}
		return dict;
	}

	@Override
	public List<Message> getReportSince(final Date inDate) {
		return null;
	}

	SessionId getSessionId() {
		return sessionid;
	}

	/**
	 * Increases the counter of received messages by one, without the client's
	 * lock that {@code close()} holds while it waits for the listeners to end.
	 */
	private void incrReceiveMsg() {
		receivemsg.incrementAndGet();
	}

	/**
	 * Stops the heartbeat thread, marks the server as not alive, stops JMS and
	 * closes the internal {@code AbstractApplicationContext}. This does not close the
	 * client itself.
	 */
	private void internalClose() {
		if (mContext == null) {
			return;
		}
		if (mHeart != null) {
			mHeart.markExit();
			mHeart.interrupt();
			try {
				mHeart.join();
			} catch (final InterruptedException e) {
			}
		}
		setServerAlive(false);
		stopJms();
		try {
			if (mContext != null) {
				mContext.close();
			}
		} catch (final Exception e) {
		} finally {
			setContext(null);
		}
	}

	/**
	 * Checks whether the server is alive.
	 *
	 * @return {@code true} if the server is alive; {@code false} if it is not
	 *         alive.
	 */
	@Override
	public boolean isServerAlive() {
		if (mClosed || !mServerAlive) {
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Notifies all {@code ServerStatusListener} instances, one after another,
	 * of the specified server status.
	 *
	 * @param inStatus
	 *            {@code true} if the server is alive.
	 */
	void notifyServerStatus(final boolean inStatus) {
		synchronized (mServerStatusListeners) {
			for (final ServerStatusListener listener : mServerStatusListeners) {
				try {
					listener.receiveServerStatus(inStatus);
				} catch (final Throwable t) {
					SLF4JLoggerProxy.error(this, t);
				}
			}
		}
	}

	/**
	 * Invoked by JMS when a JMS-related exception occurs.
	 *
	 * @param inException
	 *            a {@code JMSException} to be handled.
	 */
	@Override
	public void onException(final JMSException inException) {
		SLF4JLoggerProxy.error(this, inException);
	}

	synchronized void processMessage(final Message inmsg) {
		try
		{
			if(this.mainGUI!=null){
				this.mainGUI.OnLog("Received: "+inmsg.toString());
			}
			final String msgtype = inmsg.getHeader().getString(35);
			inmsg.setUtcTimeStamp(42, new Date(), true);
			final String[] tablenames=MessageTableMapping.getMap().get(msgtype);
			if(tablenames!=null)
			{
				for(final String tablename:tablenames)
				{
					if(mapTableUpdatable.containsKey(tablename))
					{
						mapTableUpdatable.get(tablename).updateByMessage(inmsg);
					}
				}
				return;
			}
		}
		catch(final FieldNotFound e)
		{SLF4JLoggerProxy.error(ClientImpl.class, e);}
	}

	@Override
	public void reconnect() throws Exception {
		reconnect(null);
	}

	@Override
	public void reconnect(final ClientParameters inParameters) throws Exception {
		if (inParameters != null) {
			setParameters(inParameters);
		}
		internalClose();
		connect();
		sendAllQueuedMsg();
	}

	/**
	 * Sends the messages in {@link #mQueueMessages} one by one, removing them
	 * in the process; a failed message is put back at the head of the queue and
	 * ends the sending until the next call.
	 */
	@Override
	public void run() {
		while (getQueueMessages().peek() != null) {
			try {
				if (!sendRetryIfFail(getQueueMessages().poll())) {
					return;
				}
			} catch (final Exception e) {
				SLF4JLoggerProxy.error(this, e);
				return;
			}
		}
	}

	private boolean sendRetryIfFail(final Message inMessage) {
		try {
			convertAndSend(inMessage);
			return true;
		} catch (final JMSException e) {
			onException(e);
			SLF4JLoggerProxy.error(this, e);
			getQueueMessages().push(inMessage);
			return false;
		}
	}

	private void addRequiredFields(final Message msg) throws FieldNotFound {
		addRequiredFields(msg, String.valueOf(getSessionId()), "ORS");
	}

	private void addRequiredFields(Message msg, String sendercompid,
			String targetcompid) throws FieldNotFound {
		msg.getHeader().setField(new SenderCompID(sendercompid));
		msg.getHeader().setField(new TargetCompID(targetcompid));
		msg.getHeader().setField(new SendingTime());
	}

	@Override
	public void sendSingleOrder(final Message inOrderSingle) {
		try {
			inOrderSingle.setString(11,mParameters.getUsername()
					+ String.valueOf(getNextClOrderID()));
			addRequiredFields(inOrderSingle);

			if (SLF4JLoggerProxy.isDebugEnabled(this)) {
				SLF4JLoggerProxy.debug(this, "Order Single sending:" + inOrderSingle.toString());
			}

			processMessage(inOrderSingle);
			sendRetryIfFail(inOrderSingle);
		} catch (final Exception e) {
			SLF4JLoggerProxy.error(this, e);
		}
	}

	private void setContext(final AbstractApplicationContext inContext) {
		mContext = inContext;
	}

	@Override
	public void setMainGUI(IMainGUI mainGUI) {
		this.mainGUI = mainGUI;
	}

	/**
	 * Sets the attribute for the parameters specified in the constructor.
	 *
	 * @param inParameters
	 *            an instance of {@code ClientParameters}.
	 * @exception NullPointerException
	 *                The specified parameters are {@code null}.
	 */
	private void setParameters(final ClientParameters inParameters) {
		if (inParameters == null) {
			throw new NullPointerException();
		}
		mParameters = inParameters;
	}

	/**
	 * Sets the alive flag to indicate that current server is alive.
	 *
	 * @param inAlive
	 *            a {@code boolean}.
	 */
	private void setServerAlive(final boolean inAlive) {
		if (mServerAlive == inAlive) {
			return;
		}
		if (inAlive) {
			try {
				startJms();
			} catch (final JAXBException ex) {
				return;
			}
		} else {
			stopJms();
		}
		mServerAlive = inAlive;
		notifyServerStatus(isServerAlive());
	}



	@Override
	public void setUpTableUpdatable(Map<String, ITableUpdatable> maptable) {
		this.mapTableUpdatable=maptable;
	}

	/**
	 * Begins listening for JMS messages and may raise a {@code JAXBException}
	 */
	private void startJms() throws JAXBException {
		if (mToServer != null) {
			return;
		}
		// This starts listening for broker statuses.
		mBrokerStatusListener = mJmsMgr.getIncomingJmsFactory().registerHandlerReceivedQ(new BrokerStatusReceiver(), JmsUtils.BROKER_STATUS_TOPIC, true);
		mToServer = mJmsMgr.getOutgoingJmsFactory().createJmsTemplateFIX(JmsUtils.REQUEST_QUEUE, false);
		mLogonServer = mJmsMgr.getOutgoingJmsFactory().createJmsTemplateFIX(JmsUtils.LOGON_QUEUE,false);
		sendLogonMessage();
	}

	@Override
	public void sendLogonMessage() {
		Logon logon=new Logon();
		logon.setString(553, ensample=mParameters.getUsername());
		logon.setString(554, "");
		logon.setString(58,  replytopticpasspharse=JmsUtils.getLogonReplyPasspharse(mParameters.getUsername()));
		mLogonMessageListener = mJmsMgr.getIncomingJmsFactory().registerHandlerReceivedQ(new LogonMessageReceiver(), replytopticpasspharse,false);
		SLF4JLoggerProxy.info(this, "sendLogonMessage(): "+logon.toString());
		mLogonServer.convertAndSend(logon);
	}

	@Override
	public void sendLogoutMessage() throws FieldNotFound {
		for(String acc:accounts)
		{
			Logout logout=new Logout();
			logout.setString(553, mParameters.getUsername());
			logout.setString(4000, acc);
			addRequiredFields(logout);
			mLogonServer.convertAndSend(logout);
		}
	}

	/**
	 * Invokes {@code destroy()} methods in JMS-related classes that are
	 * implementations of {@code DisposableBean} and then sets references to
	 * these JMS-related classes to {@code null}.
	 */
	private void stopJms() {
		try {
			if (mTradeMessageListener != null) {
				mTradeMessageListener.destroy();
			}
		} catch (final Exception ex) {
			SLF4JLoggerProxy.error(this, ex);
		} finally {
			mTradeMessageListener = null;
		}
		try {
			if (mBrokerStatusListener != null) {
				mBrokerStatusListener.destroy();
			}
		} catch (final Exception ex) {
			SLF4JLoggerProxy.error(this, ex);
		} finally {
			mBrokerStatusListener = null;
		}
		try {
			if (mLogonMessageListener != null) {
				mLogonMessageListener.destroy();
			}
		} catch (final Exception ex) {
			SLF4JLoggerProxy.error(this, ex);
		} finally {
			mLogonMessageListener = null;
			mToServer = null;
		}
	}

	@Override
	public void getInventory(Date inDate, String msgType) {
		
	}

	@Override
	public char getFixOrderType(String inordertype) {
		return 0;
	}

	@Override
	public void sendAllQueuedMsg() {
		ClientManager.getSendExecutor().execute(this);
	}

	@Override
	public List<String> getOrderType(String insymbol) {
		return null;
	}

	public interface ServerStatusListener {
		void receiveServerStatus(boolean inStatus);
	}

}
