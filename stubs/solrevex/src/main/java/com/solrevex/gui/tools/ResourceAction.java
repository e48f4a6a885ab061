// Stand-in for the SolreVex host core (not in this repository, served by no registry): a Swing action whose name and tip come from gui.action.KEY.label / .tip.
package com.solrevex.gui.tools;

import javax.swing.AbstractAction;
import javax.swing.Action;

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
		putValue(Action.SHORT_DESCRIPTION, I18N.getGUIMessage("gui.action." + key + ".tip", arguments));
	}

	public String getKey() {
		return key;
	}
}
