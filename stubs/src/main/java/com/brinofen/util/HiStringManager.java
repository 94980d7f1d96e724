/* Stand-in for the host platform's message text manager (see README: stubs/). */
package com.brinofen.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public class HiStringManager {
	private static final HiStringManager manager = new HiStringManager();
	private final Properties texts = new Properties();

	private HiStringManager() {
		try (InputStream in = HiStringManager.class.getResourceAsStream("LocalStrings.properties")) {
			texts.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static HiStringManager getManager() {
		return manager;
	}

	public String getString(String key, Object... args) {
		String pattern = texts.getProperty(key);
		return pattern == null ? key : MessageFormat.format(pattern, args);
	}
}
