package com.solrevex.operator.owl;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 
 * Computes for a given (reachable) module of an ABox and a given goal concept the minimal
 * entailments in the module and lift these to valid MinA-patterns for concept learning.
 * 
 * 
 * 
 */
public class MinAPatternGenerator {

	private static IntArrayComparator comparator = new IntArrayComparator();

	private RelationStore initStore;
	/**
	 * The index of a triple here is its ID; minAs, modules and mhs entries all hold such indices,
	 * and tripleMap maps a triple back to it.
	 */
	private int[][] orgTriples;
	private Map<int[], Integer> tripleMap;
	private long startTime;
	private long timeout;
	private int maxPatterns;
	private List<int[]> minAs;
	private int[] curMinA;
	private int[] groundGoal;
	private int[] curModule;

	/**
	 * Constructs a new MinAPatternGenerator using the specified initial triple store.
	 * 
	 * @param store
	 *            the initial fact store
	 */
	public MinAPatternGenerator(RelationStore store) {
		// save fact store without constraints
		orgTriples = store.getAllTriples();
		// int[] has identity equals/hashCode, so lookups with freshly built triples only work
		// because this TreeMap compares arrays by content through the comparator.
		tripleMap = new TreeMap<int[], Integer>(comparator);
		for (int i = 0; i < orgTriples.length; i++) {
			tripleMap.put(orgTriples[i], i);
		}

		initStore = store.cloneWithoutTriplesNorConstraints();
		initStore.loopPropagation(orgTriples);
		initStore.commit();
	}

