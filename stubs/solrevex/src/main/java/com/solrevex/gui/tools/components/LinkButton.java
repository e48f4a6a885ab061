// Stand-in for the SolreVex host core (not in this repository, served by no registry): a button drawn as a link.
package com.solrevex.gui.tools.components;

import javax.swing.Action;
import javax.swing.JButton;

public class LinkButton extends JButton {

	private static final long serialVersionUID = 1L;

	public LinkButton(Action action) {
		super(action);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setText("<html><u>" + action.getValue(Action.NAME) + "</u></html>");
	}
}
