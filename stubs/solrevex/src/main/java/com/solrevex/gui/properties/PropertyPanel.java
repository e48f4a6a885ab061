// Stand-in for the SolreVex host core (not in this repository, served by no registry): the table of an operator's parameters, with the cell editors that plug-ins register
// for their parameter types.
package com.solrevex.gui.properties;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;

public class PropertyPanel {

	private static final Map<Class<? extends ParameterType>, Class<? extends PropertyValueCellEditor>> EDITORS = new LinkedHashMap<>();

	public static void registerPropertyValueCellEditor(Class<? extends ParameterType> typeClass,
			Class<? extends PropertyValueCellEditor> editor) {
		EDITORS.put(typeClass, editor);
	}

	/** The registered editor for the type, made through its constructor that takes the type; null if none. */
	public static PropertyValueCellEditor createEditor(ParameterType type, Operator operator) {
		for (Map.Entry<Class<? extends ParameterType>, Class<? extends PropertyValueCellEditor>> entry : EDITORS.entrySet()) {
			if (entry.getKey().isInstance(type)) {
				try {
					PropertyValueCellEditor editor = entry.getValue().getConstructor(entry.getKey()).newInstance(type);
					editor.setOperator(operator);
					return editor;
				} catch (ReflectiveOperationException | LinkageError e) {
					System.err.println("Cell editor " + entry.getValue().getName() + " cannot be created: " + e);
				}
			}
		}
		return null;
	}

	/** A two-column table of keys and values; values are edited in place. */
	public static Component createPanel(Operator operator) {
		ParameterType[] types = operator.getParameters().getKeys().stream().map(operator::getParameterType)
				.toArray(ParameterType[]::new);
		AbstractTableModel model = new AbstractTableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return types.length;
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int column) {
				return column == 0 ? "parameter" : "value";
			}

			@Override
			public Object getValueAt(int row, int column) {
				if (column == 0) {
					return types[row].getKey();
				}
				String value = operator.getParameters().getValue(types[row].getKey());
				return value != null ? value : types[row].getDefaultValueAsString();
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 1;
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				operator.setParameter(types[row].getKey(), value == null ? null : value.toString());
			}
		};
		JTable table = new JTable(model) {

			private static final long serialVersionUID = 1L;

			@Override
			public TableCellEditor getCellEditor(int row, int column) {
				PropertyValueCellEditor editor = column == 1 ? createEditor(types[row], operator) : null;
				return editor != null ? editor : super.getCellEditor(row, column);
			}

			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				PropertyValueCellEditor editor = column == 1 ? createEditor(types[row], operator) : null;
				return editor != null && editor.useEditorAsRenderer() ? editor : super.getCellRenderer(row, column);
			}
		};
		table.setRowHeight(24);
		return new JScrollPane(table);
	}
}
