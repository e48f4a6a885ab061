/*
 * Swing action that passes the user's click straight to the viewer's performSearch, shown with a
 * find icon of the given size.
 */
package com.solrevex.operator.visualization;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.solrevex.gui.tools.IconSize;
import com.solrevex.gui.tools.SwingTools;

/**
 * Opens the search dialog on the text of the viewer.
 */
public class LoggingSearchAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final TextViewer viewer;

	public LoggingSearchAction(TextViewer viewer, IconSize size) {
		// The icon path is the size's string followed by the file name, so the IconSize picks the
		// icon directory.
		super("Search...", SwingTools.createIcon(size.getSize() + "/find.png"));
		this.viewer = viewer;
		putValue(SHORT_DESCRIPTION, "Search in the text");
	}

	public void actionPerformed(ActionEvent e) {
		viewer.performSearch();
	}
}
