/*
 * Holds a numeric id and its text, the pair MCommandUtils joins and splits.
 */
package com.vellanix.fo.mserver.codec;

public class MMessage {
	public int id;

	public String message;

	public MMessage(int position, String msg) {
		this.id = position;
		this.message = msg;
	}
}
