/*
 * Reports quality figures for each group of subspace-cluster descriptions against an example set,
 * one table row per group. doWork first marks every description with each example it contains.
 * Then, for each group, it sums coverage, builds a ContingencyTable for the Rand and Jaccard
 * indices, stores these figures back on the group and asks it for its average silhouette. Both
 * inputs pass through unchanged, and the metadata rule declares the same six columns that doWork
 * creates, so the two lists must stay in step.
 */
package com.solrevex.operator.preprocessing.statistics;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.subspace.MinimalDescription;
import com.solrevex.subspace.MinimalDescriptionCollection;
import com.solrevex.tools.Ontology;

public class SubspaceClusterStatistics extends Operator {

	/**
	 * Column names of the statistics table; each is used both in the metadata rule and when the
	 * real attributes are created.
	 */
	private static final String DIMENSION_ATTR = "dimension";

	private static final String CLUSTERS_ATTR = "clusters";

	private static final String COVERAGE_ATTR = "coverage";

	private static final String RAND_ATTR = "rand-index";

	private static final String JACCARD_ATTR = "jaccard-index";
	
	private static final String SILHOUETTE_ATTR = "silhouette-coeffizient";

	private InputPort minimalDescriptionInput = getInputPorts().createPort(
			"minimal description", IOObjectCollection.class);

	private InputPort exampleSetInput = getInputPorts().createPort(
			"example set", ExampleSet.class);

	private OutputPort statisticsOutput = getOutputPorts().createPort(
			"statistics");

	private OutputPort minimalDescriptionOutput = getOutputPorts()
			.createPassThroughPort("minimal description");

	private OutputPort exampleSetOutput = getOutputPorts()
			.createPassThroughPort("example set");

	public SubspaceClusterStatistics(OperatorDescription description) {
		super(description);

		getTransformer().addPassThroughRule(minimalDescriptionInput,
				minimalDescriptionOutput);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);

		// Appends the six statistics columns to the metadata handed to this rule, typed as doWork
		// types them: integers for dimension and cluster count, reals for the rest.
		getTransformer().addRule(
				new GenerateNewExampleSetMDRule(statisticsOutput) {

					@Override
					public MetaData modifyMetaData(
							ExampleSetMetaData unmodifiedMetaData) {
						unmodifiedMetaData.addAttribute(new AttributeMetaData(
								DIMENSION_ATTR, Ontology.INTEGER));
						unmodifiedMetaData.addAttribute(new AttributeMetaData(
								CLUSTERS_ATTR, Ontology.INTEGER));
						unmodifiedMetaData.addAttribute(new AttributeMetaData(
								COVERAGE_ATTR, Ontology.REAL));
						unmodifiedMetaData.addAttribute(new AttributeMetaData(
								RAND_ATTR, Ontology.REAL));
						unmodifiedMetaData.addAttribute(new AttributeMetaData(
								JACCARD_ATTR, Ontology.REAL));
						unmodifiedMetaData.addAttribute(new AttributeMetaData(
								SILHOUETTE_ATTR, Ontology.REAL));

						return unmodifiedMetaData;
					}

				});
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput
				.getData(ExampleSet.class);
		@SuppressWarnings("unchecked")
		IOObjectCollection<MinimalDescriptionCollection> md = (IOObjectCollection<MinimalDescriptionCollection>) minimalDescriptionInput
				.getData(IOObjectCollection.class);

		Attribute label = exampleSet.getAttributes().getLabel();

		// Each example is offered to every description of every group. With a label, the
		// description records a string such as class=yes, built from the label name and the
		// example's value; without one, the no-argument form is called.
		for (Example example : exampleSet) {
			for (MinimalDescriptionCollection mds : md.getObjects()) {
				for (MinimalDescription description : mds.getObjects()) {
					if (description.contains(example)) {
						if (label == null) {
							description.addContainedExample();
						} else {
							String labelName = label.getName();
							labelName += "=" + example.getValueAsString(label);
							description.addContainedExample(labelName);
						}
					}
				}
			}
		}

		Attribute dimensionAttr = AttributeFactory.createAttribute(
				DIMENSION_ATTR, Ontology.INTEGER);
		Attribute clusterAttr = AttributeFactory.createAttribute(CLUSTERS_ATTR,
				Ontology.INTEGER);
		Attribute coverageAttr = AttributeFactory.createAttribute(COVERAGE_ATTR,
				Ontology.REAL);
		Attribute randAttr = AttributeFactory.createAttribute(RAND_ATTR,
				Ontology.REAL);
		Attribute jaccardAttr = AttributeFactory.createAttribute(JACCARD_ATTR,
				Ontology.REAL);
		Attribute silhouetteAttr = AttributeFactory.createAttribute(SILHOUETTE_ATTR,
				Ontology.REAL);

		// This array fixes the column order, and the Double array of each row below must list its
		// values in the same order.
		Attribute[] attributes = { dimensionAttr, clusterAttr, coverageAttr,
				randAttr, jaccardAttr, silhouetteAttr };
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		DataRowFactory dataRowFactory = new DataRowFactory(0, '.');

		for (MinimalDescriptionCollection mds : md.getObjects()) {
			int absoluteCoverage = 0;
			for (MinimalDescription description : mds.getObjects()) {
				absoluteCoverage += description.getAbsoluteCoverage();
			}
			int dimension = mds.getDimension();
			int clusters = mds.size();
			// Divides the summed absolute coverage by the number of examples: absolute coverages
			// of 30 and 20 over 100 examples give 0.5.
			double coverage = (double) absoluteCoverage / exampleSet.size();

			// The ContingencyTable constructor throws IllegalArgumentException when the example
			// set has no label, so this step needs a labelled example set; it also compares every
			// ordered pair of examples.
			ContingencyTable contigencyTable = new ContingencyTable(exampleSet,
					mds);
			double rand = contigencyTable.getRandIndex();
			double jaccard = contigencyTable.getJaccardIndex();
			
			mds.setCoverage(coverage);
			mds.setJaccard(jaccard);
			mds.setRand(rand);
			mds.setExampleSetSize(exampleSet.size());
			// The silhouette is read only after calculateSilhouette has run on this example set.
			// The coverage, Rand, Jaccard and size set just before stay on the group, where
			// FilterMinimalDescriptions reads coverage, Jaccard and Rand back.
			mds.calculateSilhouette(exampleSet);
			double silhouette = mds.getAvgSilhouette();

			DataRow row = dataRowFactory.create(new Double[] {
					(double) dimension, (double) clusters, coverage, rand,
					jaccard, silhouette }, attributes);
			table.addDataRow(row);
		}

		// Passes on the same description objects, now carrying the contained-example records added
		// above.
		minimalDescriptionOutput.deliver(md);
		exampleSetOutput.deliver(exampleSet);
		statisticsOutput.deliver(table.createExampleSet());
	}
}
