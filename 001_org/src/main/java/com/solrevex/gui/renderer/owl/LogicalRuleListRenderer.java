package com.solrevex.gui.renderer.owl;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.SimpleDataTable;
import com.solrevex.datatable.SimpleDataTableRow;
import com.solrevex.gui.renderer.AbstractDataTableTableRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.owl.LogicalRuleList;

/**
 *
 * This renderer shows a logical rule list as a data table.
 *
 */
public class LogicalRuleListRenderer extends AbstractDataTableTableRenderer {

	/**
	 * Builds a table with one row per rule; if the list keeps the original axioms, a column with
	 * the rendered axiom is added.<br>
	 *
	 */
	@Override
	public DataTable getDataTable(Object renderable, IOContainer ioContainer, boolean isRendering) {
		LogicalRuleList ruleList = (LogicalRuleList) renderable;
		String[] columns = null;
		// The axiom column exists only when the list keeps its original axioms. Later, data.length
		// tells which layout is in use.
		if (ruleList.hasOriginalAxioms()) {
			columns = new String[] { "id", "rule", "axiom" };
		} else {
			columns = new String[] { "id", "rule" };
		}
		SimpleDataTable dataTable = new SimpleDataTable("Logical Rule List", columns);

		dataTable.setSpecial(0, true);
		for (int i = 0; i < ruleList.size(); i++) {
			double[] data = new double[columns.length];
			data[0] = i + 1;
			data[1] = dataTable.mapString(1, ruleList.getRule(i).toString());

			// A third column means the axiom column was created above.
			if (data.length > 2) {
				if (ruleList.getRule(i).origin != null) {
					data[2] = dataTable.mapString(2, ruleList.getRenderer().render(ruleList.getRule(i).origin));
				} else {
					// A rule without an origin still gets an empty cell, so every row fills all
					// three columns.
					data[2] = dataTable.mapString(2, "");
				}
			}

			dataTable.add(new SimpleDataTableRow(data));
		}

		return dataTable;
	}
}
