package com.vellanix.fo.client;

import java.util.Date;
import java.util.List;
import java.util.Map;

import quickfix.FieldNotFound;
import quickfix.Message;

/**
 * Specifies the methods that provide a more granular set of client-server
 * communication.
 */
public interface Client {

	/**
	 * Closes this client. A closed client will be removed from
	 * {@code ClientManager} and no connection to the server can be made
	 * from the client.
	 */
	public void close();

	public void reconnect() throws Exception;

	public void reconnect(ClientParameters inParameters) throws Exception;

	/**
	 * Checks whether the server is alive.
	 *
	 * @return {@code true} if the server is alive; {@code false} if it is not
	 *         alive.
	 */
	public boolean isServerAlive();

	public void connectbyThread();


	public void sendAllQueuedMsg();

	public void sendLogoutMessage() throws FieldNotFound;

	public void sendLogonMessage();
	public void run();


	/**
	 * Obtains the last time the client connected to the server.
	 *
	 * @return a {@code Date} instance.
	 */
	public Date getLastConnectTime();

	public void sendSingleOrder(Message order);

	public List<Message> getReportSince(Date inDate);

	public void getInventory(Date inDate,String msgType);

	public List<String> getOrderType(String insymbol);
	

	public char getFixOrderType(String inordertype);



	/**
	 * Returns the parameters by which this client was constructed.
	 *
	 * @return an instance of {@code ClientParameters}. This is never {@code null}.
	 */

	public ClientParameters getParameters();

	public void setMainGUI(IMainGUI mainGUI);

	public void setUpTableUpdatable(
			Map<String, ITableUpdatable> maptable);

	public long getReceiveMsgCount();

	public long getPendingOrderCount();

}
