/*
 * A Swing cell editor for a parameter that refers to another operator's parameter, shown as two
 * combo boxes side by side. setOperator must be called first: it stores the edited operator and
 * fills the first box with the other operators of its process, sorted by name. A change of
 * operator selection fires a listener that refills the second box with that operator's sorted
 * parameter keys. setValue parses a stored reference and selects both parts, and
 * getCellEditorValue joins the current selections back into the reference string.
 */
package com.solrevex.operator.tools;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;

import java.awt.GridLayout;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Edits an OPERATOR.parameter.NAME reference: one combo box of the process's operators, one of the
 * chosen operator's parameters. The cell value is the escaped reference of
 * ParameterTypeParameter.transformOperatorValueSelection2String.
 */
public class OperatorParameterValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JPanel panel = new JPanel(new GridLayout(1, 2));
	private final JComboBox<String> operatorCombo = new JComboBox<>();
	private final JComboBox<String> parameterCombo = new JComboBox<>();
	private Operator operator;

	public OperatorParameterValueCellEditor(ParameterTypeParameter type) {
		panel.add(operatorCombo);
		panel.add(parameterCombo);
		operatorCombo.addActionListener(e -> fillParameters());
	}

	/** Lists the other operators of the operator's process. */
	public void setOperator(Operator operator) {
		// Stored before the combo is refilled, because adding items fires fillParameters, which
		// reads this field.
		this.operator = operator;
		Vector<String> names = new Vector<>();
		if (operator.getProcess() != null) {
			for (Operator other : operator.getProcess().getAllOperators()) {
				// Compared by identity, so the edited operator is left out of its own list.
				if (other != operator) {
					names.add(other.getName());
				}
			}
		}
		Collections.sort(names);
		operatorCombo.removeAllItems();
		for (String name : names) {
			operatorCombo.addItem(name);
		}
	}

	private void fillParameters() {
		parameterCombo.removeAllItems();
		String name = (String) operatorCombo.getSelectedItem();
		// Without a selected name or a process, the parameter box stays empty.
		Operator selected = name == null || operator.getProcess() == null ? null : operator.getProcess().getOperator(name);
		if (selected != null) {
			Vector<String> keys = new Vector<>(selected.getParameters().getKeys());
			Collections.sort(keys);
			for (String key : keys) {
				parameterCombo.addItem(key);
			}
		}
	}

	public Object getCellEditorValue() {
		// The flag passed here is always false, so this editor produces only parameter references.
		return ParameterTypeParameter.transformOperatorValueSelection2String(new ParameterTypeParameter.OperatorParameterSelection(
				(String) operatorCombo.getSelectedItem(), false, (String) parameterCombo.getSelectedItem()));
	}

	public void setValue(String value) {
		ParameterTypeParameter.OperatorParameterSelection selection = value == null ? null
				: ParameterTypeParameter.transformString2OperatorValueSelection(value);
		if (selection != null) {
			operatorCombo.setSelectedItem(selection.getOperator());
			// A value reference selects its value name in the same parameter box.
			parameterCombo.setSelectedItem(selection.isValue() ? selection.getValueName() : selection.getParameterName());
		}
	}

	public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
		setValue((String) value);
		return panel;
	}

	public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Rendering reuses the editor path, so each painted cell parses its value again into the
		// shared combo boxes and returns the same panel.
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	public boolean useEditorAsRenderer() {
		return true;
	}

	public boolean rendersLabel() {
		return false;
	}
}
