package com.solrevex.cloud;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.operator.Operator;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.config.ConfigurationManager;

/** Builds operators as the plug-in does and places them in a process, behind the licence check. */
public final class CloudTestSupport {

	public static final File KEY_STORE = new File(System.getProperty("standin.keystore", "../stubs/cloud/standin.jks"));

	private CloudTestSupport() {
	}

	/** The operator registered under the key, in a process of its own; plug-ins and their inits are loaded once. */
	@SuppressWarnings("unchecked")
	public static <T extends Operator> T operator(String key) throws Exception {
		SolreVex.loadPlugins(null);
		Operator operator = OperatorService.createOperator(key);
		new Process().getRootOperator().getSubprocess(0).addOperator(operator);
		return (T) operator;
	}

	/** Defines the connection the user would define for the configurator type that initPlugin registered. */
	public static void connection(String typeId, String name, Map<String, String> parameters) throws Exception {
		SolreVex.loadPlugins(null);
		ConfigurationManager.getInstance().addConfigurable(typeId, name, parameters);
	}

	/**
	 * The operator the descriptor's plug-in lists under the key, made through OperatorService from its class, in a
	 * process of its own: for the second generation, whose refused init leaves its keys unregistered.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Operator> T operator(String plugin, String key) throws Exception {
		SolreVex.loadPlugins(null);
		for (URL url : Collections.list(SolreVex.class.getClassLoader().getResources(SolreVex.DESCRIPTOR))) {
			NodeList plugins = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream())
					.getElementsByTagName("plugin");
			for (int i = 0; i < plugins.getLength(); i++) {
				Element entry = (Element) plugins.item(i);
				NodeList operators = entry.getElementsByTagName("operator");
				for (int j = 0; j < operators.getLength(); j++) {
					Element operator = (Element) operators.item(j);
					if (plugin.equals(entry.getAttribute("name")) && key.equals(operator.getAttribute("key"))) {
						Operator made = OperatorService.createOperator(
								(Class<? extends Operator>) Class.forName(operator.getAttribute("class")));
						new Process().getRootOperator().getSubprocess(0).addOperator(made);
						return (T) made;
					}
				}
			}
		}
		throw new IllegalArgumentException("No operator '" + key + "' in plug-in '" + plugin + "'.");
	}
}
