/*
 * Builds a JSON-like object string from a string map. Each key is written unquoted, and each value
 * goes through wrapJsonValue. That method quotes the value, and it escapes backslashes and quotes
 * only when the value holds a colon, comma or quote. For example, {a=x} becomes {a:"x",} and then
 * the trailing comma is swapped to give {a:"x"}.
 */
package com.vellanix.fo.util.json;

import java.util.Map;

public class JsonUtils {

	private static final String QUOTE_TEMPLATE = "\"%s\"";
	
	public static String toJson(Map<String, String> msg) {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("{");
		
		if (msg != null)
		for (String k : msg.keySet())
			sb.append(k).append(":").append(wrapJsonValue(msg.get(k))).append(",");
		
		// Replace the trailing comma, or close an empty object.
		if (sb.length() > 1)
			sb.setCharAt(sb.length() - 1, '}');
		else
			sb.append('}');
		
		return sb.toString();
	}
	
	public static String wrapJsonValue(String value) {
		
		// Null or empty values come back unquoted, so toJson appends the text null or nothing
		// after the colon.
		if (value == null || "".equals(value)) {
			return value;
		} else {
			if (value.indexOf(":") < 0
				&& value.indexOf(",") < 0
				&& value.indexOf("\"") < 0) {
				return String.format(QUOTE_TEMPLATE, value);
			} else {
				return String.format(QUOTE_TEMPLATE, value.replace("\\", "\\\\").replace("\"", "\\\""));
			}
		}
	}

	
}
