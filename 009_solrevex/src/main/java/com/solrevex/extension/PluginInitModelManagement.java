package com.solrevex.extension;

import com.solrevex.gui.MainFrame;

/**
 * Initialization hooks of the extension.
 */
public final class PluginInitModelManagement {

    /**
     * Holds only static hooks, so the constructor is private and no instance of this class is ever
     * created.
     */
    private PluginInitModelManagement() {
        // empty
    }

    /**
     * Plugin initialization hook. Does nothing.
     */
    public static void initPlugin() {
    }

    /**
     * GUI initialization hook. Does nothing.
     */
    public static void initGui(MainFrame mainframe) {
    }

    /**
     * Final checks hook. Does nothing.
     */
    public static void initFinalChecks() {
    }

    /**
     * Plugin manager hook. Does nothing.
     */
    public static void initPluginManager() {
    }
}
