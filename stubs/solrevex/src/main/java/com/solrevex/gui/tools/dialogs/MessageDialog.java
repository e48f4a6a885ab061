// Stand-in for the SolreVex host core (not in this repository, served by no registry): a message dialog whose title and text come from the GUI texts ("gui.dialog.<key>.title/message"),
// with an extra component below the text.
package com.solrevex.gui.tools.dialogs;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

import com.solrevex.gui.MainFrame;
import com.solrevex.tools.I18N;

public class MessageDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public MessageDialog(String key, JComponent component, Object... arguments) {
		super(MainFrame.getApplicationFrame(), I18N.getGUIMessage("gui.dialog." + key + ".title"), true);
		getContentPane().add(new JLabel(I18N.getGUIMessage("gui.dialog." + key + ".message", arguments)), BorderLayout.CENTER);
		getContentPane().add(component, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}
}
