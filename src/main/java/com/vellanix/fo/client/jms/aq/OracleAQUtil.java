package com.vellanix.fo.client.jms.aq;

import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.aq.AQNotificationRegistration;

/**
 * Oracle AQ notification helpers.
 */
public final class OracleAQUtil {

	private OracleAQUtil() {
	}

	/**
	 * Registers for the notifications of the queue, with the payload sent along.
	 *
	 * @return the registration that listeners are added to
	 */
	public static AQNotificationRegistration registerForAQEvents(OracleConnection inConnection, String inQueueName)
			throws SQLException {
		Properties options = new Properties();
		options.setProperty(OracleConnection.NTF_AQ_PAYLOAD, "true");
		return inConnection.registerAQNotification(new String[] {inQueueName}, new Properties[] {options},
				new Properties())[0];
	}
}
