// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of renderers that can also give a reportable form of the object.
package com.solrevex.gui.renderer;

import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

public abstract class AbstractRenderer implements Renderer {

	public abstract Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight);

	@Override
	public String toString() {
		return getName();
	}
}
