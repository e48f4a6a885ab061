package com.solrevex.gui.renderer.owl;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.SimpleDataTable;
import com.solrevex.datatable.SimpleDataTableRow;
import com.solrevex.gui.renderer.AbstractDataTableTableRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.owl.OWLAxiomList;

/**
 *
 * This renderer shows an OWL axiom list as a data table.
 *
 */
public class OWLAxiomListRenderer extends AbstractDataTableTableRenderer {

	/**
	 * Builds a table named after the ontology IRI with one row per axiom.<br>
	 *
	 */
	@Override
	public DataTable getDataTable(Object renderable, IOContainer ioContainer, boolean isRendering) {
		OWLAxiomList axiomList = (OWLAxiomList) renderable;
		// An ontology without an IRI still needs a table name, so a fixed name is used instead.
		String ontologyIRI = (axiomList.getOntologyIRI() != null) ? axiomList.getOntologyIRI().toString() : "anonymous_ontology";

		SimpleDataTable dataTable = new SimpleDataTable(ontologyIRI, new String[] { "id", "axiom" });

		dataTable.setSpecial(0, true);
		for (int i = 0; i < axiomList.size(); i++) {
			// The size is fixed at 2 to match the two columns, id and axiom.
			double[] data = new double[2];
			data[0] = i + 1;
			data[1] = dataTable.mapString(1, axiomList.getAxiomAsString(i));
			dataTable.add(new SimpleDataTableRow(data));
		}

		return dataTable;
	}
}
