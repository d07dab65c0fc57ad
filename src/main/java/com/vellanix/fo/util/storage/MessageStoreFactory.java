package com.vellanix.fo.util.storage;

/**
 * Creates an instance of the MessageStore interface.
 */
public interface MessageStoreFactory {
    /**
     * Creates an instance of the MessageStore interface for the given sessionID.
     * @param sessionID the session ID associated with this MessageStore
     * @return an instance of MessageStore
     */
    MessageStore create(String sessionID);
}
