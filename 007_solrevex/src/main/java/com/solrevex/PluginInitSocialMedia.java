package com.solrevex;

import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth.TwitterConfigurator;
import com.solrevex.tools.config.ConfigurationManager;

import java.security.GeneralSecurityException;

/**
 * Class to initialize the SolreVex (Studio) plugins. All methods of SolreVex's extension
 * template are present, even if they are unused. That way, it is clear that nothing was forgotten.
 *
 */
public class PluginInitSocialMedia {

	static {
		// Runs on first load of this class, so the jar check always precedes every plugin hook
		// below. A failed check makes class initialization fail.
		verifyInstallation();
	}

	/**
	 * Init plugin: Initialize configurator by delivering the class to register.
	 */
	public static void initPlugin() {
		ConfigurationManager.getInstance().register(new TwitterConfigurator());
	}

	/**
	 * Init Gui: If provided, call other gui initialization methods, otherwise just register the
	 * additional menu entries.
	 */
	public static void initGui(MainFrame mainframe) {

	}

	/**
	 * Init final checks: can be used to check licenses or to do other checks, e.g., for jar
	 * verification.
	 */
	public static void initFinalChecks() {

	}

	/**
	 * Init plugin Manager: may deliver restore methods.
	 */
	public static void initPluginManager() {

	}

	/**
	 * Show about box: could deliver an install dialog.
	 */
	public static Boolean showAboutBox() {
		// No about box is provided for this extension.
		return false;
	}

	/**
	 * Must be executed first.
	 */
	public static void verifyInstallation() {
		try {
			// Checks the registered license manager's runtime class together with the core, this
			// init class and the professional init class.
			JarVerifier.verify(new Class[] { LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitSocialMedia.class, PluginInitProfessional.class });
		} catch (GeneralSecurityException e) {
			// The checked failure is rethrown unchecked. Reached from the static block, it
			// surfaces as an ExceptionInInitializerError.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Method to decide if the extension should be shown in the tree root.
	 *
	 */
	public static Boolean useExtensionTreeRoot() {
		// The extension is not placed at the tree root.
		return false;
	}

}