	/**
	 * Computes and returns the MinA-patterns of the goal using the specified relational pattern
	 * language.
	 * 
	 * @param goal
	 *            the goal concept
	 * @param timeout
	 * @param maxPatterns
	 * @param handler
	 * @return
	 */
	public List<Literal[]> computeMinAPatterns(Literal goal, long timeout, int maxPatterns,
			Operator handler) throws ProcessStoppedException {

		// currently only binary goals supported
		if (goal.arguments.length != 2) {
			return null;
		}
		this.timeout = timeout;
		this.maxPatterns = maxPatterns;

		// compute all answers for the goal to check existence
		int nVars = 0;
		if (goal.arguments[0].startsWith("?")) {
			nVars++;
		}
		if (goal.arguments[1].startsWith("?")) {
			nVars++;
		}
		if (nVars == 2 && goal.arguments[0].equals(goal.arguments[1])) {
			nVars--;
		}

		List<int[]> groundGoals;

		if (nVars != 0) {
			String[] vars = new String[nVars];
			nVars = 0;
			if (goal.arguments[0].startsWith("?")) {
				vars[nVars++] = goal.arguments[0];
			}
			// When both arguments are the same variable, vars has one slot, and this guard keeps
			// it from being filled twice.
			if (nVars < vars.length && goal.arguments[1].startsWith("?")) {
				vars[nVars++] = goal.arguments[1];
			}
			Set<int[]> answers = initStore.computeAllAnswers(new Literal[] { goal }, vars);
			groundGoals = new ArrayList<int[]>();
			for (int[] answer : answers) {
				// retrieve ids from query
				groundGoal = new int[3];
				groundGoal[0] = getValue(goal.arguments[0], vars, answer);
				groundGoal[1] = initStore.getRelationMap().get(goal.predicate).intValue();
				groundGoal[2] = getValue(goal.arguments[1], vars, answer);

				// add the goal concept to store only if not an existing fact, because that already
				// means trivial entailment (MinA = existing fact) is possible
				if (!tripleMap.containsKey(groundGoal)) {
					groundGoals.add(groundGoal);
				}
			}
		} else {
			// retrieve ids from goal
			groundGoal = new int[3];
			// Constant arguments must be numeric IDs, otherwise parseInt throws.
			groundGoal[0] = Integer.parseInt(goal.arguments[0]);
			groundGoal[1] = initStore.getRelationMap().get(goal.predicate).intValue();
			groundGoal[2] = Integer.parseInt(goal.arguments[1]);
			groundGoals = Collections.singletonList(groundGoal);
		}

		startTime = System.currentTimeMillis();
		List<Literal[]> patterns = new ArrayList<Literal[]>();
		for (int g = 0; g < groundGoals.size(); g++) {
			// A maxPatterns of zero or less means no limit; the same holds for timeout below.
			if (maxPatterns > 0 && patterns.size() >= maxPatterns) {
				break;
			}
			handler.checkForStop();
			// compute minimal reachable module
			groundGoal = groundGoals.get(g);
			int[] module = computeReachableModule(groundGoal);

			// now check for alternative patterns
			minAs = new ArrayList<int[]>();
			// Known minAs are reset per ground goal, while patterns accumulate over all goals.
			curMinA = null;

			// first quickcheck for minA validity using existent patterns
			for (Literal[] pattern : patterns) {
				Literal[] gp = groundPattern(pattern, goal);
				List<int[]> candidateMinAs = computeCandidateFromPattern(gp, module);
				for (int[] candidate : candidateMinAs) {
					if (validCandidate(candidate)) {
						int[] minA = computeMinAInModule(candidate);
						if (minA != null) {
							minAs.add(minA);
						}
					}
				}
			}
			// On timeout, the patterns found so far are returned and the remaining goals are
			// skipped.
			if (timeout > 0 && System.currentTimeMillis() - startTime > timeout)
				return patterns;

			// first run
			computeNewMinA(module);
			while (curMinA != null
					&& (timeout <= 0 || System.currentTimeMillis() - startTime <= timeout)) {

				Literal[] pattern = liftToPattern(goal);
				if (pattern != null) {
					// if consistently liftable to pattern add to output and check for
					// generalisation
					patterns.add(pattern);
					System.out.printf("Found %d MinA-patterns in %dms.%n", patterns.size(),
							System.currentTimeMillis() - startTime);

					// first check existent minAs for validity using new
					// pattern)
					Literal[] gp = groundPattern(pattern, goal);
					List<int[]> candidateMinAs = computeCandidateFromPattern(gp, module);
					for (int[] candidate : candidateMinAs) {
						if (validCandidate(candidate)) {
							int[] minA = computeMinAInModule(candidate);
							if (minA != null) {
								minAs.add(minA);
							}
						}
					}
					if (maxPatterns > 0 && patterns.size() >= maxPatterns) {
						break;
					}
				} else {
					// no lifting possible, add minA to exclusion and
					// compute next minA
					minAs.add(curMinA);
				}
				if (timeout > 0 && System.currentTimeMillis() - startTime > timeout)
					break;
				handler.checkForStop();
				computeNewMinA(module);
			}
		}
		return patterns;
	}

	// ////////////////////////////////////////////////////////
	// some methods to compute minAs
	// ////////////////////////////////////////////////////////

	// searches the next minA in the module that is not excluded by the known minAs
	private void computeNewMinA(int[] module) {
		// constructConflicts reports its result only by setting curMinA; null afterwards means no
		// further minA or timeout.
		curMinA = null;
		curModule = module;
		constructConflicts(0, new ArrayList<Integer>(), null);
	}

