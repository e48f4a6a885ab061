package com.solrevex.extension.cloud.connectivity;

import com.solrevex.SolreVex;
import com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value.SalesForceQueryValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.ZapierURLValueCellEditor;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3ConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3Writer;
import com.solrevex.extension.cloud.connectivity.operator.dropbox.DropboxConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.dropbox.DropboxWriter;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesForceConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesForceUpdater;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesForceWriter;
import com.solrevex.extension.cloud.connectivity.operator.zapier.TriggerZapier;
import com.solrevex.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.parameter.ParameterTypeZapierURL;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.tools.config.ConfigurationManager;

import java.security.GeneralSecurityException;

/**
 * Gives information about the plugin to the SolreVex Studio core.
 */
public class PluginInitCloudConnectivity {

	static {
		// Runs once, the first time this class is initialized, so verification happens before
		// initPlugin, initGui or any other static method.
		verifyInstallation();
	}

	/**
	 * This method is called upon plugin initialization.
	 * It registers the connection configurators.
	 */
	public static void initPlugin() {
		// Registration must happen before any configuration of these types is looked up, for
		// example the Salesforce connection lookup in SalesForceQueryController.
		ConfigurationManager.getInstance().register(new SalesForceConnectionConfigurator());
		ConfigurationManager.getInstance().register(new AmazonS3ConnectionConfigurator());
		ConfigurationManager.getInstance().register(new DropboxConnectionConfigurator());
	}

	/**
	 * This method is called upon plugin initialization after the GUI is initialized.
	 * This method is intended for registering GUI components like viewers.
	 *
	 * @param mainframe mainframe
	 */
	public static void initGui(MainFrame mainframe) {
		// Cell editors are Swing components, so they are registered here, after the GUI is up, not
		// in initPlugin.
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeSalesForceQuery.class, SalesForceQueryValueCellEditor.class);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeZapierURL.class, ZapierURLValueCellEditor.class);
		// Registers the operators that write to S3, Dropbox or Salesforce or trigger Zapier with
		// the result warning prevention registry.
		ResultWarningPreventionRegistry.addOperatorClass(TriggerZapier.class);
		ResultWarningPreventionRegistry.addOperatorClass(AmazonS3Writer.class);
		ResultWarningPreventionRegistry.addOperatorClass(DropboxWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(SalesForceWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(SalesForceUpdater.class);
	}

	/**
	 * This method is called upon plugin initialization.
	 */
	public static void initFinalChecks() {
	}

	/**
	 * This method is called upon plugin initialization after the GUI is initialized.
	 * This method is intended for registering information about new plugins to the plugin manager.
	 */
	public static void initPluginManager() {
	}

	/**
	 * This method defines whether a selectable about box should be shown or not.
	 *
	 * @return false in order not to show about box
	 */
	public static Boolean showAboutBox() {
		return false;
	}

	/**
	 * Verifies the installation of the plugin using the {@link JarVerifier}.
	 */
	public static void verifyInstallation() {
		try {
			// Verifies three classes: the active license manager implementation, the core
			// SolreVex class and this plugin class.
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitCloudConnectivity.class);
		} catch (GeneralSecurityException e) {
			// Wrapped unchecked because the static initializer cannot throw checked exceptions;
			// thrown from there it surfaces as an ExceptionInInitializerError and the class stays
			// unusable.
			throw new RuntimeException(e);
		}
	}
}
