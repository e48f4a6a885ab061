/*
 * Registers the R scripting extension's settings and editors and keeps them in step with the R
 * setup check. A static block verifies the jars of the license manager and of several classes
 * before any method here can run. initPlugin registers a hidden initialization flag and the R path
 * setting. initGui binds cell editors for path and link-button settings. initPluginManager
 * installs a change listener for the path and runs a one-time path autodetection, driven by the
 * flag from initPlugin.
 */
package com.solrevex;

import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.LinkButtonValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.ScriptingPathValueCellEditor;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.scripting.r.RSetupTester;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeLinkButton;
import com.solrevex.parameter.ParameterTypeScriptingPath;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.parameter.ParameterChangeListener;

import java.security.GeneralSecurityException;

/**
 * Main class to initialize the scripting extension using the extension system provided by the
 * SolreVex Core.
 */
public final class PluginInitRScripting {

    /**
     * The path to the R executable.
     */
    public static final String PROPERTY_R_PATH = "solrevex.r_scripting.path";

    /**
     * Indicates whether the Scripting extension has been initialized. This is used to enable
     * automatic detection of the R executable's path without triggering it each time the application
     * is started.
     */
    public static final String PROPERTY_INITIALIZED = "solrevex.r_scripting.initialized";

    static {
        // If verification throws, the wrapped RuntimeException makes class initialization fail, so
        // none of the static init methods below can be used.
        try {
            JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitProfessional.class, PluginInitRScripting.class);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private PluginInitRScripting() {
        // nothing to do here
    }

    public static void initPlugin() {
        // The flag defaults to false so that a fresh configuration triggers autodetection in
        // initPluginManager, and it is marked hidden.
        ParameterTypeBoolean initialized = new ParameterTypeBoolean(PROPERTY_INITIALIZED, "Has the extension been initialized?", false);
        initialized.setHidden(true);
        ParameterService.registerParameter(initialized);

        // The default is a fixed Windows path on Windows and the bare command name elsewhere;
        // RSetupTester.INSTANCE is passed as the setup tester attached to the path setting.
        boolean isWindows = SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS;
        ParameterService.registerParameter(
                new ParameterTypeScriptingPath(PROPERTY_R_PATH, "The path to the R installation", isWindows ? "C:/R/Rscript.exe" : "Rscript", RSetupTester.INSTANCE)
        );
    }

    public static void initGui(final MainFrame mainframe) {
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeScriptingPath.class, ScriptingPathValueCellEditor.class);
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeLinkButton.class, LinkButtonValueCellEditor.class);
    }

    public static void initFinalChecks() {
        // nothing to do here
    }

    public static Boolean useExtensionTreeRoot() {
        return false;
    }

    public static void initPluginManager() {
        ParameterService.registerParameterChangeListener(new ParameterChangeListener() {

            @Override
            public void informParameterSaved() {
            }

            @Override
            public void informParameterChanged(final String key, final String value) {
                // Only changes to the R path matter. The tester's cache is cleared so that later
                // checks use the new path, and if a GUI main frame exists, every operator of the
                // open process is re-checked.
                if (PROPERTY_R_PATH.equals(key)) {
                    RSetupTester.INSTANCE.resetCache();
                    MainFrame mainFrame = SolreVexGUI.getMainFrame();
                    if (mainFrame != null) {
                        mainFrame.getProcess().getRootOperator().checkAll();
                    }
                }
            }
        });
        // autodetect R executable path for non-headless applications
        if (!Boolean.parseBoolean(ParameterService.getParameterValue(PROPERTY_INITIALIZED))) {
            // Headless runs skip detection, yet the flag below is still set, so a later run with a
            // GUI will not autodetect either.
            if (!SolreVex.getExecutionMode().isHeadless()) {
                RSetupTester.INSTANCE.autodetectPath();
            }
            // Saving right away persists the flag, so detection is not repeated on each start once
            // this branch has run.
            ParameterService.setParameterValue(PROPERTY_INITIALIZED, String.valueOf(true));
            ParameterService.saveParameters();
        }
    }
}