	// constructs all conflict sets by greedily combining new mhs+1-elements
	// (existing mhs elements)
	@SuppressWarnings("unchecked")
	private void constructConflicts(int i, List<Integer> mhs, List<Integer>[] crit) {

		if (curMinA != null
				|| (timeout > 0 && System.currentTimeMillis() - startTime > timeout))
			return;

		// base case: all minA's checked
		if (i == minAs.size()) {
			boolean[] inModule = new boolean[orgTriples.length];
			int size = curModule.length;
			for (int idx : curModule) {
				inModule[idx] = true;
			}

			for (int idx : mhs) {
				if (inModule[idx]) {
					inModule[idx] = false;
					--size;
				}
			}

			// Removing the hitting set left nothing, so this branch yields no minA.
			if (size == 0) {
				return;
			}

			int[][] graph = new int[size][];
			int[] module = new int[size];
			size = 0;
			for (int idx = 0; idx < inModule.length; idx++) {
				if (inModule[idx]) {
					module[size] = idx;
					graph[size++] = orgTriples[idx];
				}
			}

			// final quickcheck permits curMinA to be set; belongs to
			// constructConflicts
			// TODO can probably be left out, but not certain
			if (!isEntailed(graph))
				return;

			// extract MinA from module (works on complete recomputation)
			graph = null;
			inModule = null;
			curMinA = computeMinAInModule(module);
			return;
		}

		// merge with (potentially existing) mhs-1 elements (full mhs-size
		// as all rules are minimal and
		// non-colliding=asserted facts !!!)
		List<Integer> its = intersect(minAs.get(i), mhs);
		if (its.size() > 0) {
			List<Integer>[] newCrit = new ArrayList[mhs.size()];
			for (int j = 0; j < mhs.size(); j++) {
				newCrit[j] = new ArrayList<Integer>();
				newCrit[j].addAll(crit[j]);
				if (its.size() == 1 && its.get(0) == mhs.get(j)) {
					newCrit[j].add(i);
				}
			}
			// merge done, now continue with undo
			constructConflicts(i + 1, mhs, newCrit);
			return;
		}

		// construct new minAs from i-th MA and mhs
		List<Integer>[] newCrit = (crit == null ? new ArrayList[1] : new ArrayList[mhs.size() + 1]);
		for (int j = 0; j <= mhs.size(); j++) {
			newCrit[j] = new ArrayList<Integer>();
		}
		newCrit[mhs.size()].add(i);

		List<Integer> newMhs = new ArrayList<Integer>();
		for (int j = 0; j < minAs.get(i).length; j++) {
			if (curMinA != null
					|| (timeout > 0 && System.currentTimeMillis() - startTime > timeout))
				return;
			newMhs.clear();
			if (crit != null) {
				int k = 0;
				// Adding element e drops from each crit[k] the minAs that e also hits; if some
				// crit[k] empties, element k would be redundant and mhs+e not minimal, so the
				// branch is cut.
				for (; k < mhs.size(); k++) {
					newCrit[k].clear();
					// Callees copy or only read crit, so newCrit can be refilled on each j.
					for (Integer i2 : crit[k]) {
						// Binary search requires every minA sorted ascending, which
						// computeMinAInModule ensures.
						if (Arrays.binarySearch(minAs.get(i2), minAs.get(i)[j]) < 0) {
							newCrit[k].add(i2);
						}
					}
					if (newCrit[k].size() == 0) {
						break;
					}
				}
				if (k == mhs.size()) {
					newMhs.addAll(mhs);
					newMhs.add(minAs.get(i)[j]);
					constructConflicts(i + 1, newMhs, newCrit);
				}
			} else {
				newMhs.add(minAs.get(i)[j]);
				constructConflicts(i + 1, newMhs, newCrit);
			}
		}
	}

