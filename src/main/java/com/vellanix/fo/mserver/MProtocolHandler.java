/*
 * A MINA handler that runs a text command protocol: each received frame is split into a command
 * word and its content, and LOGIN, QUIT, HEARTBEAT, RESENDREQ and INVENTORY are handled inline or
 * handed to one of four fixed thread pools. Messages published through broadcastMessage are stored
 * in the injected cache, added to the in-memory inventory and pushed to every registered session
 * whose last heartbeat is within sessionTimeOut. Per-session progress (sequence counters,
 * in-progress flags, waiting queues) is kept in session attributes under the SESSIONKEY constants,
 * so the runnables share state only through the session. afterPropertiesSet, called once the
 * bean's properties are set, rebuilds the inventory from the cached messages.
 */
package com.vellanix.fo.mserver;

import com.vellanix.fo.mserver.cache.ICache;
import com.vellanix.fo.mserver.cache.IInventory;
import com.vellanix.fo.mserver.cache.InventoryData;
import com.vellanix.fo.mserver.codec.MCommandUtils;
import com.vellanix.fo.mserver.codec.MMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.logging.MdcInjectionFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * One instance serves every session, so the sessions and users sets and the inventory are reached
 * from MINA I/O threads and pool threads at once, which is why both sets are synchronized
 * wrappers.
 */
