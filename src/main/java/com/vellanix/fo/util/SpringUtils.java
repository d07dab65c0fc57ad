package com.vellanix.fo.util;

import org.springframework.context.support.StaticApplicationContext;

/**
 * Spring context helpers.
 */
public final class SpringUtils {

	private SpringUtils() {
	}

	/**
	 * Registers a {@code String} bean, so that child contexts can refer to it by name.
	 *
	 * @param inContext the context to register in
	 * @param inName the bean name
	 * @param inValue the bean value
	 */
	public static void addStringBean(StaticApplicationContext inContext, String inName, String inValue) {
		inContext.getBeanFactory().registerSingleton(inName, inValue);
	}
}
