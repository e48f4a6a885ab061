// Stand-in for the SolreVex host core (not in this repository, served by no registry): a scroll pane of the studio's look.
package com.solrevex.gui.tools;

import java.awt.Component;

import javax.swing.JScrollPane;

public class ExtendedJScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	public ExtendedJScrollPane(Component view) {
		super(view);
		getVerticalScrollBar().setUnitIncrement(10);
	}
}
