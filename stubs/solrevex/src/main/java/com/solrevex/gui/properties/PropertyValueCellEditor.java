// Stand-in for the SolreVex host core (not in this repository, served by no registry): the editor of one parameter's value in the parameter table.
package com.solrevex.gui.properties;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.solrevex.operator.Operator;

public interface PropertyValueCellEditor extends TableCellEditor, TableCellRenderer {

	void setOperator(Operator operator);

	boolean useEditorAsRenderer();

	boolean rendersLabel();
}
