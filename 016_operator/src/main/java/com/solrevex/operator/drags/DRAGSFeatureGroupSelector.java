package com.solrevex.operator.drags;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Tupel;

import java.util.Collections;
import java.util.Vector;

import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.jfree.data.statistics.Statistics;

/**
 * Clusters features rather than examples: each feature is a row of d normalized example values,
 * Mean-Shift groups similar rows, and the most label-correlated feature of each group is selected,
 * up to maxFeatures.
 */
public class DRAGSFeatureGroupSelector {
	
	// Data table containing rows as features, columns as examples
	RealMatrix data;
	
	// Class values (labels) vector
	Number[] classValues;
	
	// Vector of attributes to keep track of their positions in the data table
	Vector<Attribute> attributes;
	
	// Initial and final example sets (final is subset of initial based on selected features)
	ExampleSet exampleSet; 
	ExampleSet exampleSetBest;
	
	// Final feature weights
	AttributeWeights weights;
	
	// Bandwidth (window size for Mean-Shift)
	double h;
	
	// k value (if calculating bandwidth using kNN)
	int k;
	
	// Data dimensionality
	int n;
	int d; 
	
	// Mean-Shift related parameters
	boolean findBandwidthFromKNN;
	double eps;
	int maxIterations;
	int maxFeatures;
	int kernelType;
	double lambda;
	
	// Responsible for dense group finding
	DenseGroupFinder denseGroupFinder;
	
	// Vector of dense groups
	Vector<Vector<Integer>> denseGroups;
	
	// Correlation values and order
	Vector<Tupel<Double, Integer>> relevanceValues;
	
	// Feature weight alternatives, groupwise
	Vector<AttributeWeights> groupWeights;
		
	/**
	 * Constructor
	 * 
	 * Uses default Mean-Shift parameters and user defined maximum number of features return 
	 */
	public DRAGSFeatureGroupSelector(ExampleSet exampleSet, int maxFeatures) throws OperatorException {
		
		this.exampleSet = exampleSet;
		
		// Get some information on dimensionality of the data
		n = exampleSet.getAttributes().size();
		// n counts the regular attributes only (the label is read separately below), and d counts
		// the examples.
		d = exampleSet.size();
		
		// Create data table; direct access to fill the data
		data = MatrixUtils.createRealMatrix(n, d);
		
		// Temporary variables
		int i, j;
		double mean, sd;
		
		// Create RealMatrix from independent variables of exampleSet, going feature-by-feature (rows of the matrix)		
		i = 0;
		// Attributes are visited here in the same order as in the loop that fills the attributes
		// vector, so matrix row i and attributes.get(i) always refer to the same feature.
		for(Attribute attribute : exampleSet.getAttributes()) {
			if(!attribute.isNumerical()) throw new OperatorException("Numerical attributes expected");
			j = 0;
			for(Example example : exampleSet) {
				data.setEntry(i, j, example.getNumericalValue(attribute));
				j++;
			}
			
			// Normalize features (i.e. subtract mean, divide by std. dev.)
			Number[] row = doubleToNumberArray(data.getRow(i));
			// A constant feature has sd 0, so its row is set to 0.
			mean = Statistics.calculateMean(row);
			sd = Statistics.getStdDev(row);
			for(j = 0; j < d; j++)
				data.setEntry(i, j, sd == 0 ? 0 : (row[j].doubleValue() - mean) / sd);
			
			i++;
		}
		
		// Fetch dependent variable, i.e. label from exampleSet
		if(!exampleSet.getAttributes().getLabel().isNumerical()) throw new OperatorException("Numerical label expected");
		// A Double array lets the normalized values below be stored back in place through
		// autoboxing.
		classValues = new Double[d];
		j = 0;
		for(Example example : exampleSet) {
			classValues[j] = example.getNumericalValue(exampleSet.getAttributes().getLabel());
			j++;
		}
		
		// Normalize the labels
		mean = Statistics.calculateMean(classValues);
		sd = Statistics.getStdDev(classValues);
		for(j = 0; j < d; j++)
			classValues[j] = (classValues[j].doubleValue() - mean) / sd;
		
		// Keep track of feature weights, attributes' positions
		weights = new AttributeWeights(exampleSet);
		attributes = new Vector<Attribute>();
		for(Attribute attribute : exampleSet.getAttributes()) {
			weights.setWeight(attribute.getName(), 0);
			attributes.add(attribute);
		}
		
		this.maxFeatures = maxFeatures;

		// Set defaults for Mean-Shift
		eps = 1e-5;
		maxIterations = 100;
		
		// Default bandwidth; only used when it is not found via kNN
		h = 0.0;
		
		// Default kNN is k=5 neighbors, use them to find the bandwidth
		k = 5;
		// The kNN constructors override k, and the h constructors clear this flag.
		findBandwidthFromKNN = true;
		
		// Default Mean-Shift uses Gaussian Kernel
		kernelType = DenseGroupFinder.KERNEL_GAUSSIAN;
	}
	
