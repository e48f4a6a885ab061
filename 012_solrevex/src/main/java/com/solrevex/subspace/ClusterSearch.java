/*
 * Groups the units of one subspace into clusters of units linked through shared faces, using a
 * depth-first search over the input set. find first checks that every unit lies in the same
 * subspace. It then starts a search from each unit not yet visited, marking units in a shared
 * visited set and collecting each unit reached through a common face into one cluster. Each
 * cluster is labelled with the subspace of its starting unit.
 */
package com.solrevex.subspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class provides methods to search for clusters in the given units
 * 
 */
public class ClusterSearch {

    /**
     * See {@link Unit#hasCommonFace(Unit)} 
     * 
     * @param units
     * @return a list of found clusters
     */
    public Collection<SubspaceCluster> find(Set<Unit> units) {
	if (!haveSameSubspace(units))
	    throw new IllegalArgumentException("Can not find cluster for units not in the same subspace");

	Collection<SubspaceCluster> cluster = new ArrayList<SubspaceCluster>();
	Set<Unit> visited = new HashSet<Unit>();
	for (Unit unit : units) {
	    if (visited.contains(unit))
		continue;

	    Set<Unit> connected = new HashSet<Unit>();
	    connected.add(unit);
	    // The visited set is shared across all starts, so each unit ends up in exactly one
	    // cluster.
	    dfs(unit, units, visited, connected);

	    cluster.add(new SubspaceCluster(unit.getSubspace(), connected));
	}

	return cluster;
    }

    private void dfs(Unit unit, Set<Unit> units, Set<Unit> visited, Set<Unit> connected) {
	visited.add(unit);

	// The whole set is scanned for each unit the search reaches; skipping visited units stops the
	// recursion from looping through cycles of neighbours.
	for (Unit u : units) {
	    if (visited.contains(u))
		continue;

	    if (unit.hasCommonFace(u)) {
		connected.add(u);
		dfs(u, units, visited, connected);
	    }
	}
    }

    private boolean haveSameSubspace(Set<Unit> units) {
	// An empty set passes this check, and find then returns an empty collection.
	if (units.isEmpty())
	    return true;

	Iterator<Unit> iter = units.iterator();
	Unit unit = iter.next();
	Subspace subspace = unit.getSubspace();
	while (iter.hasNext()) {
	    unit = iter.next();
	    if (!unit.getSubspace().equals(subspace))
		return false;
	}

	return true;
    }

}
