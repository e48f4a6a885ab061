// Stand-in for the SolreVex host core (not in this repository, served by no registry): GUI helpers: icons from the classpath, a file chooser, error messages.
package com.solrevex.gui.tools;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SwingTools {

	/** The icon at the path on the classpath; null where there is none. */
	public static ImageIcon createIcon(String path) {
		URL url = SwingTools.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}

	/** Lets the user choose a file to open or save, starting in the folder or at the file; null if cancelled. */
	public static File chooseFile(Component parent, File start, boolean open, String extension, String description) {
		JFileChooser chooser = new JFileChooser(start);
		chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
		int answer = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	public static void showSimpleErrorMessage(String message, Throwable error) {
		String text = message + (error == null ? "" : " " + error);
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(text);
		} else {
			JOptionPane.showMessageDialog(null, text, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
