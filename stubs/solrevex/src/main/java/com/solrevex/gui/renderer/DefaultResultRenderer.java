// Stand-in for the SolreVex host core (not in this repository, served by no registry): the renderer of result objects that draw themselves:
// it shows the component of their getVisualizationComponent(IOContainer).
package com.solrevex.gui.renderer;

import java.awt.Component;
import java.lang.reflect.Method;

import javax.swing.JLabel;

import com.solrevex.operator.IOContainer;

public class DefaultResultRenderer implements Renderer {

	@Override
	public String getName() {
		return "Result";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		try {
			Method method = renderable.getClass().getMethod("getVisualizationComponent", IOContainer.class);
			Object component = method.invoke(renderable, ioContainer);
			if (component instanceof Component) {
				return (Component) component;
			}
		} catch (ReflectiveOperationException e) {
			return new JLabel(e.toString());
		}
		return new JLabel(String.valueOf(renderable));
	}
}
