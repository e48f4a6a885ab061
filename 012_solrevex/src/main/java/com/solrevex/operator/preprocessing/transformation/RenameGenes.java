/*
 * Renames every attribute of the example set to a short generated name and records the old and new
 * name of each in a separate two-column nominal table. The attributes are renamed in place, so the
 * example set delivered is the object that was read. The mapping table is delivered as a new
 * example set.
 */
package com.solrevex.operator.preprocessing.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.Ontology;

/**
 * Renames the genes in a usual way and creates a mapping of the corresponding old and new
 * name.
 * 
 * 
 */
public class RenameGenes extends Operator {

	private InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);

	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	private OutputPort mappingOutput = getOutputPorts().createPort("mapping");

	public RenameGenes(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		
		Attribute oldNameAttr = AttributeFactory.createAttribute("old_name", Ontology.NOMINAL);
		Attribute newNameAttr = AttributeFactory.createAttribute("new_name", Ontology.NOMINAL);
		
		Attribute [] attributes = new Attribute[] {oldNameAttr, newNameAttr};
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		DataRowFactory dataRowFactory = new DataRowFactory(0, '.');
		
		// Counting starts at 1, so the first attribute in iteration order becomes G01.
		int index = 1;
		for (Attribute attribute : exampleSet.getAttributes()) {
			String oldName = attribute.getName();
			// The format pads to at least two digits: 1 gives "G01", 12 gives "G12", and 100 gives
			// "G100" with nothing cut off.
			String newName = "G" + String.format("%02d", index++);
			
			// The old name was read first, because after this call the attribute reports the new
			// one.
			attribute.setName(newName);

			// Each row lists the strings in the same order as the attributes array: old name, then
			// new name.
			DataRow row = dataRowFactory.create(new String[] {oldName, newName}, attributes);
			table.addDataRow(row);
		}
		
		exampleSetOutput.deliver(exampleSet);
		mappingOutput.deliver(table.createExampleSet());
	}
}
