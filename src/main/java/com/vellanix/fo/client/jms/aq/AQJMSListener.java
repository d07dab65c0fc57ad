/*
 * Receives Oracle Advanced Queuing notifications for one queue and dequeues each notified message
 * over a single connection opened at construction. onStart registers for events and attaches this
 * listener, and onStop unregisters and closes the connection. onStart must therefore run before
 * messages arrive, and no calls should follow onStop. For RAW queues, the payload bytes are turned
 * into a string and handed to the subclass's onMessage.
 */
package com.vellanix.fo.client.jms.aq;

import com.vellanix.fo.client.jms.DBUtil;
import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.aq.AQMessageProperties;
import oracle.jdbc.aq.AQNotificationEvent;
import oracle.jdbc.aq.AQNotificationListener;
import oracle.jdbc.aq.AQNotificationRegistration;

public abstract class AQJMSListener implements AQNotificationListener{
	OracleConnection conn;
	String queueName;
	String typeName;
	
	/**
	 * Counts notifications handled; it is incremented in a finally block, so failed dequeues are
	 * counted too.
	 */
	long eventsCount = 0;
	
	/**
	 * When true, each dequeue also fetches the message id, which is logged in hex together with
	 * the message properties at debug level.
	 */
	boolean isRetrieveMsgId = false;
	
	public AQJMSListener(String strUrl, String strUserName, String strPassword, String _queueName, String _typeName) throws Exception {
		queueName = _queueName;
		typeName = _typeName;
		conn = (OracleConnection)DBUtil.getConnection(strUrl, strUserName, strPassword);
	}
	
	public AQJMSListener(DataSource ds, String _queueName, String _typeName) throws Exception {
		queueName = _queueName;
		typeName = _typeName;
		conn = (OracleConnection)ds.getConnection();
	}
	
	/**
	 * Stays null until onStart registers successfully; onStop checks it so that unregistering is
	 * skipped when registration never happened.
	 */
	private AQNotificationRegistration reg = null;
	public void onStart() {
		try {
			reg =
				      OracleAQUtil.registerForAQEvents(conn,  queueName);
			reg.addListener(this);
		} catch (SQLException e) {
			SLF4JLoggerProxy.error(this, queueName+".:onStart.:",e);
		}
	}
	
	public void onStop() {
		try {
			if (reg != null) 
			conn.unregisterAQNotification(reg);
		} catch (SQLException e) {
			SLF4JLoggerProxy.error(this, queueName+".:onStop.:",e);
		}
		try {
			// Runs even if unregistering failed, since each step has its own try block.
			closeConnection();
		} catch (SQLException e) {
			SLF4JLoggerProxy.error(this, queueName+".:onStop.:",e);
		}
	}
	public abstract void onMessage(String data);
	
	@Override
	public void onAQNotification(AQNotificationEvent e) {
		
		try {
			// Construct dequeue options for dequeuing message
			AQDequeueOptions deqopt = new AQDequeueOptions();
			deqopt.setRetrieveMessageId(isRetrieveMsgId);

			if (e.getConsumerName() != null)
				deqopt.setConsumerName(e.getConsumerName());

			// Buffered messages are dequeued with a buffered delivery filter and immediate
			// visibility; all other messages keep the default options.
			if (e.getMessageProperties().getDeliveryMode() == AQMessageProperties.DeliveryMode.BUFFERED) {
				deqopt.setDeliveryFilter(AQDequeueOptions.DeliveryFilter.BUFFERED);
				deqopt.setVisibility(AQDequeueOptions.VisibilityOption.IMMEDIATE);
			}

			// Dequeue message from the same queue on which we registered
			AQMessage msg = conn.dequeue(queueName, deqopt, typeName);

			// Log message id and properties
			if (isRetrieveMsgId) {
				byte[] msgId = msg.getMessageId();
				String mesgIdStr = null;
				if (msgId != null) {
					mesgIdStr = AQJMSQueue.byteBufferToHexString(msgId, 20);
					if (SLF4JLoggerProxy.isDebugEnabled(this))
						SLF4JLoggerProxy.debug(this, queueName+".:onAQNotification.:ID of message dequeued = [" + mesgIdStr + "]");
				}
				if (SLF4JLoggerProxy.isDebugEnabled(this))
					SLF4JLoggerProxy.debug(this, queueName+".:onAQNotification.:Message Properties: "
						+ msg.getMessageProperties().toString());
			}

			byte[] payload = msg.getPayload();
			// Payloads of any other type are dequeued but never reach onMessage. RAW bytes are
			// decoded with the platform default charset.
			if (typeName.equals("RAW")) {
				String payloadStr = new String(payload, 0, payload.length);
				onMessage(payloadStr);
			}
		} catch(SQLException sqlex) {
			SLF4JLoggerProxy.error(this, queueName+".:onAQNotification.:", sqlex);
		}finally {
			eventsCount++;
		}
	}
	
	public long getEventsCount() {
		return eventsCount;
	}
	
	public void closeConnection() throws SQLException{
		conn.close();
	}
}
