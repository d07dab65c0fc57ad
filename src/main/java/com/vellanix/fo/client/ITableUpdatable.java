package com.vellanix.fo.client;

import java.util.Map;
import java.util.Vector;

import quickfix.Message;

public interface ITableUpdatable {

	void updateByMessage(Message status);

	void updateDataRow(Vector<Object[]> data, Object[] toarray);


	Map<String, Message> getMakers();

	void addMakers(String string, Message inClOrdID);

	void addReport(Message incerp);

}
