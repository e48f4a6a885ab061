// Stand-in for the SolreVex host core (not in this repository, served by no registry): the editor of one parameter's value in the parameter table, under the package the plug-ins import.
package com.solrevex.gui.properties.celleditors.value;

public interface PropertyValueCellEditor extends com.solrevex.gui.properties.PropertyValueCellEditor {
}
