package com.vellanix.fo.mserver.exchange;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Reads the exchange records carried in market data messages: Base64 of
 * [int32 little-endian type][int32 little-endian payload length][protobuf payload].
 */
public class SerializeUtils {

	private final static Logger LOGGER = LoggerFactory.getLogger(SerializeUtils.class);

	/**
	 * Returns the record of the text (type 1 MarketInfor, 2 StockInfor, 3 TransLog,
	 * 4 PutThroughInfo, 5 PTMatch), or null (logged) for any other text.
	 */
	public static Object Deserialize(String data) {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(data)).order(ByteOrder.LITTLE_ENDIAN);
			int type = buffer.getInt();
			int length = buffer.getInt();
			if (length < 0 || length > buffer.remaining()) {
				LOGGER.info("Deserialize.:Not an exchange record, length.:" + length);
				return null;
			}
			byte[] payload = new byte[length];
			buffer.get(payload);
			switch (type) {
			case 1:
				return MarketInforProtos.MarketInfor.parseFrom(payload);
			case 2:
				return StockInforProtos.StockInfor.parseFrom(payload);
			case 3:
				return TransLogProtos.TransLog.parseFrom(payload);
			case 4:
				return PutThroughInfoProtos.PutThroughInfo.parseFrom(payload);
			case 5:
				return PTMatchProtos.PTMatch.parseFrom(payload);
			default:
				LOGGER.info("Deserialize.:Unknown type.:" + type);
				return null;
			}
		} catch (IllegalArgumentException | BufferUnderflowException | InvalidProtocolBufferException e) {
			LOGGER.info("Deserialize.:Not an exchange record.:" + e);
			return null;
		}
	}
}
