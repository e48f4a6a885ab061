package com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.solrevex.operator.Operator;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeZapierURL;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;

/**
 * Edits the Zapier webhook URL in a text field, which turns red while the URL does not start with https
 * (TriggerZapier refuses such a URL).
 */
public class ZapierURLValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JTextField field = new JTextField();
	private final Color normal = field.getForeground();

	public ZapierURLValueCellEditor(ParameterTypeZapierURL type) {
		field.setToolTipText(type.getDescription());
		field.addActionListener(e -> fireEditingStopped());
		field.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				mark();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				mark();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				mark();
			}
		});
	}

	private void mark() {
		String text = field.getText();
		field.setForeground(text.isEmpty() || text.startsWith("https") ? normal : Color.RED);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		field.setText(value == null ? "" : value.toString());
		return field;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
	public Object getCellEditorValue() {
		return field.getText();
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
