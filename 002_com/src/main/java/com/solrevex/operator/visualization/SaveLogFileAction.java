/*
 * Swing action that passes the user's click to the viewer's saveLog, shown with a disk icon of the
 * given size.
 */
package com.solrevex.operator.visualization;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.solrevex.gui.tools.IconSize;
import com.solrevex.gui.tools.SwingTools;

/**
 * Saves the text of the viewer to a file the user chooses.
 */
public class SaveLogFileAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final TextViewer viewer;

	public SaveLogFileAction(TextViewer viewer, IconSize size) {
		// The icon path is the size's string followed by the file name, so the IconSize picks the
		// icon directory.
		super("Save text...", SwingTools.createIcon(size.getSize() + "/disk_blue.png"));
		this.viewer = viewer;
		putValue(SHORT_DESCRIPTION, "Save the text to a file");
	}

	public void actionPerformed(ActionEvent e) {
		viewer.saveLog();
	}
}
