/*
 * Sets up Hive support in the application. On first load the static block verifies the jars of the
 * license manager class and three application classes, then registers a Hive object cell editor
 * for the Hive database and table parameter types. initPlugin registers a Hive configurator and an
 * integer setting for the Hive metadata timeout; the GUI, final-check and plugin-manager hooks
 * have empty bodies.
 */
package com.solrevex.extension;

import com.solrevex.SolreVex;
import com.solrevex.extension.hive.HiveHandler;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.HiveObjectValueCellEditor;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.hive.HiveConfigurator;
import com.solrevex.parameter.ParameterTypeHiveDatabase;
import com.solrevex.parameter.ParameterTypeHiveTable;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationManager;

import java.security.GeneralSecurityException;

/**
 * Class to initialize the SolreVex Hive extension.
 *
 */
public final class PluginInitHiveConnector {

	
	/** The hive component type*/
	public static final String HIVE = "hive";

	static {
		// A GeneralSecurityException from verification is rethrown unchecked, so class
		// initialization fails and the editor registrations below do not happen.
		try {
			JarVerifier.verify(new Class[] { LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitProfessional.class, PluginInitHiveConnector.class });
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeHiveDatabase.class, HiveObjectValueCellEditor.class);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeHiveTable.class, HiveObjectValueCellEditor.class);

	}

	private PluginInitHiveConnector() {

	}

	public static void initPlugin() {
		ConfigurationManager.getInstance().register(new HiveConfigurator());
		// Accepts 0 to Integer.MAX_VALUE seconds with default 30; HiveHandler.getMetadataTimeout
		// reads it back by the same key.
		ParameterService.registerParameter(new ParameterTypeInt(
				HiveHandler.PROPERTY_METADATA_TIMEOUT,
				"Timeout for Hive metadata queries (seconds)",
				0, Integer.MAX_VALUE, 30));
	}

	public static void initGui(MainFrame mainframe) {

	}

	public static void initFinalChecks() {

	}

	public static void initPluginManager() {
	}

	/**
	 * This determines whether Hive Connector is visible in connections
	 * combo box (in Hive Import) or as a top level connection type in
	 * connections tab.
	 */
	public static Boolean useExtensionTreeRoot() {
		// Fixed at false; no setting changes it.
		return false;
	}
	
}
