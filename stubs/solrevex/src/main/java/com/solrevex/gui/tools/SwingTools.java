// Stand-in for the SolreVex host core (not in this repository, served by no registry): small Swing helpers: error messages and icons.
package com.solrevex.gui.tools;

import java.awt.GraphicsEnvironment;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

public class SwingTools {

	/** Shows the text of the key gui.dialog.error.KEY.message with the error; logged when headless. */
	public static void showSimpleErrorMessage(String key, Throwable e, Object... arguments) {
		String message = I18N.getGUIMessage("gui.dialog.error." + key + ".message", arguments)
				+ (e != null ? "\n" + e.getMessage() : "");
		if (GraphicsEnvironment.isHeadless()) {
			LogService.getRoot().warning(message);
		} else {
			JOptionPane.showMessageDialog(null, message, I18N.getGUIMessage("gui.dialog.error.title"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/** The icon of the resource icons/NAME on the classpath; null if none. */
	public static ImageIcon createIcon(String name) {
		URL url = SwingTools.class.getClassLoader().getResource("icons/" + name);
		return url == null ? null : new ImageIcon(url);
	}
}
