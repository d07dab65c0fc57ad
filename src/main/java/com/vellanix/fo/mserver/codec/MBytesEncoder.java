/*
 * Frames each outgoing byte array as a 4-byte int length followed by the bytes, the layout
 * MBytesDecoder reads back.
 */
package com.vellanix.fo.mserver.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBytesEncoder implements ProtocolEncoder {

	private static final Logger log = LoggerFactory.getLogger(MBytesEncoder.class);

	@Override
	public void dispose(IoSession session) throws Exception {

	}

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		try {
			// The message must be a byte[]; anything else fails this cast and is logged and
			// rethrown.
			byte[] bytes = (byte[]) message;
			int length = bytes.length;

			// Encode bytes with header as length
			IoBuffer buffer = IoBuffer.allocate(length + 4, false);
			buffer.putInt(length);
			buffer.put(bytes);
			// Flip sets the limit to the 4 + length bytes written and rewinds, so the whole frame
			// is written out.
			buffer.flip();
			out.write(buffer);
		} catch (Exception e) {
			log.error("encode.:", e);
			throw e;
		}
	}
}
