// Stand-in for the SolreVex host core (not in this repository, served by no registry): draws a result as its text.
package com.solrevex.gui.renderer;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.solrevex.operator.IOContainer;
import com.solrevex.operator.ResultObjectAdapter;

public class DefaultTextRenderer implements Renderer {

	@Override
	public String getName() {
		return "Text View";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		JTextArea text = new JTextArea(renderable instanceof ResultObjectAdapter
				? ((ResultObjectAdapter) renderable).toResultString() : String.valueOf(renderable));
		text.setEditable(false);
		return new JScrollPane(text);
	}
}
