// Stand-in for the SolreVex host core (not in this repository, served by no registry): the cell editor of a link-button parameter: the link itself.
package com.solrevex.gui.properties.celleditors.value;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;

import com.solrevex.gui.tools.components.LinkButton;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeLinkButton;

public class LinkButtonValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final LinkButton button;

	public LinkButtonValueCellEditor(ParameterTypeLinkButton type) {
		button = new LinkButton(type.getAction());
	}

	@Override
	public Object getCellEditorValue() {
		return null;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return button;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return button;
	}

	@Override
	public void setOperator(Operator operator) {
	}

	@Override
	public boolean useEditorAsRenderer() {
		return true;
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}
}
