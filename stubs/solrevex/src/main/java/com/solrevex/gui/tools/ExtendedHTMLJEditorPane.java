// Stand-in for the SolreVex host core (not in this repository, served by no registry): a read-only editor pane for HTML text.
package com.solrevex.gui.tools;

import javax.swing.JEditorPane;

public class ExtendedHTMLJEditorPane extends JEditorPane {

	private static final long serialVersionUID = 1L;

	public ExtendedHTMLJEditorPane(String type, String text) {
		super(type, text);
		setEditable(false);
	}
}
