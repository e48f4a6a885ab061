// Stand-in for the SolreVex host core (not in this repository, served by no registry): makes the editor of one connection type.
package com.solrevex.connection.gui;

import java.awt.Window;

import javax.swing.JComponent;

import com.solrevex.connection.ConnectionInformation;

public interface ConnectionGUIProvider {

	JComponent edit(Window parent, ConnectionInformation connection, boolean editable);
}
