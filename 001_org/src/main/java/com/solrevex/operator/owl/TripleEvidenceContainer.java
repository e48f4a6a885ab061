/*
 * Groups evidence records by a query-pattern string. Each key maps to a pair of the pattern's
 * literal array and a list of entries, where each entry pairs a literal array with an array of
 * (evidence string, boolean) pairs. addBCQEvidences fills the map, and the two getters read it
 * back either flattened or grouped per pattern.
 */
package com.solrevex.operator.owl;

import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Container for triples, query pattern and evidences.
 * 
 */
public class TripleEvidenceContainer extends ResultObjectAdapter {

	private static final long serialVersionUID = 3080328218590052206L;

	private Map<String, Pair<Literal[], List<Pair<Literal[], Pair<String, Boolean>[]>>>> pattern2pairList;

	public TripleEvidenceContainer() {
		this(null);
	}

	/**
	 * A null map falls back to an empty TreeMap, so iteration follows sorted pattern strings; a
	 * supplied map is kept by reference.
	 */
	public TripleEvidenceContainer(Map<String, Pair<Literal[], List<Pair<Literal[], Pair<String, Boolean>[]>>>> pattern2pairList) {
		if (pattern2pairList != null) {
			this.pattern2pairList = pattern2pairList;
		} else {
			this.pattern2pairList = new TreeMap<String, Pair<Literal[], List<Pair<Literal[], Pair<String, Boolean>[]>>>>();
		}
	}

	public void addBCQEvidences(String patternStr, Literal[] pattern, Literal[] bcq, List<String> evidences) {
		// The pattern literals are stored only when the pattern string is first seen; later calls
		// with the same string keep the first array and ignore the pattern argument.
		Pair<Literal[], List<Pair<Literal[], Pair<String, Boolean>[]>>> pp = pattern2pairList.get(patternStr);
		List<Pair<Literal[], Pair<String, Boolean>[]>> bcqList;
		if (pp == null) {
			bcqList = new ArrayList<Pair<Literal[], Pair<String, Boolean>[]>>();
			pp = new Pair(pattern, bcqList);
			pattern2pairList.put(patternStr, pp);
		} else {
			bcqList = pp.getSecond();
		}

		Pair[] evPairs = new Pair[evidences.size()];
		for (int i = 0; i < evidences.size(); i++) {
			// Each evidence starts with its flag set to false.
			evPairs[i] = new Pair(evidences.get(i), false);
		}
		bcqList.add(new Pair(bcq, evPairs));
	}

	public List<Pair<Literal[], Pair<String, Boolean>[]>> getBCQEvidencePairList() {
		List<Pair<Literal[], Pair<String, Boolean>[]>> bcqEvidencePairList = new ArrayList<Pair<Literal[], Pair<String, Boolean>[]>>();
		for (Pair<Literal[], List<Pair<Literal[], Pair<String, Boolean>[]>>> pp : pattern2pairList.values()) {
			bcqEvidencePairList.addAll(pp.getSecond());
		}
		return bcqEvidencePairList;
	}

	/**
	 * Returns the map's own values view, so later adds show through it.
	 */
	public Collection<Pair<Literal[], List<Pair<Literal[], Pair<String, Boolean>[]>>>> getPatternBCQEvidences() {
		return pattern2pairList.values();
	}

	/** Prints some information on the container */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("There are ");
		result.append(pattern2pairList.size());
		result.append(" query patterns.");
		return result.toString();
	}

}
