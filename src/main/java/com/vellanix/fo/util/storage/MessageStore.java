package com.vellanix.fo.util.storage;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

/**
 * Message sequence number and message persistence layer.
 */
public interface MessageStore
{
    /**
     * Get current FIX sequence number.
     */
	int getMsgSeqNum() throws IOException;

	/**
	 * Set current FIX sequence number.
	 */
	void setMsgSeqNum(int seq) throws IOException;
	
    /**
     * Stores a message in the cache using the specified sequence number.
     *
     * @param sequence the sequence number of the message
     * @param message the message data to store
     * @return true if successful, false otherwise
     */
    boolean set( int sequence, String message ) throws IOException;
	    
    /**
     * Retrieves a range of messages from the cache.
     *
     * @param startSequence the sequence number of the first message to retrieve
     * @param endSequence the sequence number of the last message to retrieve
     * @param messages the collection that receives zero or more messages
     */
    void get( int startSequence, int endSequence, Collection<String> messages ) throws IOException;

    /**
     * Get the time that the cache was created.
     * @return the time that the cache was created.
     */
    Date getCreationTime() throws IOException;

    /**
     * Resets the message store to its initial state.
     */
    void reset() throws IOException;

    /**
     * MemoryStore only logs an error here and leaves its messages and sequence number unchanged.
     */
    void refresh() throws IOException;
    
}
