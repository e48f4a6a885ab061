/*
 * Provides four static plugin initialization hooks, all with empty bodies, so calling any of them
 * has no effect.
 */
package com.solrevex;

import com.solrevex.gui.MainFrame;

public class PluginInitSubspaceClustering {

	public static void initPlugin() {
	}

	public static void initGui(MainFrame mainframe) {
	}

	/**
	 * Performs final checks.
	 */
	public static void initFinalChecks() {

	}

	public static void initPluginManager() {

	}

}
