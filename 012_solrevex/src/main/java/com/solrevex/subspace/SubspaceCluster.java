/*
 * Keeps a fixed subspace with a set of units as one result object, and finds, among those units,
 * the neighbor of a given unit along one attribute and direction.
 */
package com.solrevex.subspace;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.Collections;
import java.util.Set;

public class SubspaceCluster extends ResultObjectAdapter {

	private static final long serialVersionUID = 6847648010708042248L;

	private final Subspace subspace;
	private final Set<Unit> units;

	public SubspaceCluster(Subspace subspace, Set<Unit> units) {
		super();
		this.subspace = subspace;
		this.units = units;
	}

	/**
	 * The view is read-only but backed by the set passed to the constructor, which is not copied,
	 * so changes to that set show through here.
	 */
	public Set<Unit> getUnits() {
		return Collections.unmodifiableSet(units);
	}

	public boolean isSingleUnitCluster() {
		return units.size() == 1;
	}

	/**
	 * Returns null when the unit is not in this cluster or no unit matches; otherwise returns the
	 * first match in the set's iteration order.
	 */
	public Unit getNeighbor(Unit unit, NumericalInterval.Direction direction, String attribute) {
		if (!this.units.contains(unit))
			return null;

		for (Unit potentialNeighbor : this.units) {
			boolean isNeighbor = unit.neighbor(potentialNeighbor, direction,
					attribute);
			if (isNeighbor) {
				return potentialNeighbor;
			}
		}

		return null;
	}

	public Subspace getSubspace() {
		return subspace;
	}

	@Override
	public String toString() {
		return "SubspaceCluster (" + units.size() + " units)" + "[" + units
				+ "]";
	}
}
