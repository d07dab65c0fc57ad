package com.vellanix.fo.client.jms;

import com.vellanix.fo.util.SessionId;

/**
 * The Class JmsUtils.
 */
public final class JmsUtils {

    /** The Constant REQUEST_QUEUE. */
    public static final String REQUEST_QUEUE = "ors.command";
    
    /** The Constant LOGON_QUEUE. */
    public static final String LOGON_QUEUE = "ors.logon";
    
    /** The Constant REPLY_TOPIC_PREFIX. */
    public static final String REPLY_TOPIC_PREFIX = "ors.user.";
    
    /** The Constant LOGON_TOPIC. */
    public static final String LOGON_TOPIC = "ors.logon.";
    
    /** The Constant BROKER_STATUS_TOPIC. */
    public static final String BROKER_STATUS_TOPIC = "broker.status";

    /**
     * Instantiates a new jms utils.
     */
    private JmsUtils() {
    }

    /**
     * Gets the reply topic name.
     *
     * @param id the id
     * @return the reply topic name
     */
    public static String getReplyTopicName(SessionId id) {
        return REPLY_TOPIC_PREFIX + id.getValue();
    }

    /**
     * Gets the logon reply passpharse.
     *
     * @param userName the user name
     * @return the logon reply passpharse
     */
    public static String getLogonReplyPasspharse(String userName) {
        return LOGON_TOPIC + userName + "." + SessionId.generate();
    }

}
