/*
 * Turns an example set into transaction form with one binominal column for each value of each
 * input attribute. apply first recalculates statistics and, for every attribute, creates a column
 * for each value in its mapping, or for the positive and negative strings of a binominal
 * attribute. It then builds one row per example with 1.0 in the column of each value the example
 * holds. getAttributeNameForValue is used in both passes, so the second pass finds the columns the
 * first pass created.
 */
package com.solrevex.operator.preprocessing.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.subspace.ItemParser;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Transactionizer extends ExampleSetTransformationOperator {
    
    /**
     * Marker strings put into generated column names; one prefix tells whether the value came from
     * a binominal attribute, a numerical-looking value or any other nominal value.
     */
    public static final String SEPERATOR = "__!SEP!__";
    public static final String BOOLEAN_PREFIX = "__!BOOL!__";
    public static final String NOMINAL_PREFIX = "__!NOMINAL!__";
    public static final String NUMERICAL_PREFIX = "__!NUMERICAL!__";
	
	
	public Transactionizer(OperatorDescription description) {
		super(description);	
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		// Keyed by generated name, so two values that produce the same name share one column.
		Map<String, Attribute> attributes = new HashMap<String, Attribute>();
		
		/*
		 * Neuen Attribute erzeugen für jeden Wert der vorherigen Attribute. Also z.B. Attribute Rauchen mit einem booleschen Wert,
		 * dessen Wertebereich ja bekannter maßen {0,1} ist wird zu Rauchen__SEP__1 und Rauchen__SEP__0 aufgeteilt.
		 */
		exampleSet.recalculateAllAttributeStatistics();
		for (Attribute attribute : exampleSet.getAttributes()) {
			Collection<String> values = new ArrayList<String>();
			
			// For a binominal attribute only its positive and negative strings become columns, not
			// every entry of its mapping.
			if (attribute.getValueType() == Ontology.BINOMINAL) {
				values.add(attribute.getMapping().getPositiveString());
				values.add(attribute.getMapping().getNegativeString());
			} else {
				values.addAll(attribute.getMapping().getValues());
			}
			
			for (String value : values) {
				String newName = getAttributeNameForValue(attribute, value);
				Attribute newAttribute = AttributeFactory.createAttribute(newName, Ontology.BINOMINAL);
				// Every generated column gets "false" and then "true" mapped in that order, so
				// both strings are known before any row is filled.
				newAttribute.getMapping().mapString("false");
				newAttribute.getMapping().mapString("true");
				attributes.put(newName, newAttribute);
			}
		}
		
		/*
		 * Dann wird für jede Dateninstant dem entsprechenden Attribute der Wert 1 zugewiesen.
		 */
		MemoryExampleTable table = new MemoryExampleTable(new ArrayList<Attribute>(attributes.values()));
		// Each row is created with as many cells as there are generated columns.
		int size = attributes.size();
		DataRowFactory dataRowFactory = new DataRowFactory(13, '.');
		
		for (Example example : exampleSet) {
			DataRow row = dataRowFactory.create(size);
			
			for (Attribute attribute : exampleSet.getAttributes()) {
				String value = example.getNominalValue(attribute);
				
				// The question mark is the nominal form of a missing value; such a cell gets no
				// 1.0 in any column.
				if (value.equals("?"))	continue;
				
				// The name is rebuilt exactly as in the first pass, which is what makes the map
				// lookup find the column.
				String newName = getAttributeNameForValue(attribute, value);
				Attribute newAttribute = attributes.get(newName);
				row.set(newAttribute, 1.0);
			}
			
			table.addDataRow(row);
		}
		
		return table.createExampleSet();
	}
	
	/**
	 * Builds the column name as attribute name, separator and value, with a prefix chosen by value
	 * kind; for a binominal attribute "smoke" with value "yes" it returns
	 * "__!BOOL!__smoke__!SEP!__yes".
	 */
	private String getAttributeNameForValue(Attribute attribute, String value) {
		String name = attribute.getName() + SEPERATOR + value;
		
		if (attribute.getValueType() == Ontology.BINOMINAL) {
			name = BOOLEAN_PREFIX + name;
		} else if (ItemParser.isNumerical(value)) {
			name = NUMERICAL_PREFIX + name;
		} else {
			name = NOMINAL_PREFIX + name;
		}
		
		
		return name;
	}

}
