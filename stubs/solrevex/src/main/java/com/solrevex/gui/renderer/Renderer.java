// Stand-in for the SolreVex host core (not in this repository, served by no registry): draws a result object in a component.
package com.solrevex.gui.renderer;

import java.awt.Component;

import com.solrevex.operator.IOContainer;

public interface Renderer {

	String getName();

	Component getVisualizationComponent(Object renderable, IOContainer ioContainer);
}