	/**
	 * Constructor
	 * 
	 * Overrides DRAGS defaults for Mean-Shift parameters using user-defined ones
	 */
	public DRAGSFeatureGroupSelector(ExampleSet exampleSet, int maxFeatures,
			double eps, int maxIterations) throws OperatorException {
		this(exampleSet, maxFeatures);
		this.eps = eps;
		this.maxIterations = maxIterations;
	}
	
	/**
	 * Constructor
	 * 
	 * Uses user-defined bandwidth (window size of Kernel Density Estimator)
	 */
	public DRAGSFeatureGroupSelector(ExampleSet exampleSet, int maxFeatures, double h) throws OperatorException {
		this(exampleSet, maxFeatures);
		this.h = h;
		// Clearing the flag makes performFeatureGroupSelection use this fixed h instead of
		// deriving one from k.
		findBandwidthFromKNN = false;
	}
	
	/**
	 * Constructor
	 * 
	 * Uses user-defined bandwidth (window size of Kernel Density Estimator)
	 * and overrides DRAGS defaults for Mean-Shift parameters 
	 */
	public DRAGSFeatureGroupSelector(ExampleSet exampleSet, int maxFeatures,
			double eps, int maxIterations, double h) throws OperatorException {
		this(exampleSet, maxFeatures, eps, maxIterations);
		this.h = h;
		findBandwidthFromKNN = false;
	}
	
	/**
	 * Constructor
	 * 
	 * Calculates bandwidth (window size of Kernel Density Estimator) from k-Nearest Neighbors
	 */
	public DRAGSFeatureGroupSelector(ExampleSet exampleSet, int maxFeatures, int k) throws OperatorException {
		this(exampleSet, maxFeatures);
		this.k = k;
		findBandwidthFromKNN = true;
	}
	
	/**
	 * Constructor
	 * 
	 * Calculates bandwidth (window size of Kernel Density Estimator) from k-Nearest Neighbors
	 * and overrides DRAGS defaults for Mean-Shift parameters 
	 */
	public DRAGSFeatureGroupSelector(ExampleSet exampleSet, int maxFeatures,
			double eps, int maxIterations, int k) throws OperatorException {
		this(exampleSet, maxFeatures, eps, maxIterations);
		this.k = k;
		findBandwidthFromKNN = true;
	}
	
	
	/**
	 * Perform feature group selection
	 */
	public void performFeatureGroupSelection() throws OperatorException {
		
		// Mean-Shift parametrization: kernel type; DenseGroupFinder.KERNEL_GAUSSIAN or DenseGroupFinder.KERNEL_FLAT
		if(kernelType == DenseGroupFinder.KERNEL_FLAT)
			denseGroupFinder = new DenseGroupFinder(data, eps, maxIterations, lambda);
		else
			denseGroupFinder = new DenseGroupFinder(data, eps, maxIterations);

		// Get the denseGroups and their representatives using Mean-Shift
		if(findBandwidthFromKNN)
			denseGroups = denseGroupFinder.computeDenseFeatureGroups(k);
		else
			denseGroups = denseGroupFinder.computeDenseFeatureGroups(h);

		// Initialize flags, correlations
		Vector<Boolean> featureSeen = new Vector<Boolean>();
		Vector<Boolean> featureBest = new Vector<Boolean>();
		Vector<Double> featureCorrelation = new Vector<Double>();
		for(int i = 0; i < n; i++) {
			featureSeen.add(false);
			featureBest.add(false);
			// The magnitude of the correlation is used, so strongly negatively correlated features
			// raise their group's average and rank high.
			double correlation = Statistics.getCorrelation(classValues, doubleToNumberArray(data.getRow(i)));
			featureCorrelation.add(Double.isNaN(correlation) ? 0 : Math.abs(correlation));
		}
		
		// Loop through the dense groups found
		relevanceValues = new Vector<Tupel<Double, Integer>>();
		int size = denseGroups.size();
		for(int i = 0; i < size; i++) {
			int groupSize = denseGroups.get(i).size();
			double totalCorrelation = 0.0;
			for(int j = 0; j < groupSize; j++) {
				int feature = denseGroups.get(i).get(j);
				// A group's relevance is the mean correlation of its members, e.g. members at 0.8
				// and 0.2 give 0.5.
				totalCorrelation += featureCorrelation.get(feature);
			}
			if(groupSize > 0)
				relevanceValues.add(new Tupel<Double, Integer>(totalCorrelation / groupSize, i));
		}
		
		// Sort relevanceValues in descending order of relevance
		Collections.sort(relevanceValues, Collections.reverseOrder());
		
		// Counter for user-given maximum number of features to select
		int remainingFeatures = maxFeatures;
		
		// Loop through the dense groups in order of relevance; assign the weights
		groupWeights = new Vector<AttributeWeights>();
		size = relevanceValues.size();
		for(int i = 0; i < size; i++) {
			
			// Get the group index by correlation ranking
			int featureGroup = relevanceValues.get(i).getSecond();
			
			// Calculate group size
			int groupSize = denseGroups.get(featureGroup).size();
			
			// Find feature with maximum correlation value in the group
			int maxFeature = -1;
			for(int j = 0; j < groupSize; j++) {
				int feature = denseGroups.get(featureGroup).get(j);
				if(maxFeature == -1 || featureCorrelation.get(feature) > featureCorrelation.get(maxFeature)) {
					if(!featureSeen.get(feature))
						maxFeature = feature;
				}
			}
			
			// If a feature is found and the limit is not reached, mark it as best
			if(maxFeature != -1 && remainingFeatures > 0) {
				featureBest.set(maxFeature, true);
				remainingFeatures--;
			}
						
			// Mark features in this group as seen; weight the best feature 
			// by the rank of its group			
			AttributeWeights groupWeight = new AttributeWeights(exampleSet);
			for(Attribute attribute : exampleSet.getAttributes())
				groupWeight.setWeight(attribute.getName(), 0.0);
			for(int j = 0; j < groupSize; j++) {
				int feature = denseGroups.get(featureGroup).get(j);
				if(!featureSeen.get(feature)) {
					if(featureBest.get(feature)) {
						// Rank weight: with 3 ranked groups, the best features of groups ranked 1,
						// 2 and 3 get weights 3, 2 and 1.
						weights.setWeight(attributes.get(feature).getName(), size - i);
						
						// If this is a best feature of the groupWeight, give it a 2.0 rating
						groupWeight.setWeight(attributes.get(feature).getName(), 2.0);	
					}
					else {
						// In groupWeight, 2.0 marks the group's best feature and 1.0 any other
						// member first claimed here. Features already seen, or outside the group,
						// stay at 0.0.
						groupWeight.setWeight(attributes.get(feature).getName(), 1.0);
					}
					featureSeen.set(feature, true);
				}
			}
			
			// Add the groupWeight to the groupWeigh collection
			groupWeights.add(groupWeight);
			// Index i is the groupWeight just added, and the source name numbers groups by
			// relevance rank, starting at 1.
			groupWeights.get(i).setSource("DRAGS - DenseGroup" + (i+1));
			
		}

		// Copy exampleSet, remove non-best features so that exampleSetBest contains the final feature selection result
		exampleSetBest = (ExampleSet) exampleSet.copy();		
		for(int i = 0; i < n; i++) {
			if(!featureBest.get(i)) 
				exampleSetBest.getAttributes().remove(attributes.get(i));
		}

	}
	
