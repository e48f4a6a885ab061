/*
 * Holds the minimal descriptions of one clustering result together with quality measures for the
 * whole set. Measures start at negative sentinels that mean unknown: -1 for Jaccard, Rand,
 * coverage and example set size, and -2 for the average silhouette. getName prints only the
 * measures that are known. calculateSilhouette computes coefficients over an example set and
 * copies each description's value back onto it. Coverage is derived lazily from the descriptions'
 * absolute coverage once an example set size is given, unless it is set directly.
 */
package com.solrevex.subspace;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObjectCollection;

import java.util.List;

public class MinimalDescriptionCollection extends IOObjectCollection<MinimalDescription> {

    private static final long serialVersionUID = -7800738507737312405L;

    private final int dimension;
    
    private double jaccard = -1.0d;

    private double rand = -1.0d;

    private double coverage = -1.0d;

    private int exampleSetSize = -1;
    
    private SilhouetteCoeffizient silhouette;

    private double avgSilhouette = -2.0d;

    public MinimalDescriptionCollection(List<MinimalDescription> descriptions, int dimension) {
	super(descriptions);
	
	this.dimension = dimension;
    }
    
    public void calculateSilhouette(ExampleSet exampleSet) {
	// Order matters here: the coefficient object must be stored and calculated before the average
	// and the per-description values are read from it.
	setSilhouette(new SilhouetteCoeffizient(getObjects()));
	getSilhouette().calculate(exampleSet);
	
	setAvgSilhouette(getSilhouette().getAvgSilhouette());
	
	for (MinimalDescription md : getObjects()) {
	    md.setSilhouette(getSilhouette().getSilhouette(md));
	}
    }

    public String getName() {
	StringBuilder builder = new StringBuilder();
		
	builder.append(size());
	builder.append(" cluster (");
	
	// round takes a double, so the int dimension is widened and prints with two decimals, such as
	// 3.00.
	if (getDimension() >= 0)
	    builder.append("dimension=" + round(getDimension()) + ",");
	
	if (getAvgSilhouette() > -2.0d)
	    builder.append("silh=" + round(getAvgSilhouette()) + ",");

	if (getCoverage() >= 0d)
	    builder.append("cov=" + round(getCoverage()) + ",");

	if (getJaccard() >= 0d)
	    builder.append("jac=" + round(getJaccard()) + ",");
	
	if (getRand() >= 0d)
	    builder.append("rand=" + round(getRand()) + ",");

        // Drops the comma after the last measure. When no measure is printed, the string ends in
        // "(" and nothing is removed.
        if ( builder.charAt(builder.length() - 1) == ',' )
            builder.deleteCharAt(builder.length() - 1);
        
	builder.append(')');

	return builder.toString();
    }

    private String round(double val) {
	return String.format("%.2f", val);
    }

    public int getDimension() {
	return dimension;
    }

    public double getJaccard() {
        return jaccard;
    }

    public void setJaccard(double jaccard) {
        this.jaccard = jaccard;
    }

    public double getRand() {
        return rand;
    }

    public void setRand(double rand) {
        this.rand = rand;
    }

    public double getCoverage() {
	// Computed only while coverage is still negative and a positive size is known, then cached.
	// Example: absolute coverages of 30 and 20 over 100 examples give 0.5. Without a size, the
	// value stays -1.
	if (coverage < 0d && exampleSetSize > 0) {
	    int totalCover = 0;
	    for (MinimalDescription md : getObjects())
		totalCover += md.getAbsoluteCoverage();
	    
	    coverage = ((double) totalCover) / ((double) exampleSetSize);
	}
	
        return coverage;
    }

    public void setCoverage(double coverage) {
        this.coverage = coverage;
    }

    /**
     * Sets the example set size that was used to cluster. This is needed for
     * {@link #getCoverage()}, so if {@link #setCoverage(double)} is used this
     * can be omitted.
     * 
     * @param size
     */
    public void setExampleSetSize(int size) {
	exampleSetSize = size;
    }
    
    public int getExampleSetSize() {
	return exampleSetSize;
    }

    public double getAvgSilhouette() {
        return avgSilhouette;
    }

    public void setAvgSilhouette(double avgSilhouette) {
        this.avgSilhouette = avgSilhouette;
    }

    public SilhouetteCoeffizient getSilhouette() {
        return silhouette;
    }

    public void setSilhouette(SilhouetteCoeffizient silhouette) {
        this.silhouette = silhouette;
    }

}
