/*
 * MINA handler for one client connection that parses "command status payload" text lines, reports
 * them through Callback and tracks broadcast sequence numbers in a message store. When a broadcast
 * arrives past the store's next position, the gap is queued, and a ResendProcessor thread, started
 * when the session opens and stopped by sessionClosed, writes RESENDREQ lines for it on the
 * session. The IO thread and that worker share the queue, the session field and the volatile run
 * flag.
 */
package com.vellanix.fo.mserver.client;

import com.vellanix.fo.mserver.GZipUtil;
import com.vellanix.fo.mserver.MCommand;
import com.vellanix.fo.mserver.MProtocolHandler;
import com.vellanix.fo.mserver.codec.MCommandUtils;
import com.vellanix.fo.mserver.codec.MMessage;
import com.vellanix.fo.mserver.storage.IMessageStore;
import com.vellanix.fo.mserver.storage.MemoryMessageStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class SwingMClientHandler extends IoHandlerAdapter {

	private final String encoding;
	private final Callback callback;
	/**
	 * Iterator field reused by every msgMissingCheck call.
	 */
	Iterator it = null;
	IoSession session;
	/**
	 * Each handler, one per client, keeps its own store and missing list.
	 */
	private IMessageStore<Integer, String> mapMsg;
	private BlockingQueue<int[]> resendRequests = new LinkedBlockingDeque<int[]>();
	private ArrayList<Integer> missinglist;
	/**
	 * Created once per handler; a Thread can be started only once, so each handler serves a single
	 * session opening.
	 */
	Thread threadResendProcessor = new Thread(new ResendProcessor(),"ResendProcessor");
	volatile boolean isResendProcessing = false;

	private int beginPos =0;
	private int endPos = 0;

	public IMessageStore<Integer, String> getMessageStore() {
		return mapMsg;
	}

	public void setMessageStore(IMessageStore<Integer, String> messageStore) {
		mapMsg = messageStore;
	}

	/**
	 * This constructor and the next leave the store null until setMessageStore is called; only the
	 * third installs one.
	 */
	public SwingMClientHandler(final Callback callback) 
	{
		
		this.initStorage();
		this.callback = callback;
		this.encoding = "";
	}

	public SwingMClientHandler(final Callback callback, String encode) 
	{
		
		this.initStorage();
		this.callback = callback;
		this.encoding = encode;
	}
	
	public SwingMClientHandler(final Callback callback, final MemoryMessageStore mMsgStr) {
		
		this.initStorage();
		mapMsg = mMsgStr;
		this.callback = callback;
		this.encoding = "";
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		callback.connected();
		// The flag is set before start so the worker's loop does not end on its first check; the
		// session is stored after start, and the worker skips requests while it is still null.
		isResendProcessing = true;
		threadResendProcessor.start();		
		this.session = session;
	}

	public void initStorage() {
		missinglist = new ArrayList<Integer>();
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		String theMessage = (String) message;
		callback.messageReceived("RAW " + message);
		// With GZIP encoding, every line except one starting with the LOGIN code is decompressed
		// before parsing; the raw and decompressed forms are both echoed.
		if(MProtocolHandler.GZIP_ENCODING.equals(encoding) && theMessage.indexOf(MCommand.LOGIN.toCode()) != 0)
		{
			theMessage = GZipUtil.uncompressGZip(theMessage);
			callback.messageReceived("MSG " + theMessage);
		}
		// At most three parts, so the payload keeps its spaces; a line needs at least one space
		// for the status to be read.
		String[] result = theMessage.split(" ", 3);
		String status = result[1];
		String theCommand = result[0];
		MCommand command = MCommand.getValue(theCommand);

		if (MCommand.MESSAGE_STATUS_OK.equals(status)) {
			// Only process OK messages.
			switch (command) {
			case LOGIN:
				callback.loggedIn();
				// The LOGIN payload must be an integer, the next sequence number, which is only
				// printed.
				int nextSequence = Integer.parseInt(result[2]);
				System.out.println("NextSequence.:" + nextSequence);
				break;
			case QUIT:
				callback.loggedOut();
				break;
			case BROADCAST:
				if (result.length == 3) {
					MMessage msg = MCommandUtils.decode(result[2]);
					// Read before setMessage so the gap starts at the first unfilled position:
					// with next position 5 and message id 8, positions 5 to 7 are requested.
					int nextPosition = mapMsg.getNextPosition();
					if (!mapMsg.setMessage(msg.id, msg.message)) {
						this.queueResendRequest(session,nextPosition,msg.id-1);
					}
					callback.messageReceived("received.:"+msg.id+"=>"+msg.message);
				}
				break;
			case HEARTBEAT:
				callback.get_heartbeat();
				break;
			case RESENDREQ:
				if (result.length == 3) {
					try {
						// A resent payload is stored only when its first token is a number, as in
						// "12 hello world".
						if (this.isMessage(result[2])) {
							this.parseText(result[2]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					callback.messageReceived(result[2]);
				}
				break;
			case INVENTORY:
				MCommandUtils.decode(result[2]);
				break;
			default:
				callback.error("Unhandled command: " + command);
				break;
			}
		} else {
			// Only print the payload of not OK messages. Expectation is
			// they include a description of what went wrong.
			if (result.length == 3) {
				callback.error(result[2]);
			}
		}

	}

	public static boolean isMessage(String text) {

		boolean result = true;

		try {
			String[] result2 = text.split(" ");
			// Only a NumberFormatException turns the result false.
			Integer.parseInt(result2[0]);
		} catch (NumberFormatException nfe) {
			result = false;
		}

		return result;
	}

	public int getSequence(String text) throws NumberFormatException {
		String[] result = text.split(" ");
		return Integer.parseInt(result[0]);
	}

	public String getContent(String text) {
		// text must contain a space, or result[1] does not exist.
		String[] result = text.split(" ", 2);
		return result[1];
	}

	public void addMapItem(int msgnum, String message) {
		try {
			mapMsg.addMessage(msgnum, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The text after the first token is stored: "12 hello world" stores "hello world" under 12.
	 */
	public void parseText(String text) {
		try {
			String[] result = text.split(" ", 2);
			addMapItem(Integer.parseInt(result[0]), result[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean msgStoreCheck(IMessageStore<Integer, String> mapMsg, int i) {

		if (mapMsg.containsKey(i)) {
			return true;
		}

		return false;
	}

	public boolean msgMissingCheck(ArrayList<Integer> missinglist, int i) {

		// Counts occurrences of i, so true means i is listed at least once.
		int count = 0;
		try {
			it = missinglist.iterator();
			while (it.hasNext()) {
				int j = (Integer) it.next();
				if (j == i) {
					count++;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (count != 0) {
			return true;

		}

		return false;
	}

	public void chksequence(IMessageStore<Integer, String> MapMsg, int msequence) {

		try {
			// Lists each number from 1 to msequence that is neither already listed nor stored, so
			// repeated calls add no duplicates; msequence below 1 adds nothing.
			for (int i = 1; i <= msequence; i++) {

				if (!this.msgMissingCheck(missinglist, i)) {

					if (!this.msgStoreCheck(MapMsg, i)) {

						missinglist.add(i);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getMissingList(ArrayList<Integer> missinglist) {

		// Each number is followed by ";", so [3, 5] gives "3;5;"; an empty list returns null.
		String message = null;
		for (Integer sequence : missinglist) {
			message = (message == null ? "" : message) + sequence + ";";
		}

		System.out.println(message);

		return message;
	}

	public void sessionClosed(IoSession session) throws Exception {
		// Clearing the flag lets the worker leave its loop within about one 200 ms sleep when the
		// queue is empty, and the null session makes it drop what is still queued.
		isResendProcessing = false;
		callback.disconnected();
		this.session = null;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable t) {
		t.printStackTrace();
	}

	private void queueResendRequest(IoSession session,Integer nextPosition, int i) {
		// The deque was created without a capacity, so this add does not block the IO thread.
		resendRequests.add(new int[] { nextPosition, i });
		
	}

	/**
	 * Callbacks for SwingMClientHandler. Will be called from the MINA IO Thread.
	 *
	 */
	public interface Callback {
		void connected();

		void loggedIn();

		void loggedOut();

		void get_heartbeat();

		void disconnected();

		void messageReceived(final String message);

		void error(final String message);

		void reply(String request);
	}

	private class ResendProcessor implements Runnable {

	
		@Override
		public void run() {
			while (isResendProcessing) {
				try {
					// Polls the size and sleeps instead of blocking in take, so a cleared flag is
					// noticed even with nothing queued.
					if (resendRequests.size() == 0) {
						Thread.sleep(200);
					} else {
						int[] resendRequest = resendRequests.take();
						// Read once into a local so a concurrent sessionClosed cannot null it
						// between the check and the write.
						IoSession session = SwingMClientHandler.this.session;
						// a session closed meanwhile needs no resend
						if (session != null) {
							// The request is the RESENDREQ code followed by the first and last
							// missing position, e.g. "5 7" after the code.
							session.write(MCommand.RESENDREQ.toCode() + " " + resendRequest[0] + " "
									+ resendRequest[1]);
						}
						System.out.println(String.format("ResendRequest from [%d] to [%d]",
								resendRequest[0], resendRequest[1]));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

}
