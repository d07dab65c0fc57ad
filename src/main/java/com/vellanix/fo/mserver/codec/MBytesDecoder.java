/*
 * Splits an incoming byte stream into frames, each a 4-byte int length followed by that many
 * payload bytes, and emits each payload as a byte array. It relies on CumulativeProtocolDecoder:
 * returning false keeps the unread bytes buffered until more arrive, and returning true asks for
 * another decode pass over whatever is left.
 */
package com.vellanix.fo.mserver.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBytesDecoder extends CumulativeProtocolDecoder {

	private static final Logger log = LoggerFactory.getLogger(MBytesDecoder.class);

	/**
	 * Together with WAIT_TIME, this caps the pause inside one call at 10 × 200 ms = 2 s while the
	 * payload is short.
	 */
	private final int MAX_WAIT_COUNT = 10;

	private final int WAIT_TIME = 200;

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		try {
			if (in.remaining() >= 4) {
				// Remember the header position so it can be re-read once more data arrives
				in.mark();
				int length = in.getInt();
				if (length < 0) {
					throw new ProtocolDecoderException("Invalid message length: " + length);
				}

				// Try to wait enough data
				int waitcount = MAX_WAIT_COUNT;
				while (in.remaining() < length && waitcount > 0) {
					log.warn("doDecode.:Waiting for data..." + in.remaining() + " < " + length);
					waitcount--;
					Thread.sleep(WAIT_TIME);
				}

				// Keep going until enough
				if (in.remaining() < length) {
					log.warn("doDecode.:Not have enough data.");
					// Rewinds to the mark so the length header is still unread when the decoder is
					// called again with more bytes.
					in.reset();
					return false;
				} else {
					// Ok here
					byte[] bytes = new byte[length];
					in.get(bytes);
					out.write(bytes);
					return true;
				}
			} else {
				log.warn("doDecode.:Not have Header.");
				return false;
			}
		} catch (Exception e) {
			log.error("doDecode.:Error.", e);
			throw e;
		}
	}
}
