// Stand-in for the SolreVex host core (not in this repository, served by no registry): a Swing action named by a key of the GUI texts ("gui.action.<key>.label").
package com.solrevex.gui.tools;

import javax.swing.AbstractAction;

import com.solrevex.tools.I18N;

public abstract class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final String key;

	public ResourceAction(String key, Object... arguments) {
		this(false, key, arguments);
	}

	public ResourceAction(boolean smallIcon, String key, Object... arguments) {
		super(I18N.getGUIMessage("gui.action." + key + ".label", arguments));
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
