package com.solrevex.operator.cgs;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.MappedExampleSet;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.clustering.HierarchicalClusterLeafNode;
import com.solrevex.operator.clustering.HierarchicalClusterNode;
import com.solrevex.operator.clustering.clusterer.Agglomeration;
import com.solrevex.operator.clustering.clusterer.AverageLinkageMethod;
import com.solrevex.operator.clustering.clusterer.DistanceMatrix;
import com.solrevex.operator.drags.DRAGSFeatureGroupSelector;
import com.solrevex.operator.drags.DenseGroupFinder;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.container.Tupel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.jfree.data.statistics.Statistics;

/**
 * Finds feature groups that stay dense across bootstrap subsamples, clusters them into consensus
 * groups, and ranks the groups by mean label correlation. Rows of the data matrices are features
 * and columns are examples, so feature index i means row i and attributes.get(i) throughout.
 */
public class CGSFeatureGroupSelector {
	
	ExampleSet exampleSet, exampleSetBest;
	AttributeWeights weights;
	RealMatrix exampleSetData;
	Number[] classValues;
	int exampleSetSize;
	
	int numSamplings;
	int sampleSize;
	int maxFeatures;

	double eps;
	int maxIterations;
	double h; // Bandwidth for kernel density estimation
	int k;  // Number of neighbors for kNN bandwidth selection
	int n, d;

	boolean findBandwidthFromKNN;
	
	int kernelType;
	double lambda; // Flat kernel
	
	Vector<Attribute> attributes;
	Vector<AttributeWeights> groupWeights;
	
	/**
	 * Constructor with default settings for kernel
	 */
	public CGSFeatureGroupSelector(ExampleSet exampleSet, int numSamplings, int sampleSize, int maxFeatures, double eps, int maxIterations) throws OperatorException {
		this.exampleSet = exampleSet;
		this.numSamplings = numSamplings;
		this.sampleSize = sampleSize;
		this.maxFeatures = maxFeatures;
		this.eps = eps;
		this.maxIterations = maxIterations;
		
		this.kernelType = 0; // gaussian
		
		// n counts attributes (rows) and d is the subsample size (columns).
		this.n = exampleSet.getAttributes().size();
		this.d = sampleSize;
		
		// Standardize features
		this.exampleSetSize = exampleSet.size();
		exampleSetData = MatrixUtils.createRealMatrix(n, exampleSetSize);
		int i = 0;
		for (Attribute attribute : exampleSet.getAttributes()) {
			if(!attribute.isNumerical()) {
				throw new OperatorException("Numerical attributes expected");
			}
			int j = 0;
			for (Example example : exampleSet) {
				exampleSetData.setEntry(i, j++, example.getNumericalValue(attribute));
			}
			
			Number[] row = DRAGSFeatureGroupSelector.doubleToNumberArray(exampleSetData.getRow(i));
			double mean = Statistics.calculateMean(row);
			double sd = Statistics.getStdDev(row);
			
			for (j = 0; j < exampleSetSize; j++) {
				// A constant attribute has sd 0, so its row is set to 0.
				exampleSetData.setEntry(i, j, sd == 0 ? 0 : (row[j].doubleValue() - mean) / sd);
			}
			i++;
		}
		// Standardize class label
		if(!exampleSet.getAttributes().getLabel().isNumerical()) {
			throw new OperatorException("Numerical label expected");
		}
		classValues = new Double[exampleSetSize];
		int j = 0;
		for(Example example : exampleSet) {
			classValues[j++] = example.getNumericalValue(exampleSet.getAttributes().getLabel());
		}
		double mean = Statistics.calculateMean(classValues);
		double sd = Statistics.getStdDev(classValues);
		for (j = 0; j < exampleSetSize; j++) {
			classValues[j] = (classValues[j].doubleValue() - mean) / sd;
		}
		
		// Initialize Weights
		weights = new AttributeWeights(exampleSet);
		// Keeps the attribute iteration order so row numbers can be mapped back to attributes.
		attributes = new Vector<Attribute>();
		for(Attribute attribute: exampleSet.getAttributes()) {
			weights.setWeight(attribute.getName(), 0);
			attributes.add(attribute);
		}
	}
	
