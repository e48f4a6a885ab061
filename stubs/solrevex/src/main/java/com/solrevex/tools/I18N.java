// Stand-in for the SolreVex host core (not in this repository, served by no registry): texts for the user. Messages come from the bundles that the parts ship as
// i18n/GUI.properties and i18n/Errors.properties on the classpath (all of them merged); a missing key is
// shown as the key.
package com.solrevex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Serves user texts from two bundles, each built once under the class lock by merging, as UTF-8,
 * every i18n/GUI.properties or i18n/Errors.properties on the classpath; later files overwrite
 * earlier keys, and a missing key yields null or the key itself.
 */
public class I18N {

	private static ResourceBundle guiBundle;
	private static ResourceBundle errorBundle;

	public static synchronized ResourceBundle getGUIBundle() {
		if (guiBundle == null) {
			guiBundle = merged("i18n/GUI.properties");
		}
		return guiBundle;
	}

	public static synchronized ResourceBundle getErrorBundle() {
		if (errorBundle == null) {
			errorBundle = merged("i18n/Errors.properties");
		}
		return errorBundle;
	}

	public static String getGUIMessage(String key, Object... arguments) {
		return getMessage(getGUIBundle(), key, arguments);
	}

	public static String getGUIMessageOrNull(String key, Object... arguments) {
		return getMessageOrNull(getGUIBundle(), key, arguments);
	}

	public static String getErrorMessage(String key, Object... arguments) {
		return getMessage(getErrorBundle(), key, arguments);
	}

	public static String getMessage(ResourceBundle bundle, String key, Object... arguments) {
		String text = getMessageOrNull(bundle, key, arguments);
		return text != null ? text : key;
	}

	public static String getMessageOrNull(ResourceBundle bundle, String key, Object... arguments) {
		if (bundle == null) {
			return null;
		}
		try {
			String text = bundle.getString(key);
			return arguments == null || arguments.length == 0 ? text : MessageFormat.format(text, arguments);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	private static ResourceBundle merged(String resource) {
		Properties properties = new Properties();
		try {
			Enumeration<URL> urls = I18N.class.getClassLoader().getResources(resource);
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			}
		} catch (IOException e) {
			LogService.getRoot().warning("Cannot read " + resource + ": " + e);
		}
		return new ResourceBundle() {

			@Override
			protected Object handleGetObject(String key) {
				return properties.getProperty(key);
			}

			@Override
			public Enumeration<String> getKeys() {
				return Collections.enumeration(properties.stringPropertyNames());
			}
		};
	}
}
