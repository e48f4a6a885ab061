package com.solrevex.subspace;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.operator.ResultObjectAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the minimal description of a subspace cluster. This is
 * a set of {@link Region}s which define the subspace cluster.
 * 
 * 
 */
public class MinimalDescription extends ResultObjectAdapter {

    private static final long serialVersionUID = 6846645491596163227L;

    private static final String NO_LABEL = "";

    private final Set<Region> regions;

    private final Set<String> attributes;

    /**
     * Maps a label to the number of covered examples with that label. It is created on first use,
     * and counts without a label are kept under NO_LABEL.
     */
    private Map<String, Integer> containedExamples;

    /**
     * -2 is the "unknown" marker, since valid silhouettes lie in [-1,1]; toString prints only
     * values above it.
     */
    private double silhouette = -2.0d;

    private Subspace subspace;

    public MinimalDescription(Set<Region> regions) {
        if (regions == null || regions.isEmpty())
            throw new IllegalArgumentException("Can not build a minimal description of no regions");

        // Copies the caller's set, so later changes to that set do not alter this description.
        this.regions = new HashSet<Region>(regions);
        this.attributes = new HashSet<String>();
        
        if (regions != null && !regions.isEmpty()) {
            // Attributes come from the first region only. Regions are expected to share one
            // attribute set, and getDimension and getSubspace rely on it.
            attributes.addAll(regions.iterator().next().getAttributes());
        }
    }

    public MinimalDescription(Region... regions) {
	if (regions == null || regions.length == 0)
	    throw new IllegalArgumentException("Can not build a minimal description of no regions");

	this.regions = new HashSet<Region>();
	for (Region region : regions)
	    this.regions.add(region);

	this.attributes = new HashSet<String>();
	// As in the set constructor, only the first region's attributes define the dimension.
	attributes.addAll(regions[0].getAttributes());
    }
    
    public MinimalDescription(Set<Region> regions, Subspace subspace) {
	this(regions);
	
	this.subspace = subspace;
    }

    /**
     * @return the defining regions of this minimal description
     */
    public Set<Region> getRegions() {
	return regions;
    }

    public Subspace getSubspace() {
        // Without an explicit subspace, one is built once from the first region's attributes and
        // then reused.
        if ( subspace == null )
            subspace = new Subspace(attributes);
        return subspace;
    }
    
    /**
     * Sets the number of containted examples.
     * 
     * @param examples
     */
    public void setContainedExamples(int examples) {
	setContainedExamples(examples, NO_LABEL);
    }

    /**
     * Sets the number of containted examples.
     * 
     * @param examples
     * @param label
     */
    public void setContainedExamples(int examples, String label) {
	// Replaces any earlier count for the label rather than adding to it.
	getContainedExamples().put(label, examples);
    }

    /**
     * Adds one example to the "label-less" coverage
     */
    public void addContainedExample() {
	addContainedExample(NO_LABEL);
    }

    /**
     * Adds an example to the coverage of the given label
     * 
     * @param label
     */
    public void addContainedExample(String label) {
	if (!getContainedExamples().containsKey(label))
	    getContainedExamples().put(label, 0);
	getContainedExamples().put(label, getContainedExamples().get(label) + 1);
    }

    private Map<String, Integer> getContainedExamples() {
	if (containedExamples == null) {
	    containedExamples = new HashMap<String, Integer>();
	}
	return containedExamples;
    }

    /**
     * @return an absolute coverage (how many examples the model "covers")
     */
    public int getAbsoluteCoverage() {
	// Sums over all labels, including the label-less count.
	int total = 0;

	for (int count : getContainedExamples().values())
	    total += count;

	return total;
    }

    /**
     * @param label
     * @return the absolute coverage (how many examples the model "covers")
     *         with the given label
     */
    public int getAbsoluteCoverage(String label) {
	if (!getContainedExamples().containsKey(label))
	    return 0;

	return getContainedExamples().get(label);
    }

