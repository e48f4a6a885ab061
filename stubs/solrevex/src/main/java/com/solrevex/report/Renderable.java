// Stand-in for the SolreVex host core (not in this repository, served by no registry): a reportable that draws itself into a graphics context.
package com.solrevex.report;

import java.awt.Graphics;

public interface Renderable extends Reportable {

	void prepareRendering();

	void finishRendering();

	int getRenderHeight(int preferredHeight);

	int getRenderWidth(int preferredWidth);

	void render(Graphics graphics, int width, int height);
}
