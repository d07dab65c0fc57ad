/*
 * Identifies a position by its symbol, account and trader id.
 */
package com.vellanix.fo.client;

public interface PositionKey {

	String getSymbol();

	String getAccount();

	String getTraderId();
}
