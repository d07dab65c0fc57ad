/*
 * Fills locale-specific message templates from the resource bundle named by the provider id, using
 * String.format with the caller's parameters. Each locale's bundle is loaded on first use and then
 * reused from a map.
 */
package com.vellanix.fo.util.messages;

import com.vellanix.fo.util.log.SLF4JLoggerProxy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class MessageBase {
	private final String MESSAGE_NOT_FOUND = "NF";
	private final String PROVIDER_ID;
	
	private Map<Locale, ResourceBundle> bundles;

	public MessageBase(String providerId) {
		bundles = new HashMap<Locale, ResourceBundle>();
		PROVIDER_ID = providerId;
	}
	
	private ResourceBundle getBundle(Locale locale) {
		
		if (!bundles.containsKey(locale)) {
			bundles.put(locale, ResourceBundle.getBundle(PROVIDER_ID, locale));
		}

		return bundles.get(locale);
	}		

	public String getText(Locale locale, String messageId, Object... params) {
		String msg = MESSAGE_NOT_FOUND;
		
		try {
		
			msg = String.format(getBundle(locale).getString(messageId), params);
		
		} catch (Exception e) {
			// Any failure is logged and the caller receives the literal NF. Failures include a
			// missing bundle or key, or parameters that don't fit the template.
			SLF4JLoggerProxy.error(this, e);
		}

		return msg;
	}

	
}
