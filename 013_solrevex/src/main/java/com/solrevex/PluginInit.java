/*
 * Four static hooks with empty bodies, so calling any of them has no effect.
 */
package com.solrevex;

import com.solrevex.gui.MainFrame;

public class PluginInit {

	public static void initPlugin() {

	}

	public static void initGui(MainFrame mainframe) {

	}

	public static void initFinalChecks() {

	}

	public static void initPluginManager() {

	}

}
