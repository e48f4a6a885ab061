package com.solrevex.operator.bigdata.runner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Gives lazy single-instance access to key-value settings loaded from hadoop-mouse.properties on
 * the classpath. get with a default returns the default only when the key is absent, so a key that
 * is present with an empty value yields that empty value.
 */
public class MouseProperties {

	private static Properties props;
	private static MouseProperties instance;

	public static MouseProperties getInstance(){
		if (instance == null) {
			instance = new MouseProperties();
		}
		return instance;
	}

	public MouseProperties() {
		this.props = new Properties();
		try (InputStream in = MouseProperties.class.getClassLoader()
					.getResourceAsStream("hadoop-mouse.properties")) {
			MouseProperties.props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public  String get(String key, String defaultValue) {
		if (!props.containsKey(key))
			return defaultValue;
		else
			return get(key);
	}

	public  String get(String key) {
		return props.getProperty(key);
	}



}
