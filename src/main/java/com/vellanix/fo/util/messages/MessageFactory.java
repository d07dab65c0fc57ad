package com.vellanix.fo.util.messages;

/**
 * Error codes pass through untranslated; no locale or bundle is consulted.
 */
public class MessageFactory {
	
	/**
	 * The error code is not interpreted; it is shown directly.
	 * @param errorcode the error code
	 * @return the error code unchanged
	 */
	public static String getText(String errorcode) {

		return errorcode;
	}

}
