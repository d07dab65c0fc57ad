/*
 * Implements MessageStore entirely in memory: messages keyed by sequence number, a current
 * sequence number and a creation time, none of which outlive the instance. reset clears the
 * messages and restamps the creation time but leaves msgSeqNum untouched. msgSeqNum is 0 only
 * through the field default until setMsgSeqNum is called.
 */
package com.vellanix.fo.util.storage;

import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import quickfix.SystemTime;

/**
 * A non-persistent implementation of the MessageStore interface using a HashMap.
 */
public class MemoryStore implements MessageStore
{
    private HashMap<Integer, String> messages = new HashMap<Integer, String>();
    private int msgSeqNum;
    private Calendar creationTime;

    public MemoryStore() throws IOException {
        creationTime = SystemTime.getUtcCalendar();
        reset();
    }

    public String get(int sequence) throws IOException {
        return messages.get(sequence);
    }

	@Override
	public void get(int startSequence, int endSequence, Collection<String> messages)
			throws IOException {
        // The range is inclusive at both ends, and missing numbers are skipped. For example, 3..5
        // with only 4 stored adds one message.
        for (int i = startSequence; i <= endSequence; i++) {
            String message = this.messages.get(i);
            if (message != null) {
                messages.add(message);
            }
        }		
	}

	public boolean get(int sequence, String message) throws IOException {
		throw new UnsupportedOperationException("not supported");
	}
	
    @Override
    public Date getCreationTime() throws IOException {
        return creationTime.getTime();
    }

    /**
     * Package-private, so only same-package code can override the creation time, and a later reset
     * replaces it again.
     */
    void setCreationTime(Calendar creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public void reset() throws IOException {
        messages.clear();
        creationTime = SystemTime.getUtcCalendar();
    }

    @Override
    public boolean set(int sequence, String message) throws IOException {
        // Returns true when nothing non-null was stored under this number. An overwrite still
        // replaces the message but returns false.
        if (messages.put(sequence, message) == null) {
            return true;
        }
        return false;
    }
	    
    @Override
    public void refresh() throws IOException {
    	// refresh only logs an error and leaves the stored messages and sequence number as they
    	// are.
    	String text = "memory store does not support refresh!";
        SLF4JLoggerProxy.error(this, text);
    }

	@Override
	public int getMsgSeqNum() throws IOException {
		return msgSeqNum;
	}

	@Override
	public void setMsgSeqNum(int seq) throws IOException {
		msgSeqNum = seq;
	}
    
}
