/*
 * Describes a unit as a set of intervals, at most one per attribute, plus a density, and answers
 * adjacency questions between units. Both adjacency checks walk this unit's intervals and compare
 * each with the other unit's interval for the same attribute. hasCommonFace looks at every
 * attribute, while neighbor looks at one named attribute in a given direction and ignores
 * non-numerical intervals. Equality covers the intervals, the attribute map and the density.
 */
package com.solrevex.subspace;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is immutable.
 */
public class Unit implements Serializable {

	private static final long serialVersionUID = 3075661622965972867L;
	private final Set<Interval> intervals;
	private final Map<String, Interval> attributes;
	private final double density;

	public Unit(Collection<Interval> intervals, double density) {
		super();

		this.intervals = new HashSet<Interval>(intervals);
		this.density = density;

		this.attributes = new HashMap<String, Interval>();
		// The loop runs over the argument, not the set built above, so even two equal intervals
		// for one attribute are rejected rather than merged.
		for (Interval interval : intervals) {
			String attribute = interval.getAttributeName();
			if (this.attributes.keySet().contains(attribute)) {
				throw new IllegalArgumentException(
						"Unit created with two intervals for the same attrubte '"
								+ attribute + "'");
			}
			this.attributes.put(attribute, interval);
		}
	}

	public boolean hasCommonFace(Unit unit) {
		// Units over different attribute sets never share a face.
		if (!this.equalAttributes(unit))
			return false;

		Collection<String> attributes = this.getAttributes();
		boolean neighborFound = false;

		for (String attribute : attributes) {

			Interval i1 = this.getInterval(attribute);
			Interval i2 = unit.getInterval(attribute);

			// At most one attribute may hold adjacent numerical intervals, and every other
			// attribute must match exactly; a second adjacent attribute, or any unequal pair that
			// is not adjacent, gives false.
			if (i1.isNumerical() && i2.isNumerical()
					&& ((NumericalInterval) i1).neighborOf((NumericalInterval) i2)) {

				if (neighborFound)
					return false;

				neighborFound = true;
			} else {
				if (!i1.equals(i2))
					return false;
			}
		}

		return true;
	}

	public Interval getInterval(String attribute) {
		return this.attributes.get(attribute);
	}

	public Set<Interval> getIntervals() {
		return Collections.unmodifiableSet(intervals);
	}

	public Set<String> getAttributes() {
		return Collections.unmodifiableSet(attributes.keySet());
	}

	public Subspace getSubspace() {
		return new Subspace(this.getAttributes());
	}

	public double getDensity() {
		return density;
	}

	public boolean isBooleanOnly() {
		// A unit with no intervals gives true.
		for (Interval interval : this.getIntervals()) {
			if (!interval.isBoolean())
				return false;
		}

		return true;
	}

	public boolean neighbor(Unit unit, NumericalInterval.Direction direction, String attribute) {
		// Only the counts are compared here; the loop then looks up each numerical attribute of
		// this unit in the other unit.
		if (this.intervals.size() != unit.intervals.size())
			return false;

		boolean neighborOnAttribute = false;

		for (Interval interval : this.intervals) {
			// Non-numerical intervals are skipped, so they may differ without changing the result.
			if (!interval.isNumerical())
				continue;

			NumericalInterval thisInterval = (NumericalInterval) interval;

			String currentAttribute = thisInterval.getAttributeName();
			interval = unit.getInterval(currentAttribute);

			if (!interval.isNumerical())
				throw new IllegalStateException("Attribute with name '"
						+ currentAttribute + "' has different value types.");

			NumericalInterval thatInterval = (NumericalInterval) interval;


			// On the named attribute the intervals must be neighbors in the given direction; on
			// every other numerical attribute they must be equal.
			if (currentAttribute.equals(attribute)) {

				if (thisInterval.neighbor(thatInterval, direction))
					neighborOnAttribute = true;
				else
					return false;

			} else {
				if (!thisInterval.equals(thatInterval)) {
					return false;
				}
			}
		}

		// False when the named attribute is not one of this unit's numerical attributes.
		return neighborOnAttribute;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		// Each interval adds its condition followed by "AND", in the set's iteration order.
		for (Interval interval : this.intervals) {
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

		// Cutting the last three characters drops the trailing "AND"; for one numerical interval
		// with bounds L and R on attribute x, the builder holds (L<x<R)AND and the result is
		// [(L<x<R)].
		return "[" + builder.substring(0, builder.length() - 3) + "]";
	}

	public boolean equalAttributes(Unit unit) {
		Set<String> thatKeyset = unit.attributes.keySet();
		Set<String> thisKeyset = this.attributes.keySet();

		if (thatKeyset.size() != thisKeyset.size())
			return false;

		// With equal sizes, containment in one direction means the two attribute sets are the
		// same.
		return thatKeyset.containsAll(thisKeyset);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the same three fields that equals compares, so equal units hash alike.
		result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
		long temp;
		temp = Double.doubleToLongBits(density);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((intervals == null) ? 0 : intervals.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Unit other = (Unit) obj;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		// Density is compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ.
		if (Double.doubleToLongBits(density) != Double
				.doubleToLongBits(other.density))
			return false;
		if (intervals == null) {
			if (other.intervals != null)
				return false;
		} else if (!intervals.equals(other.intervals))
			return false;
		return true;
	}
}
