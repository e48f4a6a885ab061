// Stand-in for the SolreVex host core (not in this repository, served by no registry): the global settings of the studio: declared by plug-ins, read and changed by operators.
package com.solrevex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.parameter.ParameterChangeListener;

public class ParameterService {

	/** Where saveParameters() writes the settings. */
	public static final String PROPERTY_SETTINGS_FILE = "solrevex.settings.file";

	private static final Map<String, ParameterType> TYPES = new LinkedHashMap<>();
	private static final Map<String, String> VALUES = new LinkedHashMap<>();
	private static final List<ParameterChangeListener> LISTENERS = new ArrayList<>();

	public static synchronized void registerParameter(ParameterType type) {
		TYPES.put(type.getKey(), type);
	}

	/** The value set, else the declared default, else a system property of that name; null if none. */
	public static synchronized String getParameterValue(String key) {
		if (VALUES.containsKey(key)) {
			return VALUES.get(key);
		}
		ParameterType type = TYPES.get(key);
		if (type != null && type.getDefaultValue() != null) {
			return type.toString(type.getDefaultValue());
		}
		return System.getProperty(key);
	}

	/** Sets (null: unsets) the value and tells the listeners. */
	public static void setParameterValue(String key, String value) {
		List<ParameterChangeListener> listeners;
		synchronized (ParameterService.class) {
			if (value == null) {
				VALUES.remove(key);
			} else {
				VALUES.put(key, value);
			}
			listeners = new ArrayList<>(LISTENERS);
		}
		for (ParameterChangeListener listener : listeners) {
			listener.informParameterChanged(key, value);
		}
	}

	/** The declared keys and those given a value. */
	public static synchronized Set<String> getDefinedParameterKeys() {
		Set<String> keys = new TreeSet<>(TYPES.keySet());
		keys.addAll(VALUES.keySet());
		return keys;
	}

	public static synchronized ParameterType getParameterType(String key) {
		return TYPES.get(key);
	}

	public static synchronized void registerParameterChangeListener(ParameterChangeListener listener) {
		LISTENERS.add(listener);
	}

	/** Writes the values set to the file named by the system property solrevex.settings.file, if any. */
	public static void saveParameters() {
		String file = System.getProperty(PROPERTY_SETTINGS_FILE);
		if (file != null) {
			Properties properties = new Properties();
			synchronized (ParameterService.class) {
				properties.putAll(VALUES);
			}
			try (OutputStream out = new FileOutputStream(new File(file))) {
				properties.store(out, "SolreVex settings");
			} catch (IOException e) {
				LogService.getRoot().warning("Cannot save the settings to " + file + ": " + e.getMessage());
			}
		}
		for (ParameterChangeListener listener : new ArrayList<>(LISTENERS)) {
			listener.informParameterSaved();
		}
	}
}
