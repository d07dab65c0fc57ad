/*
 * Callback that receives one converted message and returns no reply.
 */
package com.vellanix.fo.client.jms;

public interface ReceiveOnlyHandler<T> {

    void receiveMessage( T message ) throws Exception;

}
