package com.solrevex;

import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth.TwitterConfigurator;
import com.solrevex.tools.config.ConfigurationManager;

import java.security.GeneralSecurityException;

public class PluginInitSocialMedia {

	static {
        // Runs the installation check as soon as the class is loaded, so a failed check stops the
        // extension before initPlugin registers anything.
        PluginInitSocialMedia.verifyInstallation();
	}
   /**
    * This method will be invoked after all core components are initialized and can be used to
    * register things like additional operators, renderers, and so on.
    */
   public static void initPlugin() {
      // Registers the connection configurator with the configuration manager, where operators look
      // up their connections of type "twitter".
      ConfigurationManager.getInstance().register(new TwitterConfigurator());
   }

   /**
    * Additional GUI elements can be initialized here. This method is invoked at the very end of the
    * initialization of the main frame.
    */
   public static void initGui(MainFrame mainframe) {
   }

   /**
    * This method will be invoked after all core components and all other plugins are initialized.
    */
   public static void initFinalChecks() {}


   public static void initPluginManager(){

   }


   /**
    * Will be invoked before showing the about box and after the last plugin was initialized.
    */
   public static Boolean showAboutBox() {

      return false;
   }

   /**
    * @return always false, this extension does not use an extension tree root.
    */
   public static Boolean useExtensionTreeRoot() {
      return false;
   }

   /**
    * Verifies the code sources of the license manager, the core and this extension.
    * A runtime exception is thrown if the verification fails.
    */
   public static void verifyInstallation() {
      try {
    	  // Checks the code sources of the registered license manager's class, the core and this
    	  // extension. The checked exception is rethrown unchecked so it can leave the static
    	  // initializer.
    	  JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(),SolreVex.class,PluginInitSocialMedia.class);
      } catch (GeneralSecurityException e) {
         throw  new RuntimeException(e);
      }
   }
}
