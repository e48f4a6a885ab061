package com.solrevex.cloud;

import java.io.File;
import java.util.Map;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.operator.Operator;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.config.ConfigurationManager;

/** Builds operators as the plug-in does and places them in a process, behind the licence check. */
final class CloudTestSupport {

	static final File KEY_STORE = new File(System.getProperty("standin.keystore", "../stubs/cloud/standin.jks"));

	private CloudTestSupport() {
	}

	/** The operator registered under the key, in a process of its own; plug-ins and their inits are loaded once. */
	@SuppressWarnings("unchecked")
	static <T extends Operator> T operator(String key) throws Exception {
		SolreVex.loadPlugins(null);
		Operator operator = OperatorService.createOperator(key);
		new Process().getRootOperator().getSubprocess(0).addOperator(operator);
		return (T) operator;
	}

	/** Defines the connection the user would define for the configurator type that initPlugin registered. */
	static void connection(String typeId, String name, Map<String, String> parameters) throws Exception {
		SolreVex.loadPlugins(null);
		ConfigurationManager.getInstance().addConfigurable(typeId, name, parameters);
	}
}