	/**
	 * Constructor: Gaussian Kernel
	 * 
	 * @param exampleSet Input ExampleSet
	 * @param numSamplings Number of Subsamplings
	 * @param sampleSize Size of each example set subsample
	 * @param maxFeatures Maximum number of features to be selected
	 * @param eps Convergence epsilon for the mean-shift procedure
	 * @param maxIterations Maximum number of iterations for the mean-shift procedure
	 * @param h Bandwidth for kernel density estimation
	 * @throws OperatorException
	 */
	public CGSFeatureGroupSelector (ExampleSet exampleSet, int numSamplings, int sampleSize, int maxFeatures, double eps, int maxIterations, double h) throws OperatorException {
		this(exampleSet, numSamplings, sampleSize, maxFeatures, eps, maxIterations);
		
		// Set after this(...). The other bandwidth field keeps its default of 0.
		this.h = h;
		this.findBandwidthFromKNN = false;
	}

	/**
	 * Constructor: Gaussian Kernel with kNN
	 * 
	 * @param exampleSet Input ExampleSet
	 * @param numSamplings Number of Subsamplings
	 * @param sampleSize Size of each example set subsample
	 * @param maxFeatures Maximum number of features to be selected
	 * @param eps Convergence epsilon for the mean-shift procedure
	 * @param maxIterations Maximum number of iterations for the mean-shift procedure
	 * @param k Number of neighbors used to estimate the bandwidth
	 * @throws OperatorException
	 */
	public CGSFeatureGroupSelector (ExampleSet exampleSet, int numSamplings, int sampleSize, int maxFeatures, double eps, int maxIterations, int k) throws OperatorException {
		this(exampleSet, numSamplings, sampleSize, maxFeatures, eps, maxIterations);
		
		this.k = k;
		this.findBandwidthFromKNN = true;
	}
	