	/**
	 * conf must be sorted ascending; result keeps mhs order.
	 */
	private static List<Integer> intersect(int[] conf, List<Integer> mhs) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < mhs.size(); i++) {
			if (Arrays.binarySearch(conf, mhs.get(i)) >= 0) {
				result.add(mhs.get(i));
			}
		}
		return result;
	}

	/**
	 * used only where target is PredictLiteral(varID,c)
	 * <p/>
	 * variables start with _ then, can be reused below in basePattern
	 * <p/>
	 * mapping always: "varID" = "?va" therefore only one instance of varID = "?va" in result
	 * <p/>
	 * TODO: optimize with realization
	 * 
	 * @param goal
	 * @return
	 */
	private Literal[] liftToPattern(Literal goal) {
		// mapping from ABox-ID to (variablename, count)
		Map<Integer, Pair<String, Integer>> constMap = new TreeMap<Integer, Pair<String, Integer>>();

		// abstract goal
		if (goal.arguments[0].startsWith("?")) {
			// Goal variables start at count 2 so the check at the end always passes for them.
			constMap.put(groundGoal[0], new Pair<String, Integer>(goal.arguments[0], 2));
		}
		if (goal.arguments[1].startsWith("?") && !goal.arguments[1].equals(goal.arguments[0])) {
			// Both goal variables bound to one individual cannot be told apart in a pattern.
			if (goal.arguments[0].startsWith("?") && groundGoal[2] == groundGoal[0]) {
				return null;
			}
			constMap.put(groundGoal[2], new Pair<String, Integer>(goal.arguments[1], 2));
		}

		// abstract module
		Integer typeRID = initStore.getRelationMap().get(RelationStore.RDF_TYPE);
		Literal[] pattern = new Literal[curMinA.length];
		for (int i = 0; i < pattern.length; i++) {
			int[] triple = orgTriples[curMinA[i]];
			String[] args = new String[2];

			// subject
			Pair<String, Integer> pair = constMap.get(triple[0]);
			if (pair == null) {
				// Named after the current map size, which only grows, so fresh names stay unique.
				args[0] = new StringBuilder("?_").append(constMap.size()).toString();
				pair = new Pair<String, Integer>(args[0], 1);
				constMap.put(triple[0], pair);
			} else {
				args[0] = pair.getFirst();
				pair.setSecond(pair.getSecond() + 1);
			}

			// object
			if (typeRID != null && triple[1] == typeRID.intValue()) {
				args[1] = String.valueOf(triple[2]);
			} else {
				// TODO possibility to constraint instances !
				// instance ID (realization?) >= basePattern > valid value
				// e.g. exists worksAt.Company or exists gender.? (?=male)
				pair = constMap.get(triple[2]);
				if (pair == null) {
					args[1] = new StringBuilder("?_").append(constMap.size()).toString();
					pair = new Pair<String, Integer>(args[1], 1);
					constMap.put(triple[2], pair);
				} else {
					args[1] = pair.getFirst();
					pair.setSecond(pair.getSecond() + 1);
				}
			}

			pattern[i] = new Literal(initStore.getRelations()[triple[1]], args);
		}

		// check for safety
		for (Pair<String, Integer> pair : constMap.values()) {
			if (pair.getSecond() < 2) {
				return null;
			}
		}

		return pattern;
	}

	/**
	 * Computes (one) minA in a module.
	 * 
	 * @param module
	 *            the reachable module
	 * @return one minA or <code>null</code> if the leading instance is not entailed
	 */
	private int[] computeMinAInModule(int[] module) {
		// trivial case: fact as target
		if (module.length <= 1)
			return module;

		// divide-and-conquer to compute minAs quickly
		List<Integer> rlist = new ArrayList<Integer>(module.length);
		for (int i = 0; i < module.length; i++) {
			rlist.add(module[i]);
		}
		List<Integer> maList = computeMinA(Collections.<Integer>emptyList(), rlist, false);

		if (maList == null) {
			return null;
		}

		Collections.sort(maList);
		int[] minA = new int[maList.size()];
		for (int i = 0; i < minA.length; i++) {
			minA[i] = maList.get(i).intValue();
		}
		return minA;
	}

	// quick divide/conquer
	private List<Integer> computeMinA(List<Integer> flist, List<Integer> rlist, boolean nonempty) {
		if (timeout > 0 && System.currentTimeMillis() - startTime > timeout)
			return null;

		if (nonempty) {
			int[][] graph = new int[flist.size()][];
			for (int i = 0; i < flist.size(); i++)
				graph[i] = orgTriples[flist.get(i)];
			if (isEntailed(graph))
				return Collections.emptyList();
		}

		if (rlist.size() <= 1) {
			return rlist;
		}

		// Example: flist [] and rlist [1,2,3,4] give fPart [1,2] and rPart [3,4].
		List<Integer> fPart = union(flist, rlist, rlist.size() >> 1);
		List<Integer> rPart = rlist.subList(rlist.size() >> 1, rlist.size());

		// first left half
		List<Integer> c1 = computeMinA(fPart, rPart, true);
		if (c1 != null) {
			// if successful, now right half
			fPart = union(flist, c1, c1.size());
			rPart = rlist.subList(0, rlist.size() >> 1);
			// When c1 is empty, fPart equals flist, so its entailment is not tested again.
			List<Integer> c2 = computeMinA(fPart, rPart, (c1.size() > 0));
			if (c2 != null) {
				// if successful, done
				return union(c1, c2, c2.size());
			}
		}
		// fail fast
		return null;
	}

	private boolean isEntailed(int[][] graph) {
		RelationStore store = initStore.cloneWithoutTriples();
		for (int i = 0; i < graph.length; i++) {
			store.add(graph[i][0], graph[i][1], graph[i][2]);
		}
		if (store.loopPropagation()) {
			return store.tripleExists(groundGoal[0], groundGoal[1], groundGoal[2]);
		}

		// inconsistent -> return entailedness
		return true;
	}

	/**
	 * Merges two ascending lists, taking only the first size entries of remPart and keeping shared
	 * values once; e.g. [2,5] with [1,5,8], size 2, gives [1,2,5]. It may return a view or fixPart
	 * itself, so results must not be modified.
	 */
	private static List<Integer> union(List<Integer> fixPart, List<Integer> remPart, int size) {
		if (fixPart.size() == 0) {
			return remPart.subList(0, size);
		}
		if (remPart.size() == 0) {
			return fixPart;
		}

		List<Integer> result = new ArrayList<Integer>();
		int i = 0, j = 0;
		while (i < fixPart.size() && j < size) {
			if (fixPart.get(i).intValue() < remPart.get(j).intValue()) {
				result.add(fixPart.get(i++));
			} else if (fixPart.get(i).intValue() == remPart.get(j).intValue()) {
				result.add(fixPart.get(i++));
				j++;
			} else {
				result.add(remPart.get(j++));
			}
		}
		while (i < fixPart.size()) {
			result.add(fixPart.get(i++));
		}
		while (j < size) {
			result.add(remPart.get(j++));
		}
		return result;
	}

	/**
	 * A candidate containing a known minA would only reproduce it.
	 */
	private boolean validCandidate(int[] candidate) {
		for (int[] minA : minAs) {
			if (supersetOf(candidate, minA)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Both arrays must be sorted ascending; e.g. [1,3,5] contains [3,5] and gives true.
	 */
	private boolean supersetOf(int[] candidate, int[] minA) {
		if (candidate.length < minA.length) {
			return false;
		}
		for (int i = 0, c = 0; i < minA.length; i++) {
			while (c < candidate.length && candidate[c] < minA[i]) {
				c++;
			}
			if (c >= candidate.length) {
				return false;
			}
			if (candidate[c] != minA[i]) {
				return false;
			}
			c++;
		}
		return true;
	}

	private List<int[]> computeCandidateFromPattern(Literal[] gp, int[] module) {
		// One buffer serves all lookups, which is fine since get does not keep the key.
		int[] triple = new int[3];

		// needed for optimization goal ist ground
		// collect variables in pattern
		Set<String> varSet = new TreeSet<String>();
		for (int i = 0; i < gp.length; i++) {
			for (int j = 0; j < gp[i].arguments.length; j++) {
				if (gp[i].arguments[j].startsWith("?")) {
					varSet.add(gp[i].arguments[j]);
				}
			}
		}

		// goal(s) ground -> lookup in initStore
		if (varSet.size() == 0) {
			boolean valid = true;
			List<Integer> candidate = new ArrayList<Integer>(gp.length);
			for (int i = 0; i < gp.length && valid; i++) {
				// lookup in hash table
				triple[0] = Integer.parseInt(gp[i].arguments[0]);
				triple[1] = initStore.getRelationMap().get(gp[i].predicate).intValue();
				triple[2] = Integer.parseInt(gp[i].arguments[1]);

				// get indices of triples
				Integer tid = tripleMap.get(triple);
				if (tid != null) {
					candidate.add(tid);
				} else {
					valid = false;
				}
			}

			// collect all possible (not already colliding) minAs
			if (valid) {
				Collections.sort(candidate);
				int[] cand = new int[gp.length];
				for (int i = 0; i < gp.length; i++) {
					cand[i] = candidate.get(i);
					// colliding
					if (i > 0 && cand[i] == cand[i - 1]) {
						valid = false;
						break;
					}
				}
				if (valid) {
					return Collections.singletonList(cand);
				} else {
					return Collections.emptyList();
				}
			} else {
				return Collections.emptyList();
			}
		}

		// construct a new store from module
		RelationStore store = initStore.cloneWithoutTriples();
		for (int i = 0; i < module.length; i++) {
			store.add(orgTriples[module[i]][0], orgTriples[module[i]][1], orgTriples[module[i]][2]);
		}
		store.commit();

		String[] vars = varSet.toArray(new String[varSet.size()]);
		Set<int[]> answers = store.computeAllAnswers(gp, vars);

		List<int[]> candidateList = new ArrayList<int[]>(answers.size());

		for (int[] answer : answers) {
			// get corresponding triple ids from answer mapping
			List<Integer> candidate = new ArrayList<Integer>(gp.length);
			for (int i = 0; i < gp.length; i++) {
				triple[0] = getValue(gp[i].arguments[0], vars, answer);
				triple[1] = store.getRelationMap().get(gp[i].predicate).intValue();
				triple[2] = getValue(gp[i].arguments[1], vars, answer);
				candidate.add(tripleMap.get(triple));
			}
			Collections.sort(candidate);

			// test for consistency
			boolean valid = true;
			int[] cand = new int[gp.length];
			for (int i = 0; i < gp.length; i++) {
				cand[i] = candidate.get(i);
				// colliding
				if (i > 0 && cand[i] == cand[i - 1]) {
					valid = false;
					break;
				}
			}
			if (valid) {
				candidateList.add(cand);
			}
		}
		return candidateList;
	}

	/**
	 * Propagated triples that are not asserted have no index and are dropped; the result is sorted
	 * as the minA code requires.
	 */
	private int[] computeReachableModule(int[] goal) {
		Set<int[]> superset = initStore.computeReachableModule(goal);
		List<Integer> idxList = new ArrayList<Integer>();
		for (int[] triple : superset) {
			Integer idxObj = tripleMap.get(triple);
			if (idxObj != null) {
				idxList.add(idxObj);
			}
		}
		Collections.sort(idxList);
		int[] module = new int[idxList.size()];
		for (int i = 0; i < module.length; i++) {
			module[i] = idxList.get(i).intValue();
		}
		return module;
	}

	private Literal[] groundPattern(Literal[] pattern, Literal goal) {
		// make a copy
		Literal[] gp = new Literal[pattern.length];
		for (int i = 0; i < gp.length; i++) {
			// Arguments are cloned so grounding does not change the stored patterns.
			gp[i] = new Literal(pattern[i].predicate, pattern[i].arguments.clone());
		}

		// replace goal's subject as IDs in pattern (can be constants, too, in
		// goal)
		if (goal.arguments[0].startsWith("?")) {
			for (int i = 0; i < gp.length; i++) {
				for (int j = 0; j < gp[i].arguments.length; j++) {
					if (gp[i].arguments[j].equals(goal.arguments[0])) {
						gp[i].arguments[j] = String.valueOf(groundGoal[0]);
					}
				}
			}
		}

		// replace goal's object as IDs in pattern (can be constants, too, in
		// goal)
		if (goal.arguments[1].startsWith("?") && !goal.arguments[1].equals(goal.arguments[0])) {
			for (int i = 0; i < gp.length; i++) {
				for (int j = 0; j < gp[i].arguments.length; j++) {
					if (gp[i].arguments[j].equals(goal.arguments[1])) {
						gp[i].arguments[j] = String.valueOf(groundGoal[2]);
					}
				}
			}
		}

		return gp;
	}

	private int getValue(String arg, String[] vars, int[] answer) {
		for (int i = 0; i < vars.length; i++) {
			if (arg.equals(vars[i])) {
				return answer[i];
			}
		}
		// Arguments that are not listed in vars must be numeric IDs.
		return Integer.parseInt(arg);
	}
}