	/**
	 * lambda is the distance radius of the flat kernel. It takes effect only if this is called
	 * before performFeatureGroupSelection.
	 */
	public void setKernelFlat(double lambda) {
		this.kernelType = DenseGroupFinder.KERNEL_FLAT;
		this.lambda = lambda;
	}
	
	public ExampleSet getExampleSetBest() {
		return exampleSetBest;
	}
	
	public AttributeWeights getWeights() {
		return weights;
	}
	
	public IOObjectCollection<AttributeWeights> getGroupWeights() {
		// A new collection is built from the stored group weights on each call.
		return new IOObjectCollection<AttributeWeights>(groupWeights);
	}
	
	/**
	 * Double elements are needed because the jfree Statistics methods take Number arrays.
	 */
	public static Number[] doubleToNumberArray(double[] doubleArray) {
		Number[] numberArray = new Double[doubleArray.length];
		for(int i = 0; i < doubleArray.length; i++)
			numberArray[i] = doubleArray[i];
		return numberArray;
	}
	
	/**
	 * Valid only after performFeatureGroupSelection; before that, denseGroupFinder and
	 * relevanceValues are null.
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(super.toString() + Tools.getLineSeparator() + Tools.getLineSeparator());

		// This reports the bandwidth actually used, including one derived from kNN.
		result.append("Bandwidth h = " + denseGroupFinder.getBandwidth() + Tools.getLineSeparator());
		
		result.append("Number of dense feature groups: " + relevanceValues.size() + Tools.getLineSeparator());	
		
		result.append("Dense feature groups in descending order of relevance:" + Tools.getLineSeparator());
		
		int size = relevanceValues.size();
		for(int i = 0; i < size; i++) {
			int featureGroup = relevanceValues.get(i).getSecond();
			int groupSize = denseGroups.get(featureGroup).size();
			result.append("Number of features in group " + (i + 1) + ": " + groupSize + Tools.getLineSeparator());
		}
		
		return result.toString();
	}


}
