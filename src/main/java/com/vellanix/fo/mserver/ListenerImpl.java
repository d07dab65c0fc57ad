/*
 * Listens for text messages on the JMS destination "mserver.listener", counts each one and hands
 * it to a client handler for broadcast. The constructor needs the SpringConfig singleton to build
 * a JmsManager. setClientHandler must be called next, since it stores the handler and only then
 * starts the listener. The handler and the message cache are static, so every instance shares them
 * and the latest setter wins, while run empties a separate deque of JMS messages.
 */
package com.vellanix.fo.mserver;

import com.vellanix.fo.client.SpringConfig;
import com.vellanix.fo.client.jms.JmsManager;
import com.vellanix.fo.client.jms.ReceiveOnlyHandler;
import com.vellanix.fo.mserver.cache.ICache;
import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.util.Deque;
import java.util.LinkedList;

import javax.jms.Message;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class ListenerImpl implements Runnable
{
	/**
	 * Only logs each broker status message.
	 */
	public class BrokerStatusReceiver
			implements
				ReceiveOnlyHandler<Message>
	{

		@Override
		public void receiveMessage(Message message)
		{
			try
			{
				SLF4JLoggerProxy.info(this, "Broker Status.:"
						+ message.toString());
			}
			catch (Exception e)
			{
				SLF4JLoggerProxy.error(this, e);
			}
		}
	}

	public class MListenerHandler
			implements
				ReceiveOnlyHandler<String>
	{

		@Override
		public void receiveMessage(String message)
		{
			// The count is taken before logging, so a message is counted even when logging fails.
			incrReceiveMsg();
			try {
				SLF4JLoggerProxy.info(this,"Message Received.:"+ message);
			} catch (Exception e) {
				SLF4JLoggerProxy.error(this, e);
			}
			
			// mHandler is set by setClientHandler before startJms registers this handler, so it is
			// in place for the first message.
			mHandler.broadcastMessage(message);
		}
	}

	private JmsManager mJmsMgr;
	private DefaultMessageListenerContainer mTextListener;
	private DefaultMessageListenerContainer mBrokerStatusListener;
	/**
	 * Pending JMS messages, which run discards from the front.
	 */
	private final Deque<Message> mQueueMessages = new LinkedList();
	private int receivemsg = 0;
	private static ICache<Integer, String> mServerMemCache = null;

	/**
	 * Client handler to inject
	 */
	private static MProtocolHandler mHandler = null;

	/**
	 * @param mMsgStr the message cache to use
	 * @throws Exception
	 */
	public ListenerImpl(ICache mMsgStr) throws Exception
	{
		SpringConfig cfg = SpringConfig.getSingleton();
		if (cfg == null)
		{
			throw new Exception(
					"Messages.CONNECT_ERROR_NO_CONFIGURATION");
		}
		mJmsMgr = new JmsManager(cfg
				.getIncomingConnectionFactory(), cfg
				.getOutgoingConnectionFactory());
		
		setmServerMemCache(mMsgStr);
	}

	/**
	 * Writes into the static cache shared by all instances, keyed by the given number.
	 */
	public void addMapItem(int receivemsg, String message)
	{
		mServerMemCache.update(receivemsg, message);
	}
	@Override
	public void run()
	{
		// Discards queued messages one by one until the deque is empty; the first exception is
		// logged and stops the drain.
		while (getQueueMessages().peek() != null)
		{
			try
			{
				getQueueMessages().pollFirst();
			}
			catch (Exception e)
			{
				SLF4JLoggerProxy.error(this, e);
				return;
			}
		}
	}

	public void startJms()
	{

		// Registers MListenerHandler for text messages on "mserver.listener" and keeps the
		// container in mTextListener.
		mTextListener = mJmsMgr
				.getIncomingJmsFactory()
				.registerHandlerText(new MListenerHandler(), "mserver.listener",
						false,1,10);

	}

	public Deque<Message> getQueueMessages()
	{
		return mQueueMessages;
	}

	public long getQueuedMsgCount()
	{
		return getQueueMessages().size();
	}
	
	public long getReceiveMsgCount ()
	{
		return receivemsg;
	}
	
	synchronized private void incrReceiveMsg ()
	{
		receivemsg++;
	}

	/**
	 * Sets the client handler, then starts listening, so that no message comes before the handler.
	 *
	 * @param mHandler
	 *            the client handler to set
	 */
	public void setClientHandler(MProtocolHandler mHandler)
	{
		ListenerImpl.mHandler = mHandler;
		startJms();
	}

	/**
	 * @return the mServerMemCache
	 */
	public ICache<Integer, String> getmServerMemCache() {
		return mServerMemCache;
	}

	/**
	 * @param mServerMemCache the mServerMemCache to set
	 */
	public void setmServerMemCache(ICache<Integer, String> mServerMemCache) {
		ListenerImpl.mServerMemCache = mServerMemCache;
	}

}
