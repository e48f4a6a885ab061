// Stand-in for the SolreVex host core (not in this repository, served by no registry): a table of rows of doubles whose nominal columns map their values to indices.
package com.solrevex.datatable;

import com.solrevex.report.Reportable;

public interface DataTable extends Reportable {

	String getName();

	int getNumberOfColumns();

	String getColumnName(int column);

	int getNumberOfRows();

	/** The cell as text: a nominal column's value, else the number. */
	String getValueAsString(int row, int column);
}
