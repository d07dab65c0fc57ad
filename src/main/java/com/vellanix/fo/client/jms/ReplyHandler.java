package com.vellanix.fo.client.jms;

/**
 * The Interface ReplyHandler.
 *
 * @param <T> the generic type
 */
public interface ReplyHandler<T> {

    /**
     * Reply to message.
     *
     * @param message the message
     * @return the reply
     */
    T replyToMessage( T message );

}
