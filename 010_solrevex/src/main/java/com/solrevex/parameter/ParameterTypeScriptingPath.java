package com.solrevex.parameter;

import com.solrevex.operator.scripting.AbstractSetupTester;

/**
 * The path of a scripting language's executable, with the tester that checks it.
 */
public class ParameterTypeScriptingPath extends ParameterTypeFile {

	private static final long serialVersionUID = 1L;

	private final transient AbstractSetupTester setupTester;

	public ParameterTypeScriptingPath(String key, String description, String defaultPath, AbstractSetupTester setupTester) {
		super(key, description, null, true);
		setDefaultValue(defaultPath);
		this.setupTester = setupTester;
	}

	public AbstractSetupTester getSetupTester() {
		return setupTester;
	}
}
