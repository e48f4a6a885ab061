/*
 * Lists ten Mahout distance measures; each constant holds one measure instance, created when the
 * enum loads and shared by every caller.
 */
package com.solrevex.operator.bigdata.runner.helpers;

import org.apache.mahout.common.distance.ChebyshevDistanceMeasure;
import org.apache.mahout.common.distance.CosineDistanceMeasure;
import org.apache.mahout.common.distance.DistanceMeasure;
import org.apache.mahout.common.distance.EuclideanDistanceMeasure;
import org.apache.mahout.common.distance.MahalanobisDistanceMeasure;
import org.apache.mahout.common.distance.ManhattanDistanceMeasure;
import org.apache.mahout.common.distance.MinkowskiDistanceMeasure;
import org.apache.mahout.common.distance.SquaredEuclideanDistanceMeasure;
import org.apache.mahout.common.distance.TanimotoDistanceMeasure;
import org.apache.mahout.common.distance.WeightedEuclideanDistanceMeasure;
import org.apache.mahout.common.distance.WeightedManhattanDistanceMeasure;

/**
 * Enumeration for mahout distance measures
 * 
 * 
 *
 */
public enum MahoutDistanceMeasureEnum {
	Euclidean           (new EuclideanDistanceMeasure()),
	Squared_Euclidean 	(new SquaredEuclideanDistanceMeasure()),
	Mahalanobis	        (new MahalanobisDistanceMeasure()),
	Cosine	            (new CosineDistanceMeasure()),
	Tanimoto 			(new TanimotoDistanceMeasure()),
	Minkowski	        (new MinkowskiDistanceMeasure()),
	Chebyshev	        (new ChebyshevDistanceMeasure()),
	Weighted_Euclidean 	(new WeightedEuclideanDistanceMeasure()),
	Weighted_Manhatan      (new WeightedManhattanDistanceMeasure()),
	Manhattan          (new ManhattanDistanceMeasure());
	/**
	 * Held for the life of the enum, so every getDistanceObject call on a constant returns the
	 * same instance.
	 */
	private DistanceMeasure distanceObject;
	MahoutDistanceMeasureEnum(DistanceMeasure distanceObject) { this.distanceObject = distanceObject; }
	private static String[] names;
	public DistanceMeasure getDistanceObject() { return distanceObject; }
	/**
	 * Gives the measure's fully qualified class name, for example
	 * org.apache.mahout.common.distance.EuclideanDistanceMeasure for Euclidean.
	 */
	public String getDistanceName(){ return distanceObject.getClass().getName(); }
	/**
	 * Builds the constant names in declaration order on the first call and returns the same cached
	 * array afterwards, so a caller that changes an entry changes it for all later callers; names
	 * such as Squared_Euclidean map back through valueOf.
	 */
	public static String[] getNames() {
		if(names==null) {
			MahoutDistanceMeasureEnum[] values = values();
			names = new String[values.length];
			for(int i=0;i<values.length;i++)  { names[i]=values[i].toString(); }
		}
		return names;
	}
}
