package com.solrevex.gui.dialog;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.Card;
import com.solrevex.tools.I18N;

import javax.swing.Icon;

/**
 * Simple Card for a given key. Assumes that there are properties file entries for
 * gui.card.[key].title, gui.card.[key].tip and gui.card.[key].icon.
 */
public class ComponentCard implements Card {

	private String key;

	public ComponentCard(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key must not be null!");
		}
		// The stored key already carries the prefix, so getKey returns e.g. "gui.card.x" for "x",
		// and the lookups below append to it.
		this.key = "gui.card." + key;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getTitle() {
		return I18N.getGUIMessage(key + ".title");
	}

	@Override
	public String getTip() {
		return I18N.getGUIMessage(key + ".tip");
	}

	@Override
	public Icon getIcon() {
		// The icon name is read from the properties file and looked up in the 24 pixel icon
		// folder.
		return SwingTools.createIcon("24/" + I18N.getGUIMessage(key + ".icon"));
	}

	@Override
	public String getFooter() {
		return null;
	}

}