    /**
     * @param label
     * @return a percentage covering (in respect to the label)
     */
    public double getPercentage(String label) {
	int absolute = getAbsoluteCoverage();
	int withLabel = getAbsoluteCoverage(label);

	// Share of the label among all covered examples, for example 3 of 12 gives 0.25. With nothing
	// counted, 0.0/0.0 gives NaN.
	return (double) withLabel / (double) absolute;
    }

    /**
     * @return the silhouette coefficient can be in the range [-1,1]
     */
    public double getSilhouette() {
	return silhouette;
    }

    /**
     * Sets the silhouette coefficient which is in the range [-1,1]. Set no
     * value or set -2 if there is no silhouette known
     * 
     * @param silhouette
     */
    public void setSilhouette(double silhouette) {
	this.silhouette = silhouette;
    }

    /**
     * Regions are alternatives: the example is contained if any one region matches.
     */
    public boolean contains(Example example) {
	for (Region region : getRegions()) {
	    if (contains(example, region))
		return true;
	}
	return false;
    }

    /**
     * Every interval of the region must match. Attributes are looked up by name in the example,
     * and numerical tests use NumericalInterval.contains, so the right endpoint is excluded.
     */
    private boolean contains(Example example, Region region) {
	for (Interval interval : region.getIntervals()) {
	    String name = interval.getAttributeName();
	    Attribute attribute = example.getAttributes().get(name);

	    if (interval.isNumerical()) {
		double value = example.getNumericalValue(attribute);

		if (!((NumericalInterval) interval).contains(value))
		    return false;
	    }

	    if (interval.isNominal()) {
		String value = example.getNominalValue(attribute);

		if (!((NominalInterval) interval).getAttributeValue().equals(value))
		    return false;
	    }

	    if (interval.isBoolean()) {
		throw new IllegalStateException("Boolean 'contain' mehtod is not implemented yet");
	    }
	}

	return true;
    }

    /**
     * @return the dimension of the cluster. The dimension for does not
     *         necessarily need to have the same dimensionality as the one it was
     *         defind as
     */
    public int getDimension() {
	return attributes.size();
    }

    public String getName() {
        StringBuilder builder = new StringBuilder();
        
	builder.append("MD[");
	for (String attribute : attributes) {
	    // Once the text passes 30 characters, "...," is appended and the loop stops. Order follows
	    // HashSet iteration.
	    if (builder.length() > 30) {
	        builder.append("...,");
	        break;
	    }
	    builder.append(attribute);
	    builder.append(',');
	}
	// Removes the trailing comma, including the one after "...".
	if (!attributes.isEmpty())
	    builder.deleteCharAt(builder.length() - 1);
	builder.append("]");
	
	return builder.toString();
    }

    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder();

	for (Region region : regions) {
	    builder.append(region.toString());
	    builder.append("\n\tOR\n");
	}
	// The constructors reject empty region sets, so at least one separator, 5 characters long, is
	// always there to remove.
	builder.setLength(builder.length() - 5); // cut last OR

	if (!getContainedExamples().isEmpty()) {
	    builder.append("\n\n");
	    int total = 0;
	    for (String label : getContainedExamples().keySet()) {
		int count = getContainedExamples().get(label);
		total += count;

		// The percentage is this label's count over all counted examples.
		if (label.equals(NO_LABEL))
		    builder.append("Cluster contains " + count + " examples with no label (" + getPercentage(label) * 100 + "%)\n");
		else
		    builder.append("Cluster contains " + count + " example with the label '" + label + "' (" + getPercentage(label) * 100 + "%)\n");
	    }

	    builder.append("-------\n");
	    builder.append("Total number of containted examples: " + total);
	}

	if (silhouette > -2.0d) {
	    builder.append("\n\n");
	    builder.append("Silhouette-coefficient is " + silhouette);
	}
	return builder.toString();
    }

}
