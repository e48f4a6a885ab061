// Stand-in for the SolreVex host core (not in this repository, served by no registry): the colours of plotted points: a value in [0, 1] from blue to red.
package com.solrevex.gui.plotter;

import java.awt.Color;

public class ColorProvider {

	public Color getPointColor(double value) {
		float v = (float) Math.max(0, Math.min(1, value));
		return Color.getHSBColor((1 - v) * 2f / 3f, 0.8f, 0.9f);
	}
}
