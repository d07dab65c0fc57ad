package com.vellanix.fo.client.jms.aq;

/**
 * Oracle AQ queue helpers.
 */
public final class AQJMSQueue {

	private AQJMSQueue() {
	}

	/**
	 * Returns the hex text of at most the first {@code inMaxBytes} bytes.
	 */
	public static String byteBufferToHexString(byte[] inBytes, int inMaxBytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < inBytes.length && i < inMaxBytes; i++) {
			sb.append(String.format("%02X", inBytes[i]));
		}
		return sb.toString();
	}
}
