// Stand-in for the SolreVex host core (not in this repository, served by no registry): the cell editor of a file parameter: a text field with buttons (a file chooser and any a subclass adds).
package com.solrevex.gui.properties.celleditors.value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.parameter.ParameterTypeFile;

public abstract class FileValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JPanel panel = new JPanel(new BorderLayout());
	private final JPanel buttons = new JPanel();
	private final JTextField field = new JTextField(20);

	public FileValueCellEditor(ParameterTypeFile type) {
		panel.add(field, BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.EAST);
		field.addActionListener(e -> fireEditingStopped());
	}

	/** Adds the button at the index among the buttons; -1 adds it last. */
	protected void addButton(JButton button, int index) {
		buttons.add(button, index);
	}

	protected JButton createFileChooserButton() {
		return new JButton(new AbstractAction("...") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				File file = SwingTools.chooseFile(panel, null, new File(field.getText()), true, false, null, null, true);
				if (file != null) {
					field.setText(file.getPath());
					fireEditingStopped();
				}
			}
		});
	}

	@Override
	public Object getCellEditorValue() {
		return field.getText().isEmpty() ? null : field.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		field.setText(value == null ? "" : String.valueOf(value));
		return panel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
	public boolean useEditorAsRenderer() {
		return true;
	}
}
