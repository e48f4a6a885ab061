// Stand-in for the SolreVex host core (not in this repository, served by no registry): the studio's GUI entry: the main window.
package com.solrevex.gui;

public class SolreVexGUI {

	public static MainFrame getMainFrame() {
		return MainFrame.getApplicationFrame();
	}
}
