package com.solrevex;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.SalesForceQueryValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.ZapierURLValueCellEditor;
import com.solrevex.operator.amazon.s3.AmazonS3ConnectionConfigurator;
import com.solrevex.operator.dropbox.DropboxConnectionConfigurator;
import com.solrevex.operator.salesforce.SalesForceConnectionConfigurator;
import com.solrevex.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.parameter.ParameterTypeZapierURL;
import com.solrevex.tools.config.ConfigurationManager;

/**
 * Gives information about the plugin to the SolreVex Studio core.
 *
 */
public class PluginInitCloudConnectivity {

    /**
     * This method is called upon plugin initialization.
     * It registers the connection configurators.
     */
    public static void initPlugin() {
        // These registrations run before any GUI exists, so connection configurations of these
        // types must not be looked up before initPlugin has run.
        ConfigurationManager.getInstance().register(new SalesForceConnectionConfigurator());
        ConfigurationManager.getInstance().register(new AmazonS3ConnectionConfigurator());
        ConfigurationManager.getInstance().register(new DropboxConnectionConfigurator());
    }

    /**
     * This method is called upon plugin initialization after the GUI is initialized.
     * This method is intended for registering GUI components like viewers.
     * @param mainframe mainframe
     */
    public static void initGui(MainFrame mainframe) {
        // Maps each custom parameter type to the cell editor class the property panel uses for it;
        // this needs the GUI, so it lives in initGui rather than initPlugin.
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeSalesForceQuery.class, SalesForceQueryValueCellEditor.class);
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeZapierURL.class, ZapierURLValueCellEditor.class);
    }

    /**
     * This method is called upon plugin initialization.
     */
    public static void initFinalChecks() {}

    /**
     * This method is called upon plugin initialization after the GUI is initialized.
     * This method is intended for registering information about new plugins to the plugin manager.
     */
    public static void initPluginManager() {}

    /**
     * This method defines whether a selectable about box should be shown or not.
     *
     * @return false in order not to show about box
     */
    public static Boolean showAboutBox() {
        // Returns a boxed Boolean; false means no about box is shown.
        return false;
    }
}
