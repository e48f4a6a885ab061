// Stand-in for the SolreVex host core (not in this repository, served by no registry): a card of a card-style chooser.
package com.solrevex.gui.tools.components;

import javax.swing.Icon;

public interface Card {

	String getKey();

	String getTitle();

	String getTip();

	Icon getIcon();

	String getFooter();
}
