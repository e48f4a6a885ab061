// Stand-in for the SolreVex host core (not in this repository, served by no registry): GUI helpers. The stand-in opens no dialog: an error message goes to the log, its text from the GUI bundle (a missing key shows as the key).
package com.solrevex.gui.tools;

import java.util.logging.Level;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

public class SwingTools {

	public static void showSimpleErrorMessage(String key, Throwable e, Object... arguments) {
		LogService.getRoot().log(Level.SEVERE, I18N.getGUIMessage(key, arguments), e);
	}

	/** The icon of the resource icons/NAME on the classpath; null if none. */
	public static javax.swing.ImageIcon createIcon(String name) {
		java.net.URL url = SwingTools.class.getClassLoader().getResource("icons/" + name);
		return url == null ? null : new javax.swing.ImageIcon(url);
	}

	/** Lets the user choose a file to open or save, starting in the folder or at the file; null if cancelled. */
	public static java.io.File chooseFile(java.awt.Component parent, java.io.File start, boolean open, String extension,
			String description) {
		javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(start);
		chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(description, extension));
		int answer = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		return answer == javax.swing.JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
