package com.solrevex.operator.drags;

import com.solrevex.operator.OperatorException;
import com.solrevex.tools.container.Tupel;
import com.solrevex.tools.math.container.GeometricDataCollection;
import com.solrevex.tools.math.container.KDTree;
import com.solrevex.tools.math.similarity.numerical.EuclideanDistance;

import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.math.linear.RealMatrix;

/**
 * Runs Mean-Shift over the rows of data (features as points in d-dimensional example space) and
 * returns groups of row indices around the peaks found.
 */
public class DenseGroupFinder {
	
	// Data table containing rows as features, columns as examples
	RealMatrix data;
	
	// Data dimensionality
	int n;
	int d;
	
	// Mean-Shift parameters: iteration related constants, kernel bandwidth
	int maxIterations;
	double h;
	double eps;
	
	// Kernel type and lambda parameter if flat
	int kernelType;
	double lambda;
	
	// Possible kernel types
	public static final int KERNEL_GAUSSIAN = 0;
	public static final int KERNEL_FLAT = 1;
	
	public DenseGroupFinder(RealMatrix data) {
		this.data = data;
		n = this.data.getRowDimension();
		d = this.data.getColumnDimension();
		
		// Default Mean-Shift parametrization
		eps = 1e-5;
		maxIterations = 100;
		
		// Default Mean-Shift uses Gaussian Kernel
		kernelType = KERNEL_GAUSSIAN;
	}
	
	// Flat (uniform) kernel case, parameter lambda
	public DenseGroupFinder(RealMatrix data, double lambda) {
		this(data);
		kernelType = KERNEL_FLAT;
		this.lambda = lambda;
	}
	
	public DenseGroupFinder(RealMatrix data, double eps, int maxIterations) {
		this(data);
		this.eps = eps;
		this.maxIterations = maxIterations;
	}
	
	// Flat (uniform) kernel case
	public DenseGroupFinder(RealMatrix data, double eps, int maxIterations, double lambda) {
		this(data, eps, maxIterations);
		kernelType = KERNEL_FLAT;
		this.lambda = lambda;
	}
	
	
	/*
	 * Mean-Shift algorithm to find subset representative points and dense groups around found point
	 */
	public Vector<Vector<Integer>> computeDenseFeatureGroups(double h) throws OperatorException {
		this.h = h;
		Vector<Vector<Double>> peaks = new Vector<Vector<Double>>();	
		Vector<Vector<Integer>> denseGroups = new Vector<Vector<Integer>>();	
		int i, j, k;
		
		// Mean-Shift Iterations
		for(i = 0; i < n; i++) {
			double[] yOld = data.getRow(i).clone();
			double[] yNew;
			double[] kernelValues;
			double kernelSum;
			double distance;
			int iteration = 0;
			// At least one step is always taken, whatever maxIterations is.
			do {
				// i) Compute kernel values using the passed kernelType
				yNew = new double[d];
				kernelValues = new double[n];
				kernelSum = 0.0;
				for(k = 0; k < n; k++) {
					// On the first step the row itself is at distance 0, so kernelSum is at least
					// 1. With the flat kernel, a later point with no row within lambda gives
					// kernelSum 0 and a NaN peak.
					kernelValues[k] = kernelEstimate(yOld, data.getRow(k), h);
					kernelSum += kernelValues[k];
				}
				
				// ii) Compute new peak point (basis of Mean-Shift)
				for(j = 0; j < d; j++) {
					yNew[j] = 0.0;
					for(k = 0; k < n; k++) 
						yNew[j] += data.getEntry(k, j) * kernelValues[k];
					yNew[j] /= kernelSum;				
				}
				
				// iii) Compute distance between the last two peak points
				distance = calculateEuclideanDistance(yNew, yOld);
				
				// iv) Update last two peak points
				yOld = yNew.clone();

				iteration++;
			} while(distance > eps && iteration < maxIterations);
			
			
			// The feature represented by the found yOld point 
			// is added to this point's closest peak point
			int size = peaks.size();
			double minDistance = 0.0;
			int minIndex = -1;
			for(j = 0; j < size; j++) {
				double dist = calculateEuclideanDistance(yOld, peaks.get(j));
				if(minIndex == -1 || dist < minDistance) {
					minDistance = dist;
					minIndex = j;
				}
			}
			
			// If we found a place where this point fits, do it
			if(minIndex >= 0 && minDistance < h)
				for(j = 0; j < d; j++) peaks.get(minIndex).set(j, (peaks.get(minIndex).get(j) + yOld[j]) / 2.0);
			
			// If you can't squeeze it in somewhere, just add it as a new peak
			else {
				Vector<Double> newPeak = new Vector<Double>();
				for(j = 0; j < d; j++) newPeak.add(yOld[j]); 
				peaks.add(newPeak);
			}
				
		}
		
		// Fill the dense groups, belonging to each of the peak points
		int size = peaks.size();
		// Membership is measured from each original row, not its converged point, so a row within
		// h of several peaks joins each of their groups. Peaks with no row within h are dropped,
		// so group indices need not match peak indices.
		for(j = 0; j < size; j++) {
			Vector<Integer> denseGroup = new Vector<Integer>();
			
			// Find the feature subset belonging to the current peak
			for(i = 0; i < n; i++) 
				if(calculateEuclideanDistance(data.getRow(i), peaks.get(j)) < h)
					denseGroup.add(i);
			
			// Avoid empty dense feature groups
			if(denseGroup.size() > 0)
				denseGroups.add(denseGroup);
		}
		
		return denseGroups;
	}
	
	
	/*
	 * Helper for the computeDenseFeatureGroups(h) method
	 * Takes kNN value instead of h, calculates h, then calls the above
	 */
	public Vector<Vector<Integer>> computeDenseFeatureGroups(int k) throws OperatorException {
		KDTree tree = new KDTree(d, new EuclideanDistance());
		int i, j;
		double h = 0.0;
		
		// Guard k to be at most n
		k = Math.min(k, n);
		
		// Insert points in KD-Tree, then calculate k-Nearest Neighbor distances
		for(i = 0; i < n; i++) ((GeometricDataCollection) tree).add(data.getRow(i), 0.0);
		for(i = 0; i < n; i++) {
			LinkedList<Tupel<Double, Double>> kDistances = (LinkedList<Tupel<Double, Double>>) ((GeometricDataCollection) tree).getNearestValueDistances(k, data.getRow(i));
			double totalDistance = 0;
			// h is the mean over rows of each row's average k-nearest distance. For example, row
			// averages of 2 and 4 give h = 3.
			for(j = 0; j < k; j++) totalDistance += kDistances.get(j).getFirst();
			h += totalDistance / (double)k;
		}
		h /= n;
		return computeDenseFeatureGroups(h);
	}
	

