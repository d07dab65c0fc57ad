/*
 * A table view fed by ClientImpl.processMessage, which calls updateByMessage on each table that
 * MessageTableMapping lists for the message's type.
 */
package com.vellanix.fo.client;

import java.util.Map;
import java.util.Vector;

import quickfix.Message;

public interface ITableUpdatable {

	void updateByMessage(Message msg);

	void updateDataRow(Vector<Object[]> data, Object[] key);


	Map<String, Message> getMakers();

	void addMakers(String key, Message msg);

	void addReport(Message inreport);

}
