/*
 * Operator that sweeps a split point across a range of the attribute named att1 and outputs each
 * split point with its weighted variance sum. The from and to parameters bound four intervals: one
 * unit-wide interval at each end and two middle intervals that meet at l + i. Each step builds the
 * four intervals, scores them with VOptimalDiscretization.computeVarianceSum and adds one row to
 * an in-memory table. The table is then delivered as a new example set on the output port.
 */
package com.solrevex.operator.preprocessing.discretization;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.subspace.NumericalInterval;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VOptimalDiscretizationOperator extends Operator {

	private static final String PK_FROM = "from";
	private static final String PK_TO = "to";

	private InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public VOptimalDiscretizationOperator(OperatorDescription description) {
		super(description);
		// Declares for metadata that the output port produces an ExampleSet.
		getTransformer().addGenerationRule(exampleSetOutput, ExampleSet.class);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = (ExampleSet) exampleSetInput.getData();
		String attributeName = "att1";
		// The attribute is looked up by this fixed name, not by a parameter.
		Attribute attribute = exampleSet.getAttributes().get(attributeName);

		double min = getParameterAsDouble(PK_FROM);
		double max = getParameterAsDouble(PK_TO);

		// Example: the defaults 2 and 18 give l = 3 and h = 17, so the end intervals span 2 to 3
		// and 17 to 18.
		double l = min + 1;
		double h = max - 1;

		NumericalInterval i1 = new NumericalInterval(attributeName, min, l);
		NumericalInterval i4 = new NumericalInterval(attributeName, h, max);

		Attribute splitPointAttribute = AttributeFactory.createAttribute("Split Point", Ontology.REAL);
		Attribute wVarianceSumAttribute = AttributeFactory.createAttribute("Weighted Variance Sum", Ontology.REAL);
		MemoryExampleTable table = new MemoryExampleTable(new Attribute[] { splitPointAttribute, wVarianceSumAttribute });

		VOptimalDiscretization vopt = new VOptimalDiscretization();

		// i starts at 0.5 and grows by 0.1 while below h - l; with the defaults the split point
		// runs from 3.5 toward 17, and i gathers floating-point rounding as it accumulates.
		for (double i = 0.5; i < h - l; i += 0.1) {
			NumericalInterval i2 = new NumericalInterval(attributeName, l, l + i);
			NumericalInterval i3 = new NumericalInterval(attributeName, l + i, h);
			Collection<NumericalInterval> intervals = new ArrayList<NumericalInterval>();
			intervals.add(i1);
			intervals.add(i2);
			intervals.add(i3);
			intervals.add(i4);
			double varSum = vopt.computeVarianceSum(attribute, exampleSet, intervals);
			// Each row holds the split point and the variance sum for that split.
			DoubleArrayDataRow row = new DoubleArrayDataRow(new double[] { l + i, varSum });
			table.addDataRow(row);
		}

		exampleSetOutput.deliver(table.createExampleSet());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Defaults of 2 and 18 give the example range traced above.
		types.add(new ParameterTypeDouble(PK_FROM, "From left", Integer.MIN_VALUE, Integer.MAX_VALUE, 2.));
		types.add(new ParameterTypeDouble(PK_TO, "To right", Integer.MIN_VALUE, Integer.MAX_VALUE, 18.));
		return types;
	}
}
