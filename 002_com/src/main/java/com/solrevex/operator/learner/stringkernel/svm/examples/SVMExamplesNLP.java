/*
 * Holds SVM training rows as sparse index/value arrays and, for each row, a tree-kernel structure
 * taken from the "structID" object attribute, which is never part of the numeric row. Rows come
 * either from an ExampleSet, optionally with per-attribute mean and variance computed first, or
 * from a stream written by writeSupportVectors. The stream reader and the writer must keep the
 * same field order: the header values, the scaling block, then for each row its length,
 * index/value pairs, alpha, label and candidate. get_example wraps a stored row and its candidate
 * for the kernel.
 */
package com.solrevex.operator.learner.stringkernel.svm.examples;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.example.table.NominalAttribute;
import com.solrevex.example.table.ObjectAttribute;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.treekernel.kernel.tools.AbstractTreeKernelStructure;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SVMExamplesNLP extends SVMExamples {


	private static final long serialVersionUID = 7204578592570791663L;
	
	/**
	 * Holds one structure per row, parallel to atts and index; it is sized to the row count by the
	 * (int, double) constructor that every other constructor delegates to.
	 */
	public AbstractTreeKernelStructure[] candidate;

	public SVMExamplesNLP(int exA, double le) {
		super(exA, le);
		this.candidate = new AbstractTreeKernelStructure[exA];
	}	
	
	/**
	 * Computes the mean and population variance of each attribute except "structID", keyed by
	 * position among those attributes, which is the same numbering the row builder uses.
	 */
	private static Map<Integer,MeanVariance> createMeanVariances(ExampleSet theExamples) {
		Attribute attrStruct = theExamples.getAttributes().get("structID");
		// One slot fewer when "structID" exists, because the loop below skips it.
		double[] meanSum = new double[theExamples.getAttributes().size() - (attrStruct != null ? 1 : 0)];
		double[] squaredSum = new double[meanSum.length];
		
		// create mean sum and squared sum
		Iterator<Example> reader = theExamples.iterator();

		while (reader.hasNext()) {
			
			Example current = reader.next();
			int attributeIndex = 0;
			for (Attribute attribute : theExamples.getAttributes()) {
				if (attribute == attrStruct)
					continue;
				double value = current.getValue(attribute);
				meanSum[attributeIndex] += value;
				squaredSum[attributeIndex] += value * value;
				attributeIndex++;
			}
		}

		// creating mean variances table and divide sums by number of examples
		Map<Integer, MeanVariance> result = new HashMap<Integer, MeanVariance>();
		for (int i = 0; i < meanSum.length; i++) {
			meanSum[i] = (meanSum[i] / theExamples.size());
			squaredSum[i] = (squaredSum[i] / theExamples.size());
			// Variance is E[x²] - E[x]²: values 1 and 3 give mean 2, mean square 5 and variance 1.
			result.put(i, new MeanVariance(meanSum[i], squaredSum[i] - meanSum[i] * meanSum[i]));
		}
		return result;		
	}


	public SVMExamplesNLP(ExampleSet theExamples, Attribute label, boolean scale) {
		// Without scaling, an empty map is passed instead of computed statistics.
		this(theExamples, label, scale ? createMeanVariances(theExamples) : new HashMap<Integer, MeanVariance>());
	}


	/**
	 * Builds sparse rows that hold only values that differ from the attribute default. For nominal
	 * attributes, values mapped to "null" are also left out. Any exception, such as a missing
	 * "structID" attribute, is thrown on as a RuntimeException.
	 */
	public SVMExamplesNLP(ExampleSet theExamples, Attribute label, Map<Integer,MeanVariance> meanVariances) {
		this(theExamples.size(), 0.0);
		
		try {
			super.setMeanVarianceMap(meanVariances);
			
			double tmpValue = 0.0d;
	
			// searching for id and structure attribute
			Iterator<Example> reader = theExamples.iterator();
			Attribute attrId = theExamples.getAttributes().getId();
			Attribute attrStruct = null;
	
			attrStruct = theExamples.getAttributes().get("structID");
			
	
			int exampleCounter = 0;
			while (reader.hasNext()) {
				Example current = reader.next();
	
				Map<Integer, Double> attributeMap = new LinkedHashMap<Integer, Double>();
	
				int attributeIndex = 0;
				for (Attribute attribute : theExamples.getAttributes()) {
					
					// Skipping the structure attribute without counting it keeps attribute indices
					// aligned with createMeanVariances.
					if (attribute == attrStruct)
						continue;
				
					double v = current.getValue(attribute);
					if (attribute instanceof NominalAttribute) {
						if (!attribute.getMapping().mapIndex(new Double(v).intValue()).equals("null"))
							attributeMap.put(attributeIndex, v);
					} else {
						if (!Tools.isDefault(attribute.getDefault(), v))
							attributeMap.put(attributeIndex, v);						
					}
	
					// The dimension grows to the number of non-structure attributes even when a
					// value is left out of the sparse row; five such attributes give a dimension
					// of at least 5.
					if (attributeIndex + 1 > super.get_dim()) {
						super.set_dim(attributeIndex + 1);
					}
					attributeIndex++;
				} // for i, doubles
				
				// The LinkedHashMap keeps insertion order, so the indices in each row are
				// ascending.
				this.atts[exampleCounter] = new double[attributeMap.size()];
				this.index[exampleCounter] = new int[attributeMap.size()];
				
				Iterator<Map.Entry<Integer, Double>> entryIterator = attributeMap
				.entrySet().iterator();
				int attributeCounter = 0;
	
				while (entryIterator.hasNext()) {
	
					Map.Entry<Integer, Double> entry = entryIterator.next();
	
					Integer indexValue = entry.getKey();
					Double attributeValue = entry.getValue();
	
					this.index[exampleCounter][attributeCounter] = indexValue;
					double value = attributeValue;
					this.atts[exampleCounter][attributeCounter] = value;
	
					attributeCounter++;
				}
	
				// label
				if (label != null) {
					double value = current.getValue(label);
					if (label.isNominal()) {
						// A nominal label becomes +1 for the positive class and -1 for any other
						// value.
						tmpValue = value ==
						label.getMapping().getPositiveIndex() ? 1 : -1;
						super.set_y(exampleCounter, tmpValue);
					} else {
						super.set_y(exampleCounter, value);
					}
				}
	
				// id
				if (attrId != null) {
					this.ids[exampleCounter] = current.getValueAsString(attrId);
				}
				
				// candidate
				int index = new Double(current.getValue(attrStruct)).intValue();
				// The structure attribute's value is an index into its object mapping, which
				// yields the stored structure for this row.
				AbstractTreeKernelStructure candidate = (AbstractTreeKernelStructure)((ObjectAttribute)attrStruct).getMapping().mapObjectIndex(index);
				this.candidate[exampleCounter] = candidate;
				
				
				exampleCounter++;
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Reads fields in exactly the order writeSupportVectors writes them; the first two values size
	 * the row arrays.
	 */
	public SVMExamplesNLP(ObjectInputStream ois) throws IOException {
		this(ois.readInt(), ois.readDouble());

		super.set_dim(ois.readInt());

		// read the scale values
		String scaleString = ois.readUTF();
		// Scaling statistics are read and set only when the marker is "scale".
		if (scaleString.equals("scale")) {
			int count = ois.readInt();
			HashMap<Integer,MeanVariance> tempMeanVarianceMap = new HashMap<Integer,MeanVariance>();
			for (int j = 0; j < count; j++) {
				int index = ois.readInt();
				double mean = ois.readDouble();
				double variance = ois.readDouble();
				tempMeanVarianceMap.put(index, new MeanVariance(mean, variance));
			}
			super.setMeanVarianceMap(tempMeanVarianceMap);
		}

		// read the preprocessed examples
		for (int i = 0, max = super.getTrain_size(); i  < max; i++) {


			// read index and attributes
			this.index[i] = new int[ois.readInt()];
			this.atts[i] = new double[this.index[i].length];
			for (int j = 0; j < this.index[i].length; j++) {
				this.index[i][j] = ois.readInt();
				this.atts[i][j] = ois.readDouble();
			}

			super.set_alpha(i, ois.readDouble());
			super.set_y(i, ois.readDouble());
			// A candidate whose class cannot be loaded is reported through printStackTrace and
			// left null, and reading goes on with the next row.
			try {
				this.candidate[i] = (AbstractTreeKernelStructure)ois.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a header of count, b and dimension, then the scaling block, then one record for each
	 * row whose alpha is not exactly zero.
	 */
	public void writeSupportVectors(ObjectOutputStream oos) throws IOException {
		oos.writeInt(getNumberOfSupportVectors());
		oos.writeDouble(super.get_b());
		oos.writeInt(super.get_dim());

		// The entry count comes first, then each mean/variance entry as key, mean and variance.
		if (super.getMeanVariances() != null && super.getMeanVariances().size() != 0) {
			oos.writeUTF("scale");
			oos.writeInt(super.getMeanVariances().size());

			Iterator<Integer> i = super.getMeanVariances().keySet().iterator();
			while (i.hasNext()) {
			  Integer index = i.next();
			  MeanVariance mv = super.getMeanVariances().get(index);
				oos.writeInt(index);
				oos.writeDouble(mv.getMean());
				oos.writeDouble(mv.getVariance());
			}
		} else {
			oos.writeUTF("noscale");
		}

		for (int i = 0, max = super.getTrain_size(); i  < max; i++ ) {
			if (super.get_alpha(i) == 0.0d) continue;
			
			oos.writeInt(atts[i].length);
			for (int j = 0; j < atts[i].length; j++) {
				oos.writeInt(this.index[i][j]);
				oos.writeDouble(atts[i][j]);
			}
			oos.writeDouble(super.get_alpha(i));
			oos.writeDouble(super.get_y(i));
			// The candidate goes through Java serialization, so its classes must be Serializable
			// or writeObject throws NotSerializableException.
			oos.writeObject(this.candidate[i]);
		}
	}

	/**
	 * Returns a new wrapper that shares the stored row arrays and candidate, so changing its
	 * arrays changes this set.
	 */
	@Override
	public SVMExampleNLP get_example(int pos) {
		SVMExampleNLP example = new SVMExampleNLP();
		example.att = this.atts[pos];
		example.index = this.index[pos];
		example.candidate = this.candidate[pos];
		return example;
	}	
	
	/**
	 * Returns the id stored for the row; rows receive ids only when the source set had an id
	 * attribute.
	 */
	public String getId(int index) {
		return this.ids[index];
	}	
	
	
	
	  /**
	   * Counts every row, not only support vectors, through atts.length.
	   */
	  public String toString() {
	    return toString(atts.length, false);
	  }	
	  
	  
	  public String toString(boolean onlySV) {
	    return toString(atts.length, onlySV);
	  }	  
}
