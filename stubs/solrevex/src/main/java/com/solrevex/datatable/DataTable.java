// Stand-in for the SolreVex host core (not in this repository, served by no registry): a table of rows and named columns shown by table renderers.
package com.solrevex.datatable;

public interface DataTable {

	int getNumberOfColumns();

	String getColumnName(int column);

	int getNumberOfRows();

	String getCell(int row, int column);
}
