/*
 * Checks that MBytesEncoder frames a payload as a four-byte int length followed by the payload
 * bytes, and that MBytesDecoder rebuilds such a frame when it arrives in two pieces, emitting
 * nothing until the whole frame is there. The payload is the text MCommandUtils.encode makes from
 * an MMessage, and MCommandUtils.decode turns the decoded bytes back into the same id and text. A
 * second test shows that a negative length header makes the decoder throw
 * ProtocolDecoderException.
 */
package com.vellanix.fo.mserver.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.junit.Test;

/**
 * The length-prefixed byte frames, and the position-text messages they carry.
 */
public class MBytesCodecTest {

	@Test
	public void framesRoundTripAndWaitForTheHeader() throws Exception {
		ProtocolCodecSession session = new ProtocolCodecSession();
		// a stream transport: frames may arrive in pieces
		session.setTransportMetadata(new DefaultTransportMetadata("mina", "test", false, true, SocketAddress.class,
				IoSessionConfig.class, Object.class));
		// For a payload of n bytes, the frame checked below holds n + 4 bytes, with n in its first
		// four.
		byte[] payload = MCommandUtils.encode(new MMessage(7, "tick one")).getBytes();
		new MBytesEncoder().encode(session, payload, session.getEncoderOutput());
		IoBuffer frame = (IoBuffer) session.getEncoderOutputQueue().poll();
		assertEquals(4 + payload.length, frame.remaining());
		assertEquals(payload.length, frame.getInt(0));

		MBytesDecoder decoder = new MBytesDecoder();
		// Only two of the four header bytes are fed, so the decoder must keep them and output
		// nothing yet.
		decoder.decode(session, IoBuffer.wrap(new byte[] {0, 0}), session.getDecoderOutput());
		assertTrue(session.getDecoderOutputQueue().isEmpty());
		// The first two bytes were already fed, so only the remaining two header bytes and the
		// payload are copied.
		byte[] rest = new byte[frame.remaining() - 2];
		frame.position(2);
		frame.get(rest);
		decoder.decode(session, IoBuffer.wrap(rest), session.getDecoderOutput());
		byte[] decoded = (byte[]) session.getDecoderOutputQueue().poll();
		assertArrayEquals(payload, decoded);
		MMessage message = MCommandUtils.decode(new String(decoded));
		assertEquals(7, message.id);
		assertEquals("tick one", message.message);
	}

	@Test(expected = ProtocolDecoderException.class)
	public void negativeLengthIsRefused() throws Exception {
		ProtocolCodecSession session = new ProtocolCodecSession();
		// Four 0xFF bytes read as an int give -1, which must be refused rather than taken as a
		// length.
		new MBytesDecoder().decode(session, IoBuffer.wrap(new byte[] {-1, -1, -1, -1, 0}), session.getDecoderOutput());
	}
}
