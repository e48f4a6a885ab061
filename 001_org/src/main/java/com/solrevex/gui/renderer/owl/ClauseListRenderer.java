package com.solrevex.gui.renderer.owl;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.SimpleDataTable;
import com.solrevex.datatable.SimpleDataTableRow;
import com.solrevex.gui.renderer.AbstractDataTableTableRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.owl.ClauseList;

/**
 *
 * This renderer shows a clause list as a data table.
 *
 */
public class ClauseListRenderer extends AbstractDataTableTableRenderer {

	/**
	 * Builds a table with one row per clause, holding its id and canonical representation.<br>
	 *
	 */
	@Override
	public DataTable getDataTable(Object renderable, IOContainer ioContainer, boolean isRendering) {
		ClauseList clauseList = (ClauseList) renderable;
		String[] columns = new String[] { "id", "clause" };
		SimpleDataTable dataTable = new SimpleDataTable("Clause List", columns);

		// Marks the id column as special, keeping it apart from the clause column.
		dataTable.setSpecial(0, true);
		for (int i = 0; i < clauseList.size(); i++) {
			double[] data = new double[columns.length];
			// Ids are 1-based, so the first clause gets id 1.
			data[0] = i + 1;
			// mapString stores the text as a nominal index, which is why the row can hold it as a
			// double.
			data[1] = dataTable.mapString(1, clauseList.getClause(i).m_canonicalRepresentation);
			dataTable.add(new SimpleDataTableRow(data));
		}

		return dataTable;
	}
}
