package com.vellanix.fo.util;

import java.util.UUID;

/**
 * Identifies a client session.
 */
public class SessionId {

	private final String mValue;

	/**
	 * Creates a session id of the given value.
	 */
	public SessionId(String inValue) {
		mValue = inValue;
	}

	/**
	 * Creates a new random session id.
	 */
	public static SessionId generate() {
		return new SessionId(UUID.randomUUID().toString());
	}

	/**
	 * Returns the value of this id.
	 */
	public String getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return mValue;
	}
}
