// Stand-in for the SolreVex host core (not in this repository, served by no registry): shows the data table a subclass makes of an object as a table.
package com.solrevex.gui.renderer;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import com.solrevex.datatable.DataTable;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

public abstract class AbstractDataTableTableRenderer extends AbstractRenderer {

	public abstract DataTable getDataTable(Object renderable, IOContainer ioContainer, boolean isRendering);

	@Override
	public String getName() {
		return "Table";
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return getDataTable(renderable, ioContainer, true);
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		final DataTable table = getDataTable(renderable, ioContainer, false);
		return new JScrollPane(new JTable(new AbstractTableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return table.getNumberOfRows();
			}

			@Override
			public int getColumnCount() {
				return table.getNumberOfColumns();
			}

			@Override
			public String getColumnName(int column) {
				return table.getColumnName(column);
			}

			@Override
			public Object getValueAt(int row, int column) {
				return table.getValueAsString(row, column);
			}
		}));
	}
}