	/*
	 * Mean-Shift Kernel Values Computation
	 */
	public double kernelEstimate(double[] y, double[] x, double h) throws OperatorException {
		if(y.length != x.length || y.length != d) 
			throw new OperatorException("Sizes do not match");
		double distance = calculateEuclideanDistance(y, x);
		if(kernelType == KERNEL_FLAT) 
			return (distance <= lambda)?1:0;
		else 
			return Math.exp(-0.5 * Math.pow(distance, 2.0) / Math.pow(h, 2.0));		
	}

	
	/*
	 * Euclidean distance calculation
	 * Accepting double arrays or Vectors of double type
	 */
	public static double calculateEuclideanDistance(double[] arr1, double[] arr2) throws OperatorException {
		if(arr1.length != arr2.length)
			throw new OperatorException("Sizes do not match");
		EuclideanDistance euclideanDistance = new EuclideanDistance();
		return euclideanDistance.calculateDistance(arr1, arr2);
	}
	/**
	 * Sizes are not compared here; the array version rejects a mismatch.
	 */
	public static double calculateEuclideanDistance(Vector<Double> vec1, Vector<Double> vec2) throws OperatorException {
		int size1 = vec1.size();
		int size2 = vec2.size();
		double[] arr1 = new double[size1];
		double[] arr2 = new double[size2];
		for(int i = 0; i < size1; i++)
			arr1[i] = vec1.get(i);
		for(int i = 0; i < size2; i++)
			arr2[i] = vec2.get(i);
		return calculateEuclideanDistance(arr1, arr2);
	}
	public static double calculateEuclideanDistance(double[] arr1, Vector<Double> vec2) throws OperatorException {
		int size2 = vec2.size();
		double[] arr2 = new double[size2];
		for(int i = 0; i < size2; i++)
			arr2[i] = vec2.get(i);
		return calculateEuclideanDistance(arr1, arr2);
	}
	
	
	/*
	 * Bandwidth getter
	 */
	public double getBandwidth() {
		// Holds the h from the last computeDenseFeatureGroups call, and 0.0 before any call.
		return h;
	}
	
}
