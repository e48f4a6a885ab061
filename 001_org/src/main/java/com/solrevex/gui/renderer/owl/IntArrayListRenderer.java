package com.solrevex.gui.renderer.owl;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.SimpleDataTable;
import com.solrevex.datatable.SimpleDataTableRow;
import com.solrevex.gui.renderer.AbstractDataTableTableRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.owl.IntArrayList;

import java.util.List;

/**
 *
 * This renderer shows a list of integer arrays as a data table.
 *
 */
public class IntArrayListRenderer extends AbstractDataTableTableRenderer {

	/**
	 * Builds a table with one row per array, holding its id and its values as "[a,b,...]".<br>
	 *
	 */
	@Override
	public DataTable getDataTable(Object renderable, IOContainer ioContainer, boolean isRendering) {
		List<int[]> intArrays = ((IntArrayList) renderable).getIntArrayList();

		String[] columns = new String[] { "id", "array" };
		SimpleDataTable dataTable = new SimpleDataTable("Integer Array List", columns);

		dataTable.setSpecial(0, true);
		for (int i = 0; i < intArrays.size(); i++) {
			double[] data = new double[columns.length];
			data[0] = i + 1;

			// Builds text such as "[3,7,9]"; an empty array yields "[]".
			StringBuffer strBuf = new StringBuffer();
			strBuf.append('[');
			for (int j = 0; j < intArrays.get(i).length; j++) {
				// A comma goes only before the second and later values, so there is no trailing
				// separator.
				if (j > 0) {
					strBuf.append(',');
				}
				strBuf.append(intArrays.get(i)[j]);
			}
			strBuf.append(']');

			data[1] = dataTable.mapString(1, strBuf.toString());
			dataTable.add(new SimpleDataTableRow(data));
		}

		return dataTable;
	}
}
