/*
 * Table cell editor that lets the user pick one of the globally defined parameter keys from a
 * sorted combo box and stores the choice as a plain string. setOperator builds the combo and must
 * run before any other method, because setValue and getCellEditorValue read the combo it creates.
 * The same panel serves as both editor and renderer, so each rendered cell also moves the combo's
 * selection.
 */
package com.solrevex.operator.tools;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ParameterService;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;

public class OperatorInternalParameterValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 2332956173516489926L;

	private JPanel panel = new JPanel();
	private JComboBox parameterCombo;

	private ParameterTypeParameterInternal type;

	public OperatorInternalParameterValueCellEditor(ParameterTypeParameterInternal type) {
		this.type = type;
	}

	public void setOperator(Operator operator) {
		parameterCombo = createOperatorCombo();
		panel.setLayout(new GridLayout(1, 1));
		panel.add(parameterCombo);
		type.setDefaultValue(getCellEditorValue());
	}

	private JComboBox createOperatorCombo() {
		// The keys are copied into a Vector and sorted alphabetically, so the list order does not
		// depend on the order the service returns them in.
		Vector<String> parameterVector = new Vector<String>(ParameterService.getDefinedParameterKeys());
		Collections.sort(parameterVector);
		return new JComboBox(parameterVector);
	}

	public Object getCellEditorValue() {
		// An empty selection yields null here, which the conversion turns into the empty string.
		ParameterTypeParameterInternal.OperatorParameterInternalSelection selection = new ParameterTypeParameterInternal.OperatorParameterInternalSelection((String) parameterCombo.getSelectedItem());
		return ParameterTypeParameterInternal.transformOperatorValueSelection2String(selection);
	}

	public void setValue(String valueName) {
		if (valueName != null) {
			ParameterTypeParameterInternal.OperatorParameterInternalSelection selection = new ParameterTypeParameterInternal.OperatorParameterInternalSelection(valueName);
			parameterCombo.setSelectedItem(selection.getParameterName());
		} else {
			// With no stored value, the first key in sorted order is selected.
			parameterCombo.setSelectedIndex(0);
		}
		fireEditingStopped();
	}

	public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
		setValue((String) value);
		return panel;
	}

	public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	public boolean useEditorAsRenderer() {
		return true;
	}

	public boolean rendersLabel() {
		return false;
	}

}
