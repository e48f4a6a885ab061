// Stand-in for the SolreVex host core (not in this repository, served by no registry): GUI helpers. The stand-in opens no dialog: an error message goes to the log, its text from the GUI bundle (a missing key shows as the key).
package com.solrevex.gui.tools;

import java.awt.Component;
import java.io.File;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

public class SwingTools {

	public static void showSimpleErrorMessage(String key, Throwable e, Object... arguments) {
		LogService.getRoot().log(Level.SEVERE, I18N.getGUIMessage(key, arguments), e);
	}

	/** A file chosen in a dialog (open or save), or null when cancelled. */
	public static File chooseFile(Component parent, File initialFile, boolean open, String extension,
			String extensionDescription) {
		JFileChooser chooser = new JFileChooser(initialFile);
		if (extension != null) {
			chooser.setFileFilter(new FileNameExtensionFilter(extensionDescription, extension));
		}
		int answer = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
