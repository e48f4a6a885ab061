// Stand-in for the SolreVex host core (not in this repository, served by no registry): a text component the search dialog can search in.
package com.solrevex.gui.dialog;

import javax.swing.text.JTextComponent;

public class SearchableJTextComponent {

	private final JTextComponent component;

	public SearchableJTextComponent(JTextComponent component) {
		this.component = component;
	}

	/** Selects the next match after the caret (from the start when there is none after it); false if none. */
	public boolean search(String pattern, boolean caseSensitive) {
		String text = component.getText();
		if (!caseSensitive) {
			text = text.toLowerCase();
			pattern = pattern.toLowerCase();
		}
		int index = text.indexOf(pattern, component.getSelectionEnd());
		if (index < 0) {
			index = text.indexOf(pattern);
		}
		if (index < 0 || pattern.isEmpty()) {
			return false;
		}
		component.select(index, index + pattern.length());
		return true;
	}
}
