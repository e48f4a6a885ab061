/*
 * Flattens nested minimal-description collections into two tables: one row per region with exactly
 * one numerical interval, and one row per region with exactly two numerical intervals. doWork
 * reads the input, walks every region, sorts it by how many intervals it has, and appends a row to
 * the matching table. Regions of any other size, or with a non-numerical interval, add no row. The
 * input object is then delivered unchanged on the pass-through port, whose metadata the
 * constructor's pass-through rule ties to the input.
 */
package com.solrevex.operator.preprocessing.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.subspace.Interval;
import com.solrevex.subspace.MinimalDescription;
import com.solrevex.subspace.MinimalDescriptionCollection;
import com.solrevex.subspace.NumericalInterval;
import com.solrevex.subspace.Region;
import com.solrevex.tools.Ontology;

import java.util.Iterator;

/**
 * Converts minimal descriptions into example sets.
 * 
 * The first output passes the minimal descriptions through. In addition there are two output ports containing 
 * the description for example sets. One with removes all subspaces which are not one-dimensional. Hence every example
 * within the output contains the namd of the attribute, the left and the right border of the corresponding interval.
 * The second output contains all minimal descriptions with two-dimensional subspaces. 
 * Of course, this operator can be generalized by extending the port to output minimal descriptions of 
 * three, four or five-dimensional subspaces.   
 * 
 *
 */
public class MinimalDescription2ExampleSet extends Operator {

	/**
	 * Declared with the raw IOObjectCollection type, but doWork treats its contents as
	 * MinimalDescriptionCollection objects.
	 */
	private InputPort minimalDescriptionsInput = getInputPorts().createPort("minimal descriptions", IOObjectCollection.class);
	private OutputPort minimalDescriptionsOutput = getOutputPorts().createPassThroughPort("minimal descriptions");		
		
	private OutputPort exampleSet1dOutput = getOutputPorts().createPort("1d example sets");
	private OutputPort exampleSet2dOutput = getOutputPorts().createPort("2d example sets");
	
	public MinimalDescription2ExampleSet(OperatorDescription description) {
		super(description);
		// Without this rule the pass-through output would not carry the input's metadata before
		// the process runs.
		getTransformer().addPassThroughRule(minimalDescriptionsInput, minimalDescriptionsOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		IOObjectCollection<MinimalDescriptionCollection> descriptions = minimalDescriptionsInput.getData();
		
		// Each nominal column gets its own mapping, so the same attribute name may map to
		// different numbers in the 1d column and in either 2d name column.
		Attribute name = AttributeFactory.createAttribute("attribute", Ontology.NOMINAL);
		Attribute from = AttributeFactory.createAttribute("from", Ontology.REAL);
		Attribute to = AttributeFactory.createAttribute("to", Ontology.REAL);
		
		Attribute name1 = AttributeFactory.createAttribute("attribute1", Ontology.NOMINAL);
		Attribute from1 = AttributeFactory.createAttribute("from1", Ontology.REAL);
		Attribute to1 = AttributeFactory.createAttribute("to1", Ontology.REAL);
		
		Attribute name2 = AttributeFactory.createAttribute("attribute2", Ontology.NOMINAL);
		Attribute from2 = AttributeFactory.createAttribute("from2", Ontology.REAL);
		Attribute to2 = AttributeFactory.createAttribute("to2", Ontology.REAL);
		
		// Column order here fixes the meaning of each index in the double arrays built below:
		// name, left border, right border, repeated once per interval in the 2d table.
		MemoryExampleTable table1d = new MemoryExampleTable(new Attribute[] { name, from, to });
		MemoryExampleTable table2d = new MemoryExampleTable(new Attribute[] { name1, from1, to1, name2, from2, to2 });
		
		for (MinimalDescriptionCollection mdCollection : descriptions.getObjects()) {
			for (MinimalDescription description : mdCollection.getObjects()) {
				for (Region region : description.getRegions()) {
					// The interval count of a region is its dimensionality and alone decides which
					// table, if any, gets a row.
					int dimensionality = region.getIntervals().size();
					
					if (dimensionality == 1) {
						double [] data = new double[3];
						// With dimensionality 1 the first interval from the iterator is the only
						// one.
						Interval interval = region.getIntervals().iterator().next();
						// Skipping here leaves the allocated array unused; the cast below works
						// only on numerical intervals.
						if (!interval.isNumerical())
							continue;
						
						// The row stores the mapping's number for the attribute name, not the
						// string itself, which is how a nominal value fits into a double array.
						data[0] = name.getMapping().mapString(interval.getAttributeName());
						data[1] = ((NumericalInterval)interval).getLeft();
						data[2] = ((NumericalInterval)interval).getRight();
						
						table1d.addDataRow(new DoubleArrayDataRow(data));
					} else if (dimensionality == 2) {
						double [] data = new double[6];
						// Which interval lands in the "1" columns and which in the "2" columns
						// depends only on the iteration order of the region's interval collection.
						Iterator<Interval> iter = region.getIntervals().iterator();
						Interval interval1 = iter.next();
						Interval interval2 = iter.next();
						
						// A single non-numerical interval drops the whole two-dimensional region,
						// because both borders of both intervals are needed.
						if (!interval1.isNumerical() || !interval2.isNumerical())
							continue;
						else {
							data[0] = name1.getMapping().mapString(interval1.getAttributeName());
							data[1] = ((NumericalInterval)interval1).getLeft();
							data[2] = ((NumericalInterval)interval1).getRight();
							data[3] = name2.getMapping().mapString(interval2.getAttributeName());
							data[4] = ((NumericalInterval)interval2).getLeft();
							data[5] = ((NumericalInterval)interval2).getRight();
							
							table2d.addDataRow(new DoubleArrayDataRow(data));
						}
					}
					
				}
			}
		}
		
		// The descriptions are passed on as received; the tables are new objects and do not change
		// them.
		minimalDescriptionsOutput.deliver(descriptions);
		
		// If no region matched, the example set still has its columns but no rows.
		exampleSet1dOutput.deliver(table1d.createExampleSet());
		exampleSet2dOutput.deliver(table2d.createExampleSet());
	}
}
