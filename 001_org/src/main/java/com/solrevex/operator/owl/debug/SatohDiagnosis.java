package com.solrevex.operator.owl.debug;

import java.util.ArrayList;
import java.util.List;

/**
 * The dual of {@link SatohExplainer}: enumerates the minimal conflict sets (minimal inconsistent subsets) of a set of
 * axioms through an oracle that extends a consistent subset to a maximal consistent one. The minimal hitting sets of
 * the diagnoses found so far (complements of maximal consistent subsets) are candidate conflicts: an inconsistent
 * candidate is a minimal conflict set (each proper subset misses a diagnosis, so lies in a consistent set); a
 * consistent one is extended to a maximal consistent subset whose complement is a new diagnosis. When every
 * candidate is inconsistent, the candidates are all minimal conflict sets. Fixed axioms are always present and are
 * never part of a diagnosis or a conflict set.
 */
public abstract class SatohDiagnosis {

	protected final boolean[] fixed;

	private final List<List<Integer>> diagnoses = new ArrayList<List<Integer>>();

	private final List<List<Integer>> conflicts = new ArrayList<List<Integer>>();

	public SatohDiagnosis(boolean[] fixed) {
		this.fixed = fixed;
	}

	/** Called with each new diagnosis; false stops the search. */
	public abstract boolean handleDiagnosis(List<Integer> diagnosis);

	/** Called with each new minimal conflict set; false stops the search. */
	public abstract boolean handleMinimalConflictSet(List<Integer> conflictSet);

	/**
	 * The oracle: false when the flagged axioms are inconsistent; else sets the flags of a maximal consistent superset
	 * and returns true.
	 */
	public abstract boolean findMaximalSuperset(boolean[] flags);

	public int getNumberOfMinimalConflictSets() {
		return conflicts.size();
	}

	/** Runs the search; returns the minimal conflict sets found. */
	public List<List<Integer>> execute() {
		diagnoses.clear();
		conflicts.clear();
		while (true) {
			boolean newDiagnosis = false;
			for (List<Integer> candidate : minimalHittingSets()) {
				if (conflicts.contains(candidate)) {
					continue;
				}
				boolean[] flags = fixed.clone();
				for (int index : candidate) {
					flags[index] = true;
				}
				if (findMaximalSuperset(flags)) {
					List<Integer> diagnosis = new ArrayList<Integer>();
					for (int i = 0; i < flags.length; i++) {
						if (!flags[i] && !fixed[i]) {
							diagnosis.add(i);
						}
					}
					if (diagnosis.isEmpty() || diagnoses.contains(diagnosis)) {
						// the whole set is consistent, or the oracle found no new diagnosis
						return conflicts;
					}
					diagnoses.add(diagnosis);
					if (!handleDiagnosis(diagnosis)) {
						return conflicts;
					}
					newDiagnosis = true;
					break;
				}
				conflicts.add(candidate);
				if (!handleMinimalConflictSet(candidate)) {
					return conflicts;
				}
			}
			if (!newDiagnosis) {
				return conflicts;
			}
		}
	}

	/** The minimal hitting sets of the diagnoses found (the empty set when there is none), each sorted. */
	private List<List<Integer>> minimalHittingSets() {
		List<List<Integer>> sets = new ArrayList<List<Integer>>();
		sets.add(new ArrayList<Integer>());
		for (List<Integer> diagnosis : diagnoses) {
			List<List<Integer>> next = new ArrayList<List<Integer>>();
			for (List<Integer> set : sets) {
				boolean hits = false;
				for (int element : set) {
					hits |= diagnosis.contains(element);
				}
				if (hits) {
					next.add(set);
				} else {
					for (int element : diagnosis) {
						List<Integer> extended = new ArrayList<Integer>(set);
						extended.add(element);
						extended.sort(null);
						next.add(extended);
					}
				}
			}
			sets = new ArrayList<List<Integer>>();
			for (List<Integer> set : next) {
				boolean minimal = true;
				for (List<Integer> other : next) {
					if (other != set && set.containsAll(other) && (other.size() < set.size() || next.indexOf(other) < next.indexOf(set))) {
						minimal = false;
						break;
					}
				}
				if (minimal && !sets.contains(set)) {
					sets.add(set);
				}
			}
		}
		return sets;
	}
}
