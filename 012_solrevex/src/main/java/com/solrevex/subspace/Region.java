/*
 * Describes a cluster as a conjunction of intervals and builds that description from a set of
 * units. For a single unit, createRegion uses its intervals as they are. For several units, it
 * walks each attribute of the subspace, merges the distinct numerical intervals into one covering
 * interval and keeps every distinct non-numerical interval. Merging sorts the intervals by left
 * endpoint and throws unless they chain without gaps. The constructor records the attribute names
 * of the intervals, and toString joins the intervals with AND.
 */
package com.solrevex.subspace;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is an description of an subspace cluster. It is represented as
 * multiple {@link Interval}s (at least one).
 * 
 * 
 */
public class Region extends ResultObjectAdapter {

    private static final long serialVersionUID = 345873933587487401L;

    private final Set<Interval> intervals;

    private final Set<String> attributes;

    /**
     * Creates a region for the given units
     * 
     * @param subspace
     * @param units
     *            all interleaving {@link NumericalInterval}s on the attribute
     *            defined for this units must be merged to {@link Region}s
     * @return the region covering the given units
     */
    public static Region createRegion(Subspace subspace, Set<Unit> units) {
	if (units == null || units.isEmpty())
	    throw new IllegalArgumentException("Can not create region with no units");

	// A single unit needs no merging, so its own interval set is used directly.
	if (units.size() == 1) {
	    Unit unit = units.iterator().next();
	    return new Region(unit.getIntervals());
	}

	Set<Interval> regionIntervals = new HashSet<Interval>();
	for (String attribute : subspace.getAttributeNames()) {
	    // getInterval is called on every unit for each subspace attribute, and its result is
	    // dereferenced at once.
	    List<NumericalInterval> numericalIntervals = getNumericalIntervalsForAttribute(attribute, units);
	    Collection<Interval> nonNumericalIntervals = getNonNumericalIntervalsForAttribute(attribute, units);

	    if (!numericalIntervals.isEmpty()) {
		NumericalInterval mergedInterval = mergeNumericalIntervals(attribute, numericalIntervals);
		regionIntervals.add(mergedInterval);
	    }

	    if (!nonNumericalIntervals.isEmpty()) {
		regionIntervals.addAll(nonNumericalIntervals);
	    }
	}

	return new Region(regionIntervals);
    }

    private static Collection<Interval> getNonNumericalIntervalsForAttribute(String attributeName, Set<Unit> units) {
	// The HashSet removes duplicates using the intervals' own equals.
	Collection<Interval> intervals = new HashSet<Interval>();
	for (Unit unit : units) {
	    if (unit.getInterval(attributeName).isNumerical())
		continue;

	    intervals.add(unit.getInterval(attributeName));
	}
	return intervals;
    }

    private static List<NumericalInterval> getNumericalIntervalsForAttribute(String attributeName, Set<Unit> units) {
	List<NumericalInterval> numericalIntervals = new ArrayList<NumericalInterval>();
	for (Unit unit : units) {
	    if (!unit.getInterval(attributeName).isNumerical())
		continue;

	    NumericalInterval interval = (NumericalInterval) unit.getInterval(attributeName);

	    // Many units share the same range on an attribute, and contains relies on
	    // NumericalInterval.equals so that each range is listed only once. Example: units
	    // [0,5)x[0,5) and [0,5)x[5,10) give [0,5) just once for the first attribute.
	    if (!numericalIntervals.contains(interval)) {
		numericalIntervals.add(interval);
	    }
	}
	return numericalIntervals;
    }

    private static NumericalInterval mergeNumericalIntervals(String attributeName, List<NumericalInterval> numericalIntervals) {
	if (numericalIntervals.isEmpty())
	    return null;

	// Sorts the caller's list in place by left endpoint.
	Collections.sort(numericalIntervals);

	double lastRight = Double.NaN;
	for (NumericalInterval interval : numericalIntervals) {
	    // NaN marks the first interval, which has no predecessor to chain with.
	    if (Double.isNaN(lastRight)) {
		lastRight = interval.getRight();
		continue;
	    }

	    // Example: [0,5), [5,10) and [10,20) chain together. [0,5) followed by [6,10) throws
	    // because 5 differs from 6, and overlapping pieces throw as well.
	    if (lastRight != interval.getLeft())
		throw new IllegalArgumentException(
		    "Units seem not to build a rectangle since for the attribute '" + attributeName + "' there is a gap between " + lastRight + " and "
			+ interval.getLeft());

	    lastRight = interval.getRight();
	}

	// Once the chain has been checked, the first left endpoint and the last right endpoint span
	// the whole range.
	double left = numericalIntervals.get(0).getLeft();
	double right = numericalIntervals.get(numericalIntervals.size() - 1).getRight();
	return new NumericalInterval(attributeName, left, right);
    }

    public Region(Set<Interval> intervals) {
	if (intervals == null || intervals.isEmpty())
	    throw new IllegalArgumentException("Can not create region with no intervals");

	// The caller's set itself is kept, not a copy, so the attribute names below reflect its
	// contents at this moment.
	this.intervals = intervals;

	this.attributes = new HashSet<String>();
	for (Interval interval : intervals) {
	    this.attributes.add(interval.getAttributeName());
	}
    }

    public Set<Interval> getIntervals() {
	return intervals;
    }

    public Set<String> getAttributes() {
	return attributes;
    }

    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder();

	for (Interval interval : intervals) {
	    if (interval.isNumerical()) {
		NumericalInterval ninterval = (NumericalInterval) interval;
		builder.append('(');
		builder.append(ninterval.getLeft());
		builder.append('<');
		builder.append(ninterval.getAttributeName());
		builder.append('<');
		builder.append(ninterval.getRight());
		builder.append(')');
		builder.append("AND");
	    }

	    if (interval.isNominal()) {
		NominalInterval ninterval = (NominalInterval) interval;
		builder.append('(');
		builder.append(ninterval.getAttributeName());
		builder.append('=');
		builder.append(ninterval.getAttributeValue());
		builder.append(')');
		builder.append("AND");
	    }

	    if (interval.isBoolean()) {
		builder.append('(');
		builder.append(interval.getAttributeName());
		builder.append(')');
		builder.append("AND");
	    }
	}

	// Removes the trailing "AND"; for example, a single numerical interval prints as
	// [(0.0<age<5.0)].
	return "[" + builder.substring(0, builder.length() - 3) + "]";
    }

}
