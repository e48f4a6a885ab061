// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter shown as a link that runs an action.
package com.solrevex.parameter;

import com.solrevex.gui.tools.ResourceAction;

public class ParameterTypeLinkButton extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final transient ResourceAction action;

	public ParameterTypeLinkButton(String key, String description, ResourceAction action) {
		super(key, description);
		this.action = action;
	}

	public ResourceAction getAction() {
		return action;
	}
}