public class MProtocolHandler extends IoHandlerAdapter implements
        InitializingBean {

    /**
     * Holds the encoding word sent with LOGIN; the value gzip makes messageReceived uncompress
     * every later frame and makes messageSent compress the copy it logs.
     */
    public static final String SESSIONKEY_ENCODING = "encoding";

    /**
     * имя пользователя
     */
    public static final String SESSIONKEY_USER = "user";

    /**
     * время последнего отдачи сообщения
     */
    public static final String SESSIONKEY_LASTMESSAGETIME = "LASTMESSAGETIME";

    /**
     * последний отданный pagin в локальной очереди
     */
    public static final String SESSIONKEY_LASTSEQUENCE = "LASTSEQUENCE";

    /**
     * последний отданный pagin в локальной очереди при IV
     */
    public static final String SESSIONKEY_SENTSEQUENCE = "SENTSEQUENCE";

    /**
     * последний запрашиваемый pagin в локальной очереди
     */
    public static final String SESSIONKEY_REQSEQUENCE = "REQSEQUENCE";

    /**
     * последний запрашиваемый pagin в локальной очереди
     */
    public static final String SESSIONKEY_MAXSEQUENCE = "MAXSEQUENCE";

    /**
     * последний MSG_TYPE запрашиваемый в IV
     */
    public static final String SESSIONKEY_REQMSGTYPE = "REQMSGTYPE";

    /**
     * последний FILTER запрашиваемый в IV
     */
    public static final String SESSIONKEY_REQFILTER = "REQFILTER";

    /**
     * признак что сейчас обрабатывается IV
     */
    public static final String SESSIONKEY_ININVENTORY = "ININVENTORY";

    /**
     * признак что сейчас обрабатывается RR
     */
    public static final String SESSIONKEY_INRESEND = "INRESEND";

    /**
     * очередь ожидания вне загрузки IV
     */
    public static final String SESSIONKEY_QINVENTORY = "QINVENTORY";

    /**
     * очередь ожидания вне загрузки RR
     */
    public static final String SESSIONKEY_QRESEND = "QRESEND";

    /**
     * время последнего пинга
     */
    public static final String SESSIONKEY_LASTHEARTBEAT = "LASTHEARTBEAT";

    /**
     * ожидание ниодового IV и RR
     */
    public static final String SESSIONKEY_REQPENDING = "REQPENDING";

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(MProtocolHandler.class);

    /**
     * List of session in online
     */
    private final Set<IoSession> sessions = Collections
            .synchronizedSet(new HashSet<IoSession>());

    /**
     * List of login user
     */
    private final Set<String> users = Collections
            .synchronizedSet(new HashSet<String>());

    /**
     * return list of user
     *
     * @return
     */
    public Set<String> getListUser() {
        // Returns the live synchronized set, not a copy; a caller iterating it must hold its lock,
        // as broadcast, resetSequence and kick do for sessions.
        return users;
    }

    /**
     * Constructor
     */
    public MProtocolHandler() {
        super();
        // The default gives each of the four executors its own pool of eight threads, so login and
        // inventory parsing, general inventory, stock and market inventory, and resend work each
        // have separate threads.
        int maxThread = 8;
        sessionExec = Executors.newFixedThreadPool(maxThread);
        inventoryExec = Executors.newFixedThreadPool(maxThread);
        inventoryMExec = Executors.newFixedThreadPool(maxThread);
        resendRequestExec = Executors.newFixedThreadPool(maxThread);
    }

    /**
     * The same maxThread is used for all four pools; Executors.newFixedThreadPool rejects values
     * below one with IllegalArgumentException.
     */
    public MProtocolHandler(int maxThread) {
        super();
        sessionExec = Executors.newFixedThreadPool(maxThread);
        inventoryExec = Executors.newFixedThreadPool(maxThread);
        inventoryMExec = Executors.newFixedThreadPool(maxThread);
        resendRequestExec = Executors.newFixedThreadPool(maxThread);
    }

    /**
     * return list of session
     *
     * @return
     */
    public Set<IoSession> getListSession() {
        // Same live set that logins add to and sessionClosed removes from; iterate it only inside
        // synchronized (sessions).
        return sessions;
    }

    /**
     * GZIP_ENCODING
     */
    public static final String GZIP_ENCODING = "gzip";

    /**
     * Inventory of the broadcast messages
     */
    private IInventory<String> inventoryData = new InventoryData();

    public ICache<Integer, String> getmServerMemCache() {
        return mServerMemCache;
    }

    /**
     * Must be set before afterPropertiesSet runs, since that method reads this cache to rebuild
     * the inventory; login, processNextLogin and resendReply also read the field without a null
     * check.
     */
    public void setmServerMemCache(ICache<Integer, String> mServerMemCache) {
        this.mServerMemCache = mServerMemCache;
    }

    /**
     * Message cache
     */
    private ICache<Integer, String> mServerMemCache;

    /**
     * chat the single message broadcasting
     *
     * @param msg
     */
    public synchronized void broadcastMessage(String msg) {

        // Synchronized on the handler, like resetSequence, so no two publishers interleave between
        // taking a position from the cache and broadcasting it, and a reset cannot run in between.
        // With no cache the message is dropped entirely, not even added to the inventory; any
        // failure is logged and swallowed.
        try {

            if (getmServerMemCache() != null) {
                int position = getmServerMemCache().update(msg);
                // The raw text, not the encoded frame, goes into the inventory, which later
                // answers INVENTORY requests and the packed key lists.
                inventoryData.addToInventory(msg);
                // The position returned by update becomes the sequence inside the encoded frame;
                // clients can later quote such positions in a resend range.
                String msgToSend = MCommandUtils.encode(new MMessage(position,
                        msg));
                broadcast(position, msgToSend);
            }
        } catch (Exception e) {
            LOGGER.error(
                    "broadcastMessage Error.:[" + msg + "]", e);
        }

    }

    /**
     * Reset the sequence of the cache and the inventory data
     */
    public synchronized void resetSequence() {
        // Clients hear of a reset only when the cache reports success: each registered session
        // gets a RESET OK frame carrying 0 and its LASTSEQUENCE set to 0. The inventory below is
        // cleared in every case, even with no cache or a failed reset.
        if (getmServerMemCache() != null) {
            LOGGER.warn("resetSequence.:current.:"
                    + getmServerMemCache().getNextPosition());
            if (getmServerMemCache().reset()) {
                LOGGER.warn("resetSequence.:Done, new is.:"
                        + getmServerMemCache().getNextPosition());
                int currentSequence = 0;
                String msg = MCommand.RESET.toCode() + MCommand.MESSAGE_SPLITER
                        + MCommand.MESSAGE_STATUS_OK + MCommand.MESSAGE_SPLITER + currentSequence;

                // Iteration over a synchronized set must hold its lock; concurrent logins and
                // closes would otherwise disturb the loop.
                synchronized (sessions) {
                    for (IoSession session : sessions) {
                        sendMessage(session, msg);
                        session.setAttribute(SESSIONKEY_LASTSEQUENCE,
                                currentSequence);
                    }
                }
            }

        }
        LOGGER.info("resetSequence.:Reset inventory Data");
        if (inventoryData != null) {
            inventoryData.resetInventory();
            LOGGER.info("resetSequence.:InventoryData.:Size="
                    + inventoryData.getInventory().size());
        }
    }

    /**
     * exceptionCaught
     *
     * @param cause
     * @param session
     * @see org.apache.mina.core.service.IoHandlerAdapter#exceptionCaught(org.apache.mina.core.session.IoSession,
     * java.lang.Throwable)
     */
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        // user is null for a session that never logged in. Reads and writes are stopped and queued
        // writes discarded before the immediate close, so nothing more goes out on the failing
        // session; MINA then calls sessionClosed, which drops the user and session.
        String user = (String) session
                .getAttribute(SESSIONKEY_USER);

        try {
            LOGGER.info("exceptionCaught.:session.Should close.:"
                    + user, cause);
            session.suspendRead();
            session.suspendWrite();
            session.getWriteRequestQueue().clear(session);
            session.getWriteRequestQueue().dispose(session);
            session.close(true);

            // System.gc runs at most once per MIN_GC_TIME across all sessions: with LAST_GC_TIME
            // at 100000 ms, an exception at 130000 ms is skipped (130000 - 30000 = 100000 is not
            // greater), while one at 131000 ms triggers it and moves LAST_GC_TIME to 131000.
            if ((System.currentTimeMillis() - MIN_GC_TIME) > LAST_GC_TIME) {
                System.gc();
                LAST_GC_TIME = System.currentTimeMillis();
                LOGGER.error("exceptionCaught.:Doing GC.:"
                        + user, cause);
            }
            LOGGER.info("exceptionCaught.:session.close.:" + user, cause);
        } catch (Exception e) {
            LOGGER.error(
                    "exceptionCaught.:Closing exception.:" + user, e);
        }
    }

    /**
     * messageSent
     *
     * @param message
     * @param session
     * @see org.apache.mina.core.service.IoHandlerAdapter#messageSent(org.apache.mina.core.session.IoSession,
     * java.lang.Object)
     */
    @Override
    public void messageSent(IoSession session, Object message) {
        // Called by MINA after a write completes and only logs; the gzip branch compresses a local
        // copy for the debug line, the frame already written is not changed.
        String encoding = (String) session
                .getAttribute(SESSIONKEY_ENCODING);
        String theMessage = (String) message;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sent original:[" + theMessage + "]");
        }
        if (GZIP_ENCODING.equals(encoding)) {
            theMessage = GZipUtil.compressGZip(theMessage);
        }
        String user = (String) session
                .getAttribute(SESSIONKEY_USER);

        LOGGER.debug("sent:[" + user + "]=>[" + theMessage + "]");

    }

    /**
     * messageReceived
     *
     * @param message
     * @param session
     * @see org.apache.mina.core.service.IoHandlerAdapter#messageReceived(org.apache.mina.core.session.IoSession,
     * java.lang.Object)
     */
    @Override
    public void messageReceived(IoSession session, Object message) {
        String encoding = (String) session
                .getAttribute(SESSIONKEY_ENCODING);

        String theMessage = (String) message;
        LOGGER.info("received.: original: ["
                + GZipUtil.truncStr(theMessage) + "]");

        // gzip applies only after LOGIN has stored the encoding, so the LOGIN frame itself is
        // always read as plain text.
        if (GZIP_ENCODING.equals(encoding)) {
            theMessage = GZipUtil.uncompressGZip(theMessage);
        }

        /**
         * command Order
         */
        String[] result = theMessage.split(" ", 2);
        // Only the first space splits: a frame 'CMD 10 20' gives command 'CMD' and content '10
        // 20', while a frame with no space leaves one element and goes to the no-content branch.
        String theCommand = result[0];

        try {
            // Stamped before the command is looked up, so any received frame, even one that later
            // fails, refreshes the last message time.
            session.setAttribute(SESSIONKEY_LASTMESSAGETIME,
                    new Date());
            // The two catch blocks below log and drop the frame, so a failure in lookup or in an
            // inline handler never reaches exceptionCaught and does not close the session.
            MCommand command = MCommand.getValue(theCommand);


            // null until LOGIN stores a name; the heartbeat, resend and login handlers use it as
            // the logged-in test.
            String user = (String) session
                    .getAttribute(SESSIONKEY_USER);


            LOGGER.info("received: [" + user + "]=>["
                    + GZipUtil.truncStr(theMessage) + "]");

            if (result.length > 1) {
                String cmdContent = result[1];

                switch (command) {
                    case LOGIN:
                        /**
                         * Login
                         */
                        nextCommandLogin(session, encoding, cmdContent, user);
                        break;
                    case QUIT:
                        /**
                         * Quit
                         */
                        nextCommandQuit(session);
                        break;
                    // A BROADCAST sent by a client is accepted and ignored; only broadcastMessage
                    // produces broadcasts.
                    case BROADCAST:
                        break;
                    case HEARTBEAT:
                        /**
                         *
                         * Heart Beat
                         */
                        nextCommandHeartbeat(session, user);
                        break;
                    // Resend work is moved to resendRequestExec so paged cache reads and many
                    // writes do not hold up the I/O thread that delivers this session's frames.
                    case RESENDREQ:
                        /**
                         * Resend request
                         */
                        resendRequestExec.execute(new NextRRProcess(session, theMessage, cmdContent, user));
                        break;
                    // Only parsing runs on sessionExec; the sending itself is dispatched again to
                    // inventoryExec or inventoryMExec by processInventoryResponse.
                    case INVENTORY:
                        /**
                         * Inventory
                         */
                        sessionExec.execute(new NextInventoryProcess(session, cmdContent));
                        break;
                    default:
                        LOGGER.warn("Unhandled command: " + command);

                } // ..END of SWITCH command
            } else {
                // command without content
                if (MCommand.QUIT.equals(command)) {
                    // QUIT needs no content and is handled like the content form; LOGIN without a
                    // name gets an error reply and the session stays open; anything else is only
                    // logged.
                    nextCommandQuit(session);
                } else if (MCommand.LOGIN.equals(command)) {
                    sendMessage(session,
                            MCommand.LOGIN.toCode() + MCommand.MESSAGE_SPLITER + MCommand.MESSAGE_STATUS_ERROR + MCommand.MESSAGE_SPLITER +
                                    "invalid login command.");
                    LOGGER.info("Login >> invalid login command.:" + user + ".:" + theMessage);
                } else {
                    LOGGER.info("Invalid login command.:" + user + ".:" + theMessage);
                }
            }
        } catch (IllegalArgumentException e) {
            LOGGER.error("Illegal argument.:" + theMessage, e);
        } catch (Exception ex) {
            LOGGER.error("Exception.:" + theMessage, ex);
        }
    }

    /**
     * Resend Request from Client
     *
     * @param session
     * @param result
     */
    private void nextCommandResendRequest(IoSession session,
                                          String theMessage,
                                          String result, String user) {

        // Content must be 'begin end'; a missing second number or a non-numeric value throws, and
        // the exception is logged here. Requests from sessions without a user are ignored.
        try {
            if (user != null) {
                /**
                 * validation
                 */
                String[] requestRange = result.split(" ", 2);
                int beginPos = Integer.parseInt(requestRange[0]);
                int endPos = Integer.parseInt(requestRange[1]);

                int icount = 0;
                // Only the last pageSize positions are served: with pageSize 50 and range 10..200,
                // 10 + 50 <= 200 so begin becomes 151, leaving 151..200. Range 10..59 is kept
                // whole (60 > 59). The long cast keeps beginPos + pageSize from overflowing int.
                if (((long) beginPos + pageSize) <= endPos) {
                    beginPos = endPos - pageSize + 1;
                }
                long beginCount = beginPos;
                // Cuts the range into chunks of pageSize: 151..200 fills a chunk at position 200
                // and is sent as one call, after which beginCount is 201. A shorter range such as
                // 10..30 never fills a chunk and falls to the remainder below; an inverted range
                // like 30..10 sends nothing.
                for (long currentPos = beginPos; currentPos <= endPos; currentPos++) {
                    icount++;
                    if (icount >= pageSize) {
                        processResendReply(session, (int) beginCount, (int) (beginCount + icount - 1));
                        beginCount += icount;
                        icount = 0;
                    }
                }
                // Sends the tail left after the last full chunk, e.g. 10..30 when the range is
                // shorter than pageSize.
                if (beginCount <= endPos) {
                    processResendReply(session, (int) beginCount, endPos);
                }
            }

        } catch (Exception e) {
            LOGGER.error("nextCommandResendRequest.:theMessage="
                    + theMessage + ",user=" + user, e);
        }
    }

    /**
     * @param beginPos
     * @param endPos
     */
    private void processResendReply(IoSession session, int beginPos, int endPos) {
        // When a resend is already running on this session, the new range waits in a per-session
        // LinkedBlockingQueue under QRESEND; each finished ResendProcess polls one waiting range
        // and submits it.
        boolean isResending = false;

        if (session.containsAttribute(SESSIONKEY_INRESEND)) {
            isResending = (Boolean) session
                    .getAttribute(SESSIONKEY_INRESEND);

        }

        if (!isResending) {
            resendRequestExec.execute(new ResendProcess(session, beginPos, endPos));
        } else {
            if (!session.containsAttribute(SESSIONKEY_QRESEND)) {
                session.setAttribute(SESSIONKEY_QRESEND, new LinkedBlockingQueue<ResendProcess>());
            }
            Queue<ResendProcess> q = (Queue<ResendProcess>) session.getAttribute(SESSIONKEY_QRESEND);
            q.add(new ResendProcess(session, beginPos, endPos));
        }
    }

    /**
     * @param beginPos
     * @param endPos
     * @return
     */
    private boolean resendReply(IoSession session, int beginPos, int endPos) {
        // The INRESEND flag marks this session busy for the whole call; the finally block clears
        // it on every exit, including the timeout branch and the error path.
        List<String> msgs = new ArrayList<>();

        try {
            session.setAttribute(SESSIONKEY_INRESEND, true);

            if (session != null) {
                long currentTime = System.currentTimeMillis();
                long lastHB = 0;
                if (session.containsAttribute(SESSIONKEY_LASTHEARTBEAT)) {
                    lastHB = (Long) session
                            .getAttribute(SESSIONKEY_LASTHEARTBEAT);
                }
                // A session whose last heartbeat is older than sessionTimeOut, or that is no
                // longer connected, is closed at once and unregistered through sessionClosed
                // instead of being served; a missing heartbeat counts as time 0, which with the
                // default 60000 ms is always past the limit.
                if (((currentTime - lastHB) > sessionTimeOut) || !session.isConnected()) {
                    session.close(true);
                    try {
                        //real delete listener
                        sessionClosed(session);
                    } catch (Exception e) {
                        LOGGER.error("Removed TimeOut.:", e);
                    }
                    LOGGER.info("TimeOut.:" + session.getAttribute(SESSIONKEY_USER));
                } else {
                    // Fills msgs with the cached texts for beginPos..endPos; the loop below allows
                    // msgs to hold fewer entries than the range.
                    getmServerMemCache().get(beginPos, endPos, msgs);

                    LOGGER.info(
                            "resendReply.:process Step for.:"
                                    + beginPos + "," + endPos
                                    + ".:" + session.getRemoteAddress().toString()
                                    + ".:Count.:" + msgs.size());
                    int j;
                    // Position j uses msgs[j - beginPos], so for 151..200 position 151 is index 0;
                    // the loop stops at endPos, at the end of msgs or when the connection drops,
                    // whichever comes first. Frames are BROADCAST frames with their original
                    // positions, the same shape as live broadcasts.
                    for (j = beginPos; (((j <= endPos) && ((j - beginPos) < msgs.size())) && session.isConnected()); j++) {
                        String msgToSend = MCommandUtils.encode(new MMessage(j,
                                msgs.get(j - beginPos)));
                        String msg = MCommand.BROADCAST.toCode()
                                + MCommand.MESSAGE_SPLITER + MCommand.MESSAGE_STATUS_OK + MCommand.MESSAGE_SPLITER
                                + msgToSend;
                        sendMessageSync(session, msg);
                    }
                    // true even when fewer messages were found than requested; ResendProcess does
                    // not use the result.
                    return true;
                }
            }
            return false;
        } catch (IOException e1) {
            LOGGER.error("resendReply.:process ERROR for.:"
                    + beginPos + "," + endPos, e1);
        } finally {
            session.setAttribute(SESSIONKEY_INRESEND, false);
        }

        return false;
    }

    /**
     * Heartbeat from Client
     *
     * @param session
     * @param user
     */
    private void nextCommandHeartbeat(IoSession session,
                                      String user) {

        // Only logged-in sessions get the echo with their name; the stored timestamp is what
        // broadcast and resendReply compare with sessionTimeOut.
        if (user != null) {
            sendMessage(session,
                    MCommand.HEARTBEAT.toCode() + MCommand.MESSAGE_SPLITER + MCommand.MESSAGE_STATUS_OK
                            + MCommand.MESSAGE_SPLITER + user);
            session.setAttribute(SESSIONKEY_LASTHEARTBEAT,
                    System.currentTimeMillis());
        }

    }

    /**
     * @param session
     * @param result
     */
    private void nextCommandInventory(IoSession session,
                                      String result) {
        // The limit of three keeps spaces inside the filter: '5 T A B C' gives begin 5, type T and
        // filter 'A B C'.
        String[] inventoryBody = result.split(" ", 3);
        LOGGER.info("Inventory >> Request.:"
                + GZipUtil.truncStr(result));

        // With fewer than three parts the last token is the message type and only the packed key
        // list is sent: both 'T' and '5 T' return the keys of type T.
        if (inventoryBody.length != 3) {

            /**
             * bridge case to client
             */
            String msgType = inventoryBody[inventoryBody.length - 1];
            LOGGER.info("Inventory >> Request.:Packed.:MsgType.:"
                    + msgType);

            sendPackedInventoryData(session, inventoryData
                    .getKeys(msgType), msgType);
        } else {
            // A non-numeric begin throws here; nothing in this method or NextInventoryProcess
            // catches it.
            int beginPos = Integer.parseInt(inventoryBody[0]);

            String filter = inventoryBody[2].trim();
            String msgType = inventoryBody[1].trim();
            processInventoryResponse(session, beginPos, filter, msgType);
        }

    }


    /**
     * Set to Handshaked status
     *
     * @param session
     * @param result
     */
    private void nextCommandLogin(IoSession session, String encoding,
                                  String result, String user) {

        // A second LOGIN on a logged-in session is refused with an error, but the session stays
        // open.
        if (user != null) {
            sendMessage(session,
                    MCommand.LOGIN.toCode() + MCommand.MESSAGE_SPLITER + MCommand.MESSAGE_STATUS_ERROR
                            + MCommand.MESSAGE_SPLITER + "user " + user
                            + " already logged in.");
            LOGGER.info("Login >> already logged in..:"
                    + user + ".:" + result);
            return;
        } else {

            // check user name here
            LOGGER.info("Login >> Detail.:"
                    + result);
            // Content is 'name [encoding]': 'u1 gzip' selects gzip for u1, 'u1' alone stores an
            // empty encoding, and 'u1 gzip x' stores 'gzip x', which does not match gzip.
            String[] loginBody = result.split(" ", 2);
            user = loginBody[0];
            if (loginBody.length == 2) {
                encoding = loginBody[1];
            } else {
                encoding = "";
            }

            // users.add is the uniqueness check and the reservation in one atomic step; a taken
            // name gets an error and close(false) lets that reply be flushed before the session
            // closes.
            if (!users.add(user)) {
                sendMessage(session,
                        MCommand.LOGIN.toCode() + MCommand.MESSAGE_SPLITER + MCommand.MESSAGE_STATUS_ERROR
                                + MCommand.MESSAGE_SPLITER + "the name " + user
                                + " is already used.");
                LOGGER.info("Login >> invalid login command.:"
                        + "The name " + user + " is already used.");
                session.close(false);
                return;
            }

            // From here the session is a broadcast target and carries its user and encoding for
            // all later frames.
            sessions.add(session);
            session.setAttribute(SESSIONKEY_USER, user);
            session.setAttribute(SESSIONKEY_ENCODING, encoding);

            // Puts the user name into the MDC properties of this session, so MdcInjectionFilter,
            // when present in the chain, can add it to log lines.
            MdcInjectionFilter.setProperty(session, SESSIONKEY_USER, user);

            /**
             * скидывалка список Inventory + подтверждение логина.
             * выкинута в очередь.
             */
            sendMessage(session,
                    MCommand.LOGIN.toCode() + MCommand.MESSAGE_SPLITER + MCommand.MESSAGE_STATUS_OK +
                            MCommand.MESSAGE_SPLITER + mServerMemCache.getNextPosition());

            /**
             * здесь должен быть вызов от внутренего handler для отработки
             */
            sessionExec.execute(new NextLoginProcess(session));
        }

    }

    /**
     * Process Next Login in the separate Thread
     *
     * @param session
     */
    private void processNextLogin(IoSession session) {
        // LASTSEQUENCE starts at the cache's next position, read again here, so it can be later
        // than the number sent in the LOGIN OK reply if a broadcast happened in between.
        session
                .setAttribute(SESSIONKEY_LASTSEQUENCE, mServerMemCache.getNextPosition());
        session.setAttribute(SESSIONKEY_ININVENTORY, false);
        // The client first receives the packed STOCK_TYPE key list; LASTHEARTBEAT is set only
        // after it, starting the timeout clock.
        sendPackedInventoryData(session, inventoryData.getKeys(IInventory.STOCK_TYPE), IInventory.STOCK_TYPE);
        session.setAttribute(SESSIONKEY_LASTHEARTBEAT, System
                .currentTimeMillis());
    }

    /**
     * Client want to quit
     *
     * @param session
     */
    private void nextCommandQuit(IoSession session) {
        // LASTHEARTBEAT set to 0 makes broadcast and resendReply treat the session as timed out
        // while it is still registered; close(false) lets the QUIT reply be flushed first.
        sendMessage(session, MCommand.QUIT.toCode() + MCommand.MESSAGE_SPLITER + MCommand.MESSAGE_STATUS_OK);
        session.setAttribute(SESSIONKEY_LASTHEARTBEAT, 0L);
        session.close(false);

    }

    /**
     * Inventory request processed in the separate Thread
     */
    class InventoryProcess implements Runnable {
        private final IoSession session;

        private final int beginPos;
        private final String filter;
        private final String msgType;

        /**
         * Constructor
         */
        public InventoryProcess(IoSession pv_session, int pv_beginPos, String pv_filter, String pv_msgType) {
            super();
            this.session = pv_session;
            this.beginPos = pv_beginPos;
            this.filter = pv_filter;
            this.msgType = pv_msgType;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Runs only while connected; if another inventory is being sent on this session, the
            // request goes to the shared requeue list instead of running alongside it.
            if (session.isConnected()) {
                // Boolean.TRUE.equals treats a missing attribute as false, so the first request of
                // a session always runs.
                boolean isInInventory = Boolean.TRUE.equals(session
                        .getAttribute(SESSIONKEY_ININVENTORY));
                if (!isInInventory) {
                    sendInventoryData(session, msgType, filter, beginPos);
                    LOGGER.info("InventoryProcess.:Done >> Request.:Detail.:MsgType.:"
                            + msgType + ".:filter.:" + GZipUtil.truncStr(filter)
                            + ".:beginPos.:" + beginPos);
                } else {
                    addQueued(this);
                }
            }
        }
    }

    /**
     * Pairs an InventoryProcess with the earliest time it may run; nextQueued compares startTime
     * with the clock and, once due, submits this wrapper, which submits the inner process on
     * inventoryExec, where it checks ININVENTORY again.
     */
    public class InventoryRequeued implements Runnable {
        private final InventoryProcess iprocess;
        public final long startTime;

        /**
         * Constructor
         *
         * @param i
         * @param sTime
         */
        public InventoryRequeued(InventoryProcess i, long sTime) {
            super();
            this.iprocess = i;
            this.startTime = sTime;
        }

        @Override
        public void run() {

            inventoryExec.execute(iprocess);
        }
    }

    /**
     * Resend process
     *
     */
    public class ResendProcess implements Runnable {
        private final IoSession session;

        private final int beginPos;
        private final int endPos;

        /**
         * Constructor
         */
        public ResendProcess(IoSession pv_session, int pv_beginPos, int pv_endPos) {
            super();
            this.session = pv_session;
            this.beginPos = pv_beginPos;
            this.endPos = pv_endPos;
        }

        /**
         * @see Runnable#run()
         */
        @Override
        public void run() {
            // After its own range, a finished resend submits at most one waiting range from
            // QRESEND, so waiting ranges are handed on one per completion; a disconnected session
            // leaves its queue undrained.
            if (session.isConnected()) {
                resendReply(session, beginPos, endPos);
                LOGGER.info("ResendProcess.:Done >> .:Detail.:beginPos.:"
                        + beginPos + ".:endPos.:" + endPos
                        + ".:session.:"
                        + session.getRemoteAddress().toString());
                if (session.containsAttribute(SESSIONKEY_QRESEND)) {
                    Queue<ResendProcess> q = (Queue<ResendProcess>) session
                            .getAttribute(SESSIONKEY_QRESEND);
                    if (q.size() > 0) {
                        ResendProcess n = q.poll();
                        if (n != null) {
                            resendRequestExec.execute(n);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inventory requests waiting for the session to finish the current inventory
     */
    private static final Queue<InventoryRequeued> mv_InventoryRequeued = new LinkedBlockingQueue<>();


    /**
     * Delay before a requeued inventory request is retried
     */
    private static final long TIMEOUT = 2000L;


    /**
     * Requeue loop is running
     */
    private volatile boolean isNextQueued = false;

    /**
     * Runs NextRRProcess parsing and every ResendProcess.
     */
    private final Executor resendRequestExec;

    /**
     * Runs NextLoginProcess and NextInventoryProcess, so login follow-up and inventory parsing
     * share eight threads by default.
     */
    private final Executor sessionExec;

    /**
     * Runs InventoryProcess for types other than stock and market, the requeued retries, and the
     * nextQueued loop itself, which keeps one thread busy while it sleeps.
     */
    private final Executor inventoryExec;

    /**
     * Executor for the S and M inventory requests
     */
    private final Executor inventoryMExec;

    /**
     * add Queued
     *
     * @param i
     */
    private void addQueued(InventoryProcess i) {
        // Due time is now plus TIMEOUT, 2000 ms; the polling loop is started only when the flag
        // shows none running.
        mv_InventoryRequeued.add(new InventoryRequeued(i, System
                .currentTimeMillis()
                + TIMEOUT));
        if (!isNextQueued) {
            inventoryExec.execute(new Runnable() {
                public void run() {
                    nextQueued();
                }
            });
        }
    }

    /**
     * Runs the requeued inventory requests whose delay has passed
     */
    private void nextQueued() {
        // The volatile flag keeps a single loop running; a second starter returns at once.
        if (isNextQueued) {
            return;
        }
        isNextQueued = true;
        // Each pass polls only as many items as were present at its start, so items put back are
        // not polled again in the same pass. An item due at t=2000 added at t=0 is put back on the
        // passes near 0 and 1000 and runs on the pass near 2000.
        int maxCheck = mv_InventoryRequeued.size();
        while (maxCheck > 0) {
            for (int i = 0; i < maxCheck; i++) {
                InventoryRequeued item = mv_InventoryRequeued.poll();
                if (item != null) {
                    if (item.startTime <= System.currentTimeMillis()) {
                        inventoryExec.execute(item);
                    } else {
                        mv_InventoryRequeued.add(item);
                    }
                } else {
                    break;
                }
            }

            try {
                // One-second pause between passes, so an item may run up to about one second after
                // its due time.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                LOGGER.error("nextQueued.:Sleep.:", e);
            }

            // The loop ends only when the list is empty after a pass.
            maxCheck = mv_InventoryRequeued.size();

        }
        // Cleared before the final check; an item added between the last size check and here saw
        // the flag set and started no loop, so the recursive call picks it up.
        isNextQueued = false;
        // a request requeued while the loop was ending found the flag still set
        if (!mv_InventoryRequeued.isEmpty()) {
            nextQueued();
        }

    }


    /**
     * Carries an INVENTORY request's content to sessionExec so parsing and dispatch leave the I/O
     * thread.
     */
    public class NextInventoryProcess implements Runnable {
        private final IoSession session;
        private final String result;

        public NextInventoryProcess(IoSession s, String res) {
            this.session = s;
            this.result = res;
        }

        @Override
        public void run() {
            nextCommandInventory(session, result);
        }
    }

    /**
     * Process Next Login in the separate Thread
     */
    public class NextLoginProcess implements Runnable {
        /**
         * Runs processNextLogin on sessionExec after the LOGIN OK reply has been written.
         */
        private final IoSession session;

        public NextLoginProcess(IoSession s) {
            this.session = s;
        }

        @Override
        public void run() {
            processNextLogin(session);
        }
    }

    /**
     * Process Next Resend request in the separate Thread
     */
    public class NextRRProcess implements Runnable {
        /**
         * Carries a RESENDREQ to resendRequestExec, with the user captured when the frame arrived.
         */
        private final IoSession session;
        private final String theMessage;
        private final String result;
        private final String user;

        public NextRRProcess(IoSession s, String msg, String res, String u) {
            this.session = s;
            this.theMessage = msg;
            this.result = res;
            this.user = u;
        }

        @Override
        public void run() {
            nextCommandResendRequest(session, theMessage, result, user);
        }
    }

    /**
     * @param session
     * @param beginPos
     * @param filter
     */
    private void processInventoryResponse(IoSession session, int beginPos,
                                          String filter, String msgType) {

        LOGGER.info("Inventory >> Request.:Detail.:MsgType.:"
                + msgType + ".:filter.:"
                + GZipUtil.truncStr(filter) + ".:beginPos.:"
                + beginPos);

        int maxSeq = 0;
        // MAXSEQUENCE keeps the highest begin index requested in the current run; a lower begin
        // leaves it unchanged and is logged. sendInventoryData compares its last number with this
        // value to decide whether to send the end marker.
        if (session.containsAttribute(SESSIONKEY_MAXSEQUENCE)) {
            maxSeq = (Integer) session
                    .getAttribute(SESSIONKEY_MAXSEQUENCE);
        }
        if (beginPos >= maxSeq) {
            session
                    .setAttribute(SESSIONKEY_MAXSEQUENCE, beginPos);
        } else {
            LOGGER.info("Inventory >> Request.:Reject re-sending lower Inventory.:MsgType.:"
                    + msgType
                    + ".:filter.:"
                    + GZipUtil.truncStr(filter)
                    + ".:beginPos.:"
                    + beginPos);
        }
        // Stock and market requests go straight to inventoryMExec, where InventoryProcess still
        // defers to the requeue list if an inventory is running. Other types wait in the
        // per-session QINVENTORY queue while one is running; sendInventoryData starts the next one
        // when it finishes.
        if (IInventory.STOCK_TYPE.equals(msgType) || IInventory.MARKET_TYPE.equals(msgType)) {
            inventoryMExec.execute(new InventoryProcess(session, beginPos,
                    filter, msgType));
        } else {
            boolean isInInventory = false;

            if (session.containsAttribute(SESSIONKEY_ININVENTORY)) {
                isInInventory = (Boolean) session
                        .getAttribute(SESSIONKEY_ININVENTORY);
            }
            if (!isInInventory) {
                inventoryExec.execute(new InventoryProcess(session, beginPos,
                        filter, msgType));
            } else {
                if (!session.containsAttribute(SESSIONKEY_QINVENTORY)) {
                    session.setAttribute(SESSIONKEY_QINVENTORY, new LinkedBlockingQueue<InventoryProcess>());
                }
                Queue<InventoryProcess> q = (Queue<InventoryProcess>) session.getAttribute(SESSIONKEY_QINVENTORY);
                q.add(new InventoryProcess(session, beginPos, filter, msgType));
            }
        }
    }

    /**
     * Number of items per page
     */
    private int pageSize = 50;

    /**
     * @param filter
     * @return
     */
    List<String> getPagedFilter(String filter) {
        // Removes NUL characters, splits on single spaces and groups pageSize tokens per string,
        // each followed by a space: with pageSize 2, 'A B C' gives 'A B ' and 'C '. Doubled spaces
        // make empty tokens that still count toward a page, and an empty filter yields an empty
        // list.
        List<String> pagedFilter = new ArrayList<>();
        String[] splitedFilter = filter.replaceAll("\0", "").split(" ");
        if (splitedFilter != null) {
            StringBuilder pagedF = new StringBuilder();
            int iInPage = 0;
            for (String s : splitedFilter) {
                pagedF.append(s).append(" ");
                iInPage++;
                if (iInPage >= pageSize) {
                    pagedFilter.add(pagedF.toString());
                    pagedF.setLength(0);
                    iInPage = 0;
                }
            }
            // The last, partial group is kept only if it holds some non-blank text.
            if (pagedF.toString().trim().length() > 0) {
                pagedFilter.add(pagedF.toString());
            }
        }
        return pagedFilter;
    }


    /**
     * @return the pageSize
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * @param pageSize the pageSize to set
     */
    public void setPageSize(int pageSize) {
        // Also governs resend trimming and chunking in nextCommandResendRequest, not only filter
        // paging.
        this.pageSize = pageSize;
    }

    /**
     * Send Inventory Data to client
     */
    private void sendInventoryData(IoSession session, String msgType,
                                   String filter, int firstIndex) {
        if (session.isConnected()) {

            try {

                // REQMSGTYPE is recorded before any sending, even for a request skipped below.
                session.setAttribute(SESSIONKEY_REQMSGTYPE, msgType);

                int sequence = 0;
                if (session
                        .containsAttribute(SESSIONKEY_SENTSEQUENCE)) {
                    // SENTSEQUENCE is the last number sent in the current run, 0 when none has
                    // been sent or after a reset.
                    sequence = (Integer) session
                            .getAttribute(SESSIONKEY_SENTSEQUENCE);
                }

                // check duplicate send.
                if ((sequence != 0) && (sequence > firstIndex)) {
                    // With items 1..40 already sent, sequence is 40, so a request with firstIndex
                    // 20 is skipped as a repeat, while firstIndex 40 or 41 goes on.
                    LOGGER
                            .info("sendInventoryData.:Skip by sequence.:"
                                    + sequence + ".:firstIndex.:"
                                    + firstIndex);
                    return;
                }
                // continue numbering from the requested index
                if (firstIndex > sequence) {
                    // Makes the first item carry firstIndex: with sequence 40 and firstIndex 60,
                    // sequence becomes 59 and the first frame is numbered 60. When firstIndex is
                    // not above sequence, numbering simply continues from sequence + 1.
                    sequence = firstIndex - 1;
                }

                // Set only once the request is accepted; the finally block clears it on every
                // exit, including the early skip and the disconnect return.
                session.setAttribute(SESSIONKEY_ININVENTORY, true);

                List<String> pagedFilter = getPagedFilter(filter);
                for (String sFilter : pagedFilter) {

                    if (session.isConnected()) {
                        // Each page of the filter is looked up separately, but numbering runs on
                        // across pages.
                        Collection<String> inventory = inventoryData
                                .getInventory(msgType, sFilter);

                        LOGGER.info("sendInventoryData.:First Index.:" + sequence + ".:sFilter.:" + sFilter + ".:Count.:" + inventory.size());

                        if (inventory.size() > 0) {

                            for (String s : inventory) {
                                String msgToSend = MCommandUtils
                                        .encode(new MMessage(1 + sequence, s));

                                String msg = MCommand.INVENTORY.toCode() + MCommand.MESSAGE_SPLITER +
                                        MCommand.MESSAGE_STATUS_OK + MCommand.MESSAGE_SPLITER + msgToSend;

                                sendMessageSync(session, msg);
                                sequence++;
                            }
                        } else {
                            // A page with no matches sends one frame with position -2 carrying the
                            // type and the current sequence, without advancing the sequence.
                            String msgToSend = MCommandUtils
                                    .encode(new MMessage(-2, msgType + " " + sequence));

                            String msg = MCommand.INVENTORY.toCode() + MCommand.MESSAGE_SPLITER +
                                    MCommand.MESSAGE_STATUS_OK + MCommand.MESSAGE_SPLITER + msgToSend;

                            sendMessageSync(session, msg);
                        }
                    } else {
                        // Stops without storing SENTSEQUENCE, starting a queued request or sending
                        // the end marker; only the in-progress flag is cleared.
                        LOGGER.info("sendInventoryData.:First Index.:" + sequence + "sFilter.:" + sFilter + ".:Session Disconnected.:");
                        return;

                    }
                }

                session.setAttribute(SESSIONKEY_SENTSEQUENCE, sequence);

                // Without MAXSEQUENCE the request's own firstIndex is the target.
                int maxSeq = firstIndex;
                if (session
                        .containsAttribute(SESSIONKEY_MAXSEQUENCE)) {
                    maxSeq = (Integer) session
                            .getAttribute(SESSIONKEY_MAXSEQUENCE);
                }

                boolean isEnd = true;
                LOGGER.info("sendInventoryData.:Complete.:First Index.:"
                        + firstIndex + ".:Sequence.:" + sequence
                        + "maxSeq.:" + maxSeq + ".:Done.:");

                // A waiting request is started here instead of the end marker; when its type
                // differs, both counters return to 0 so it numbers from its own firstIndex rather
                // than continuing this run.
                if (session.containsAttribute(SESSIONKEY_QINVENTORY)) {
                    Queue<InventoryProcess> q = (Queue<InventoryProcess>) session
                            .getAttribute(SESSIONKEY_QINVENTORY);
                    if (q.size() > 0) {
                        InventoryProcess n = q.poll();
                        if (n != null) {
                            if (!msgType.equals(n.msgType)) {
                                session.setAttribute(SESSIONKEY_MAXSEQUENCE, 0);
                                session.setAttribute(SESSIONKEY_SENTSEQUENCE, 0);
                            }
                            inventoryExec.execute(n);
                            isEnd = false;
                        }
                    }
                }
                // The end marker, position -1 with the type, goes out only when the last number
                // reached maxSeq and nothing was queued; both counters then reset. A request with
                // firstIndex 60 that sends 5 items ends at 64 and gets the marker; one with
                // firstIndex 1 and no matches leaves sequence 0 below 1 and gets none.
                if (sequence >= maxSeq && isEnd) {
                    session.setAttribute(SESSIONKEY_MAXSEQUENCE, 0);
                    session.setAttribute(SESSIONKEY_SENTSEQUENCE, 0);

                    String msgToSend = MCommandUtils.encode(new MMessage(-1,
                            msgType));

                    String msg = MCommand.INVENTORY.toCode() + MCommand.MESSAGE_SPLITER
                            + MCommand.MESSAGE_STATUS_OK + MCommand.MESSAGE_SPLITER + msgToSend;
                    sendMessageSync(session, msg);
                }
            } catch (Exception e) {
                LOGGER.error("sendInventoryData.:Error.:First Index.:" + firstIndex
                        + ".:MsgType.:" + msgType + ".:", e);
            } finally {
                session.setAttribute(SESSIONKEY_ININVENTORY, false);
            }
        }
    }

    /**
     * @param session
     * @param inventory
     * @param dataType
     */
    private void sendPackedInventoryData(IoSession session,
                                         Collection<String> inventory, String dataType) {
        // Builds 'type key key ... ' as one frame with position 0; an empty collection gives just
        // the type and a space.
        LOGGER.info("sendPackedInventoryData.:" + dataType + ".:Count.:" + inventory.size());

        StringBuilder sb = new StringBuilder();
        sb.append(dataType).append(" ");
        for (String s : inventory) {
            try {
                // Each key is round-tripped through cp1251, so characters that charset cannot hold
                // come back as '?'; a key that fails is logged and left out.
                sb.append(new String(s.getBytes("cp1251"), "cp1251").trim())
                        .append(" ");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("sendPackedInventoryData.:[" + dataType + "].:"
                        + "[" + s + "] ", e);
            }
        }

        String msgToSend = MCommandUtils.encode(new MMessage(0, sb.toString()));

        String msg = MCommand.INVENTORY.toCode() + MCommand.MESSAGE_SPLITER + MCommand.MESSAGE_STATUS_OK +
                MCommand.MESSAGE_SPLITER + msgToSend;

        // Written directly, without the connection check and LASTMESSAGETIME stamp that
        // sendMessage adds.
        session.write(msg);
    }

    /**
     * broadcast a message to all users
     */
    public void broadcast(int sequence, final String message) {

        try {
            String msg = MCommand.BROADCAST.toCode() + MCommand.MESSAGE_SPLITER + MCommand.MESSAGE_STATUS_OK
                    + MCommand.MESSAGE_SPLITER + message;
            // Timed-out sessions are collected and unregistered after the loop, since removing
            // them from sessions during the for-each would break the iteration.
            Set<IoSession> timeoutSession = new HashSet<>();
            synchronized (sessions) {
                long currentTime = System.currentTimeMillis();
                for (IoSession session : sessions) {
                    try {
                        if (session != null) {
                            long lastHB = 0;
                            if (session.containsAttribute(SESSIONKEY_LASTHEARTBEAT)) {
                                lastHB = (Long) session
                                        .getAttribute(SESSIONKEY_LASTHEARTBEAT);
                            }
                            // A heartbeat exactly sessionTimeOut ago still counts as live; each
                            // session served also records this sequence as its LASTSEQUENCE.
                            if ((currentTime - lastHB) <= sessionTimeOut) {
                                //broadcast to the user(s)
                                sendMessage(session, msg);
                                session.setAttribute(SESSIONKEY_LASTSEQUENCE, sequence);
                            } else {
                                LOGGER.info("TimeOut.:" + session.getAttribute(SESSIONKEY_USER));
                                // Closed immediately; sessionClosed is also called directly below
                                // so the user and session leave the sets while the lock is still
                                // held.
                                session.close(true);
                                timeoutSession.add(session);

                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Broadcast Error.:", e);
                    }
                }

                // Set.remove ignores elements already gone, so MINA's own later sessionClosed call
                // for the same session changes nothing further.
                for (IoSession s : timeoutSession) {
                    LOGGER.info("Removed TimeOut.:" + s.getAttribute(SESSIONKEY_USER));
                    try {
                        //real delete listener
                        sessionClosed(s);
                    } catch (Exception e) {
                        LOGGER.error("Removed TimeOut.:", e);
                    }
                }
            }
            timeoutSession.clear();
        } catch (Exception e) {
            LOGGER.error("Broadcast Error.:[" + sequence + "].:"
                    + "[" + message + "]", e);
        }
    }

    /**
     * send a message to a session
     *
     * @param session
     * @param message
     */
    public void sendMessageSync(IoSession session, final String message) {

        // Same steps as sendMessage: write only while connected, stamp LASTMESSAGETIME, log and
        // swallow any error; the write future returned by session.write is not awaited.
        try {
            if (session.isConnected()) {
                session.write(message);
                session.setAttribute(SESSIONKEY_LASTMESSAGETIME,
                        new Date());
            }
        } catch (Exception e) {
            LOGGER.error("sendMessage.:" + session
                    + ".:" + message, e);
        }
    }

    /**
     * send a message to a session
     *
     * @param session
     * @param message
     */
    public void sendMessage(IoSession session, final String message) {

        // Errors are logged, never thrown, so one failing session does not stop broadcast or
        // resetSequence loops.
        try {
            if (session.isConnected()) {
                session.write(message);
                session.setAttribute(SESSIONKEY_LASTMESSAGETIME, new Date());
            }
        } catch (Exception e) {
            LOGGER.error("sendMessage.:" + session + ".:" + message, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // Runs for MINA closes and for direct calls from broadcast and resendReply; user is null
        // for a session that never logged in. The set removals come before the try so they happen
        // even if the cleanup calls fail, and the flags are removed so any runnable still holding
        // the session reads their defaults.
        String user = (String) session
                .getAttribute(SESSIONKEY_USER);
        users.remove(user);
        sessions.remove(session);
        try {
            session.suspendRead();
            session.suspendWrite();
            session.getWriteRequestQueue().clear(session);
            session.getWriteRequestQueue().dispose(session);
            session.removeAttribute(SESSIONKEY_ININVENTORY);
            session.removeAttribute(SESSIONKEY_INRESEND);
            session.removeAttribute(SESSIONKEY_LASTMESSAGETIME);
            session.removeAttribute(SESSIONKEY_LASTHEARTBEAT);
            // Unlike exceptionCaught, this System.gc request is not limited by MIN_GC_TIME.
            System.gc();
        } catch (Exception e) {
            LOGGER.error("sessionClosed.:Closing exception.:"
                    + user, e);
        }
    }

    /**
     * Check whether a nickname already exists
     *
     * @return boolean
     * true is already exist
     * false otherwise
     */
    public boolean isChatUser(String name) {
        // Reads the same set that LOGIN uses to reserve names.
        return users.contains(name);
    }

    /**
     * Calculate the total number of users
     *
     * @return int
     */
    public int getNumberOfUsers() {
        return users.size();
    }

    /**
     * A user manager kicks a user.
     *
     * @param name
     */
    public void kick(String name) {
        // name must not be null. Only the first session with that user is closed, immediately;
        // MINA's sessionClosed then frees the name.
        synchronized (sessions) {
            for (IoSession session : sessions) {
                if (name.equals(session
                        .getAttribute(SESSIONKEY_USER))) {
                    session.close(true);
                    break;
                }
            }
        }
    }

    /**
     * Time in milliseconds of the last System.gc requested by exceptionCaught, shared by all
     * sessions.
     */
    private long LAST_GC_TIME = 0;

    /**
     * 30 seconds between GC requests from exceptionCaught.
     */
    private final long MIN_GC_TIME = 30l * 1000l;

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Replays the cached messages into the inventory in the order get returns them; a missing
        // cache or any failure is logged, and startup goes on with whatever inventory was built.
        try {
            // try to recovery messages from de cache
            Collection<String> msgs = getmServerMemCache().get();
            if (msgs != null) {
                LOGGER.info("afterPropertiesSet, Inventory Process, length ="
                        + msgs.size());
                for (String m : msgs) {
                    inventoryData.addToInventory(m);
                }
                LOGGER.info("afterPropertiesSet, Inventory Built, length ="
                        + inventoryData.getInventory().size());
            }
        } catch (Exception e) {
            LOGGER.error("afterPropertiesSet, recovery.: ", e);
        }
    }

    /**
     * Milliseconds a session may go without a heartbeat: broadcast still serves it at exactly this
     * age, resendReply closes it only when older.
     */
    private long sessionTimeOut = 60000;           //1 min

    public long getSessionTimeOut() {
        return sessionTimeOut;
    }

    public void setSessionTimeOut(long sessionTimeOut) {
        this.sessionTimeOut = sessionTimeOut;
    }
}
