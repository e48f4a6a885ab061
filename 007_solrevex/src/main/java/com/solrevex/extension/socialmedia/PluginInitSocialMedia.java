package com.solrevex.extension.socialmedia;

import com.solrevex.SolreVex;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth.TwitterConfigurator;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.tools.config.ConfigurationManager;

import java.security.GeneralSecurityException;

/**
 * Class to initialize the SolreVex (Studio) plugins. All methods of SolreVex's extension
 * template are present, even if they are unused. That way, it is clear that nothing was forgotten.
 *
 */
public class PluginInitSocialMedia {

	static {
		// Executed when the class is loaded, before initPlugin or any other hook. Operator classes
		// also call it from their own static blocks.
		verifyInstallation();
	}

	/**
	 * Init plugin: Initialize configurator by delivering the class to register.
	 */
	public static void initPlugin() {
		// The configurator is registered here, so connections can be looked up by type later.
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
		return false;
	}

	/**
	 * Must be executed first.
	 */
	public static void verifyInstallation() {
		try {
			// The license manager class comes from the currently registered instance, not from a
			// fixed class. This line therefore depends on that registry state.
			JarVerifier.verify(new Class[] { LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitSocialMedia.class, PluginInitProfessional.class });
		} catch (GeneralSecurityException e) {
			// Wrapped unchecked because callers, including static initializers, do not declare
			// security exceptions. A static initializer turns it into an initialization error.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Method to decide if the extension should be shown in the tree root.
	 *
	 */
	public static Boolean useExtensionTreeRoot() {
		return false;
	}

}
