/*
 * Swing action that annotates the current text selection with a fixed class by handing that class
 * to a TextViewer when it is triggered.
 */
package com.solrevex.operator.visualization;

import com.solrevex.gui.tools.IconSize;
import com.solrevex.gui.tools.SwingTools;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class AnnotationAction extends AbstractAction {

	/**
	 * Marks the current selection as annotated
	 */

	private static final long serialVersionUID = 5853959993751513209L;

	private static final String ICON_NAME = "eraser.png";

	private static final Icon[] ICONS = new Icon[IconSize.values().length];

	static {
		int counter = 0;
		for (IconSize size : IconSize.values()) {
			ICONS[counter++] = SwingTools.createIcon("icons/" + size.getSize() + "/" + ICON_NAME);
		}
	}

	private int annotationClass;

	private TextViewer loggingViewer;

	public AnnotationAction(TextViewer loggingViewer, String label, int annotationClass, IconSize size) {
		super(label, ICONS[size.ordinal()]);
		this.loggingViewer = loggingViewer;
		this.annotationClass = annotationClass;
		this.putValue(SHORT_DESCRIPTION, "Annotate part of text as " + label);
		this.putValue(MNEMONIC_KEY, KeyEvent.VK_M);
	}

	/**
	 * All work is delegated to the viewer; the action keeps no selection state of its own.
	 */
	public void actionPerformed(ActionEvent e) {
		loggingViewer.annotate(annotationClass);
	}

}