	public void performFeatureGroupSelection() throws OperatorException {
		DistanceMatrix coFrequencies = new DistanceMatrix(n);
		int i;
		for(i = 0; i < n; i++) {
			// Only j >= i is initialised, because the rest of the code uses only the upper
			// triangle.
			for(int j = i; j < n; j++) {
				coFrequencies.set(i, j, 0);
			}
		}
		
		// Subsampling
		for(int t = 0; t < numSamplings; t++) {
			// Bootstrapping
			Random seedGenerator = new Random();
			int seed = seedGenerator.nextInt();
			RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(true, seed);
			int[] bootstrappedMapping = MappedExampleSet.createBootstrappingMapping(exampleSet, sampleSize, randomGenerator);
			MappedExampleSet bootstrappedExampleSet = new MappedExampleSet(exampleSet, bootstrappedMapping, true);
			
			// Standardize features of the subsample
			RealMatrix data = MatrixUtils.createRealMatrix(n, d);
			i = 0;
			for (Attribute attribute : bootstrappedExampleSet.getAttributes()) {
				int j = 0;
				for (Example example : bootstrappedExampleSet) {
					data.setEntry(i, j++, example.getNumericalValue(attribute));
				}
				Number[] row = DRAGSFeatureGroupSelector.doubleToNumberArray(data.getRow(i));
				double mean = Statistics.calculateMean(row);
				double sd = Statistics.getStdDev(row);
				
				for (j = 0; j < d; j++) {
					data.setEntry(i, j, sd == 0 ? 0 : (row[j].doubleValue() - mean) / sd);
				}
				i++;
			}
			
			DenseGroupFinder denseFeatureGroupFinder;
			// kernelType becomes 1 only through setKernelFlat, which must come before this method.
			if(kernelType == 1) { // Flat Kernel
				denseFeatureGroupFinder = new DenseGroupFinder(data, eps, maxIterations, lambda);
			} else {
				denseFeatureGroupFinder = new DenseGroupFinder(data, eps, maxIterations);
			}
			Vector<Vector<Integer>> denseFeatureGroups;
			if(findBandwidthFromKNN) {
				denseFeatureGroups = denseFeatureGroupFinder.computeDenseFeatureGroups(k);
			} else {
				denseFeatureGroups = denseFeatureGroupFinder.computeDenseFeatureGroups(h);
			}
			
			// Count how often two features occur in the same dense group
			int size = denseFeatureGroups.size();
			for(i = 0; i < size; i++) {
				int groupSize = denseFeatureGroups.get(i).size();
				for(int j = 0; j < groupSize; j++) {
					int feature1 = denseFeatureGroups.get(i).get(j);
					for(int p = j+1; p < groupSize; p++) {
						int feature2 = denseFeatureGroups.get(i).get(p);
						// Only the upper triangle (row < column) is stored. A repeated index
						// within one group is skipped.
						if(feature1 > feature2) {
							coFrequencies.set(feature2, feature1, coFrequencies.get(feature2, feature1)+1);
						} else if(feature1 < feature2) {
							coFrequencies.set(feature1, feature2, coFrequencies.get(feature1, feature2)+1);
						}
					}
				}
			}
		}
		
		// Convert to frequencies to distance measures
		for(i = 0; i < n; i++) {
			for(int j = i; j < n; j++) {
				// Turns counts into distances, for example a pair grouped together in 7 of 10
				// subsamples gets 1 - 7/10 = 0.3. Pairs never grouped get 1.0 and the diagonal
				// stays 1.0.
				coFrequencies.set(i, j, 1.0 - coFrequencies.get(i, j)/numSamplings);
			}
		}
		
		// Apply Agglomerative Clustering with Average Link
		Map<Integer, HierarchicalClusterNode> clusterMap = new HashMap<Integer, HierarchicalClusterNode>(n);
		int[] clusterIds = new int[n];
		for(i = 0; i < n; i++) {
			clusterIds[i] = i;
			clusterMap.put(i, new HierarchicalClusterLeafNode(i, i));
		}
		AverageLinkageMethod linkageMethod = new AverageLinkageMethod(coFrequencies, clusterIds);
		
		// Generate merged cluster ids beyond cluster ids of individual attributes
		int nextClusterId = n;
		while (clusterMap.size() > 1) {
			Agglomeration result = linkageMethod.getNextAgglomeration(nextClusterId, clusterMap);

			// distance is at least 0.5 - stop agglomeration
			if(result.getDistance() >= 0.5) {
				break;
			}

			// Merge clusters together
			HierarchicalClusterNode newNode = new HierarchicalClusterNode(nextClusterId, result.getDistance());
			newNode.addSubNode(clusterMap.get(result.getClusterId1()));
			newNode.addSubNode(clusterMap.get(result.getClusterId2()));
			
			// Delete Merged Nodes
			clusterMap.remove(result.getClusterId1());
			clusterMap.remove(result.getClusterId2());
			clusterMap.put(nextClusterId, newNode);

			nextClusterId++;
		}
		
		Vector<Vector<Integer>> consensusGroups = new Vector<Vector<Integer>>();
		for (Map.Entry<Integer, HierarchicalClusterNode> entry : clusterMap.entrySet()) {
			Vector<Integer> consensusGroup = new Vector<Integer>();
			Iterator<Object> iterator = entry.getValue().getExampleIdsInSubtree().iterator();
			while(iterator.hasNext()) {
				consensusGroup.add((Integer)iterator.next());
			}
			
			if(consensusGroup.size() > 0) {
				consensusGroups.add(consensusGroup);
			}
		}
		
		// Calculate feature correlations
		// Which features have been seen, the best representative
		Vector<Boolean> featureSeen = new Vector<Boolean>();
		Vector<Boolean> featureBest = new Vector<Boolean>();
		Vector<Double> featureCorrelation = new Vector<Double>();
		for(i = 0; i < n; i++) {
			featureSeen.add(false);
			featureBest.add(false);
			double correlation = Statistics.getCorrelation(classValues, DRAGSFeatureGroupSelector.doubleToNumberArray(exampleSetData.getRow(i)));
			featureCorrelation.add(Double.isNaN(correlation) ? 0 : Math.abs(correlation));
		}
		
		// Sort consensus groups
		Vector<Tupel<Double, Integer>> relevanceValues = new Vector<Tupel<Double, Integer>>();
		int size = consensusGroups.size();
		for(i = 0; i < size; i++) {
			int groupSize = consensusGroups.get(i).size();
			double totalCorrelation = 0;
			for(int j = 0; j < groupSize; j++) {
				int feature = consensusGroups.get(i).get(j);
				totalCorrelation += featureCorrelation.get(feature);
			}
			if(groupSize > 0) {
				relevanceValues.add(new Tupel<Double, Integer>(totalCorrelation/groupSize, i));
			}
		}
		// Reverse tuple order puts the group with the highest mean correlation first. Its position
		// i is the rank used for weights and names.
		Collections.sort(relevanceValues, Collections.reverseOrder());
		
		// Choose a list of features and their group weighting
		int remainingFeatures = maxFeatures;
		groupWeights = new Vector<AttributeWeights>();
		
		size = relevanceValues.size();
		for(i = 0; i < size; i++) {
			// Choose the individual best
			int featureGroup = relevanceValues.get(i).getSecond();
			int groupSize = consensusGroups.get(featureGroup).size();
			int maxFeature = -1;
			int j;
			for(j = 0; j < groupSize; j++) {
				int feature = consensusGroups.get(featureGroup).get(j);
				// Precedence is (A || B) && !seen, so a feature already claimed by a higher-ranked
				// group is never picked. The magnitude of the correlation is used, so strongly
				// negative features rank high.
				if((maxFeature == -1 || featureCorrelation.get(feature) > featureCorrelation.get(maxFeature)) && !featureSeen.get(feature)) {
					maxFeature = feature;
				}
			}
			// Once maxFeatures representatives are taken, later groups still get group weights,
			// but their members only get 1.0.
			if(maxFeature != -1 && remainingFeatures > 0) {
				featureBest.set(maxFeature, true);
				remainingFeatures--;
			}
			
			AttributeWeights groupWeight = new AttributeWeights(exampleSet);
			for(Attribute attribute: exampleSet.getAttributes()) {
				groupWeight.setWeight(attribute.getName(), 0);
			}
			
			for (j = 0; j < groupSize; j++) {
				int feature = consensusGroups.get(featureGroup).get(j);
				// Add relevance weight to feature group; only for features not yet seen
				if(!featureSeen.get(feature)) {
					if(featureBest.get(feature)) {
						// The relevance weight falls with the group's rank, for example 4 groups
						// give 4, 3, 2, 1. Features that are never a representative keep weight 0.
						weights.setWeight(attributes.get(feature).getName(), size - i);
						// Representative gets 2.0, other new members get 1.0, and everything else
						// stays 0.
						groupWeight.setWeight(attributes.get(feature).getName(), 2.0);
					} else {
						groupWeight.setWeight(attributes.get(feature).getName(), 1.0);
					}
					
					featureSeen.set(feature, true);
				}
			}
			
			groupWeights.add(groupWeight);
			// Source names are 1-based and follow the relevance rank.
			groupWeights.get(i).setSource("CGS - ConsensusGroup" + (i+1));
		}

		// The copy keeps only the representatives. The input set is left unchanged.
		exampleSetBest = (ExampleSet) exampleSet.copy();
		for(i = 0; i < n; i++) {
			if(!featureBest.get(i)) {
				exampleSetBest.getAttributes().remove(attributes.get(i));
			}
		}
	}

	public void setKernelFlat(double lambda) {
		this.kernelType = 1; // flat
		this.lambda = lambda;
	}
	
	public ExampleSet getExampleSetBest() {
		return exampleSetBest;
	}

	public AttributeWeights getWeights() {
		return weights;
	}

	public IOObjectCollection<AttributeWeights> getGroupWeights() {
		return new IOObjectCollection<AttributeWeights>(groupWeights);
	}

}
