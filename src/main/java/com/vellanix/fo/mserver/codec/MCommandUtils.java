package com.vellanix.fo.mserver.codec;

public class MCommandUtils {
	public static final String SOH = "\u0001";

	public static String encode(MMessage msg) {
		StringBuilder sb = new StringBuilder();
		sb.append(msg.id).append(SOH).append(msg.message);
		return sb.toString();
	}

	public static MMessage decode(String msg) {
		String[] tempresult = msg.split(SOH, 2);
		return new MMessage(Integer.parseInt(tempresult[0]), tempresult[1]);
	}
}
