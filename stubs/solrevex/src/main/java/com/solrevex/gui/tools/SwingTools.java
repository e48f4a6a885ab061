// Stand-in for the SolreVex host core (not in this repository, served by no registry): GUI helpers: file choosing, message dialogs, dialog icons. An error message goes to the log, its text from the GUI bundle (a missing key shows as the key).
package com.solrevex.gui.tools;

import java.awt.Component;
import java.io.File;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.solrevex.gui.MainFrame;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

public class SwingTools {

	public static void showSimpleErrorMessage(String key, Throwable e, Object... arguments) {
		LogService.getRoot().log(Level.SEVERE, I18N.getGUIMessage(key, arguments), e);
	}

	/** Shows a file chooser for the extensions; the chosen file, or null when cancelled. */
	public static File chooseFile(Component parent, String i18nKey, File initialFile, boolean open,
			boolean onlyDirectory, String[] fileExtensions, String[] extensionDescriptions, boolean acceptAllFiles) {
		JFileChooser chooser = new JFileChooser();
		if (initialFile != null) {
			chooser.setSelectedFile(initialFile);
		}
		chooser.setFileSelectionMode(onlyDirectory ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		chooser.setAcceptAllFileFilterUsed(acceptAllFiles);
		for (int i = 0; fileExtensions != null && i < fileExtensions.length; i++) {
			chooser.addChoosableFileFilter(new FileNameExtensionFilter(extensionDescriptions[i], fileExtensions[i]));
		}
		int answer = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/** Shows the message of the GUI texts "gui.dialog.<key>.message" in a dialog titled by ".title". */
	public static void showMessageDialog(String key, Object... arguments) {
		JOptionPane.showMessageDialog(MainFrame.getApplicationFrame(), I18N.getGUIMessage("gui.dialog." + key + ".message", arguments),
				I18N.getGUIMessage("gui.dialog." + key + ".title"), JOptionPane.INFORMATION_MESSAGE);
	}

	/** The stand-in has no icon of its own: the dialog keeps the platform's. */
	public static void setDialogIcon(JDialog dialog) {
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
