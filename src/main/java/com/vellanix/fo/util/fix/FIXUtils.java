package com.vellanix.fo.util.fix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quickfix.ConfigError;
import quickfix.DataDictionary;
import quickfix.Field;
import quickfix.FieldMap;
import quickfix.Group;
import quickfix.InvalidMessage;
import quickfix.Message;

/**
 * FIX message helpers over a data dictionary.
 */
public final class FIXUtils {

	private static String DICT_PATH = "FIX44.xml";
	private static DataDictionary sDictionary;

	private FIXUtils() {
	}

	/**
	 * Sets the data dictionary file (a file path or a classpath resource such as {@code FIX44.xml}).
	 */
	public static synchronized void setDICT_PATH(String inPath) {
		if (!inPath.equals(DICT_PATH)) {
			sDictionary = null;
		}
		DICT_PATH = inPath;
	}

	private static synchronized DataDictionary getDictionary() throws ConfigError {
		if (sDictionary == null) {
			sDictionary = new DataDictionary(DICT_PATH);
		}
		return sDictionary;
	}

	/**
	 * Parses a FIX text, reading its repeating groups through the dictionary, without validation.
	 */
	public static Message parseMessage(String inText) throws InvalidMessage, ConfigError {
		return new Message(inText, getDictionary(), false);
	}

	/**
	 * Turns a message into maps keyed by the dictionary's field names (the tag where it has none):
	 * first one map of the message's own header, body and trailer fields, then one map per
	 * repeating-group entry, in order.
	 */
	public static List<Map<String, String>> getListMessageMap(Message inMessage) throws ConfigError {
		DataDictionary dictionary = getDictionary();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> own = new LinkedHashMap<String, String>();
		list.add(own);
		for (FieldMap part : new FieldMap[] {inMessage.getHeader(), inMessage, inMessage.getTrailer()}) {
			putFields(dictionary, part, own);
			addGroups(dictionary, part, list);
		}
		return list;
	}

	private static void putFields(DataDictionary inDictionary, FieldMap inFields, Map<String, String> outMap) {
		Iterator<Field<?>> fields = inFields.iterator();
		while (fields.hasNext()) {
			Field<?> field = fields.next();
			String name = inDictionary.getFieldName(field.getTag());
			outMap.put(name != null ? name : String.valueOf(field.getTag()), String.valueOf(field.getObject()));
		}
	}

	private static void addGroups(DataDictionary inDictionary, FieldMap inFields, List<Map<String, String>> outList) {
		Iterator<Integer> groupTags = inFields.groupKeyIterator();
		while (groupTags.hasNext()) {
			for (Group group : inFields.getGroups(groupTags.next())) {
				Map<String, String> entry = new LinkedHashMap<String, String>();
				putFields(inDictionary, group, entry);
				outList.add(entry);
				addGroups(inDictionary, group, outList);
			}
		}
	}
}
