/*
 * Reads a list of sorted, 1-based id sets and builds a collection of id sets, each from a greedy
 * hitting-set search followed by pruning. The collection ensures every id occurs in at least one
 * set, and every id that forms a singleton input set is absent from at least one. doWork stores
 * the input in misList before calling the helpers, which all read it. A first pass serves ids not
 * yet covered through computeMHS1, a second serves singleton ids through computeMHS2, and both end
 * in computeMHSS. A final pass drops redundant sets, and the input is passed through unchanged.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.IntArrayList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class RepresentativeDiagGenerator extends Operator {

	private InputPort misListInput = getInputPorts().createPort(
			"minimal inconsistent subsets", IntArrayList.class);

	private OutputPort diagListOutput = (OutputPort) getOutputPorts()
			.createPort("representative diagnoses");

	private OutputPort originalOutput = (OutputPort) getOutputPorts().createPort(
			"original");

	/**
	 * Every array must be sorted ascending because Arrays.binarySearch is run on it, and ids start
	 * at 1 because they index counter arrays at id - 1.
	 */
	private List<int[]> misList;

	public RepresentativeDiagGenerator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(diagListOutput, IntArrayList.class);
		getTransformer().addPassThroughRule(misListInput, originalOutput);
	}

	public void doWork() throws OperatorException {
		IntArrayList misListIO = misListInput
				.getData(IntArrayList.class);
		this.misList = misListIO.getIntArrayList();
		int[] union = getUnionOfDiagnoses();
		// These are the ids that occur as singleton sets.
		int[] intersection = getIntersectionOfDiagnoses();

		// find universe size
		int maxId = 0;
		for (int id : union)
			if (id > maxId)
				maxId = id;

		// counters (universe size)
		int covered[] = new int[maxId];
		// Counts, per singleton id, the diagnoses lacking it; it stays null when there are none,
		// and each later access sits inside a loop over the empty intersection or a null check.
		int uncovered[] = intersection.length > 0 ? new int[maxId] : null;

		// diagnosis list
		List<int[]> diagnoses = new ArrayList<int[]>();

		// first step
		for (int id : union) {
			// Example with sets {1,2} and {2,3}: if 1 comes first, {2,3} is reduced to [3], so the
			// diagnosis is {1,3}. Id 2 is still uncovered and no set lacks it, so it gets {2}. Id
			// 3 is then skipped.
			if (covered[id - 1] == 0) {
				checkForStop();
				// get general information
				Set<Integer> mis = new TreeSet<Integer>();
				// Only the first set containing id is gathered, and its other members are kept out
				// of the diagnosis.
				for (int i = 0; i < misList.size(); i++)
					if (Arrays.binarySearch(misList.get(i), id) >= 0) {
						for (int elem : misList.get(i))
							mis.add(elem);
						break;
					}
				// compute diagnosis and save
				Set<Integer> diag = computeMHS1(mis, id);
				diag.add(id);
				int[] diagnosis = new int[diag.size()];
				int count = 0;
				// TreeSet iteration is ascending, so each stored diagnosis is sorted, as the
				// binary searches in the third step require.
				for (int diagId : diag) {
					covered[diagId - 1]++;
					diagnosis[count++] = diagId;
					
				}
				for (int intersectionId : intersection)
					if (!diag.contains(intersectionId))
						uncovered[intersectionId - 1]++;
				diagnoses.add(diagnosis);
			}
		}

		// second step
		for (int id : intersection) {
			// computeMHS2 removes id from every set, so the resulting diagnosis never contains it.
			if (uncovered[id - 1] == 0) {
				checkForStop();
				// compute diagnosis and save
				Set<Integer> diag = computeMHS2(id);
				int[] diagnosis = new int[diag.size()];
				int count = 0;
				for (int diagId : diag) {
					covered[diagId - 1]++;
					diagnosis[count++] = diagId;
				}
				for (int intersectionId : intersection)
					if (intersectionId==id || !diag.contains(intersectionId))
						uncovered[intersectionId - 1]++;
				diagnoses.add(diagnosis);
			}
		}

		// third step
		int size = 0;
		// Passes repeat until one removes nothing. A diagnosis goes only when every element lies
		// in another diagnosis and every singleton id it lacks is lacked elsewhere too, so both
		// coverage properties survive. Walking backwards keeps i valid after remove(i).
		while (size != diagnoses.size()) {
			checkForStop();
			size = diagnoses.size();
			for (int i = diagnoses.size() - 1; i >= 0; i--) {
				int k = diagnoses.get(i).length - 1;
				while (k >= 0 && covered[diagnoses.get(i)[k] - 1] > 1)
					k--;
				if (k < 0) {
					// With no singleton ids, k stays negative and removal rests on the element
					// check alone.
					if (uncovered != null) {
						k = intersection.length - 1;
						while (k >= 0 && ((Arrays.binarySearch(diagnoses.get(i),
								intersection[k])) >= 0
								|| uncovered[intersection[k] - 1] > 1))
							k--;
					}
					if (k < 0) {
						int[] removed = diagnoses.remove(i);
						for (k = 0; k < removed.length; k++)
							covered[removed[k] - 1]--;
						for (k = 0; k < intersection.length; k++)
							if (Arrays.binarySearch(removed,
									intersection[k]) < 0)
								uncovered[intersection[k] - 1]--;
					}
				}

			}
		}

		diagListOutput.deliver(new IntArrayList(diagnoses));
		originalOutput.deliver(misListIO);

	}

	/**
	 * Sets that become empty are still listed but seed no candidate.
	 */
	private Set<Integer> computeMHS2(int id) {
		// find first mhs elements
		Set<Integer> mhs = new TreeSet<Integer>();
		List<List<Integer>> mises = new ArrayList<List<Integer>>();
		for (int[] amis : misList) {
			boolean hitted = false;
			List<Integer> lmis = new ArrayList<Integer>(amis.length);
			for (int i = 0; i < amis.length; i++) {
				if (amis[i] != id) {
					lmis.add(amis[i]);
					if (mhs.contains(amis[i]))
						hitted = true;
				}
			}
			mises.add(lmis);
			if (!hitted && !lmis.isEmpty())
				mhs.add(lmis.get(0));
		}
		return computeMHSS(mises, mhs);
	}

	/**
	 * Sets containing id are skipped since id will hit them, and members of mis are stripped from
	 * the rest.
	 */
	private Set<Integer> computeMHS1(Set<Integer> mis, int id) {
		// find first mhs elements
		Set<Integer> mhs = new TreeSet<Integer>();
		List<List<Integer>> mises = new ArrayList<List<Integer>>();
		for (int[] amis : misList) {
			if (Arrays.binarySearch(amis, id) >= 0)
				continue;
			boolean hitted = false;
			List<Integer> lmis = new ArrayList<Integer>(amis.length);
			for (int i = 0; i < amis.length; i++) {
				if (!mis.contains(amis[i])) {
					lmis.add(amis[i]);
					if (mhs.contains(amis[i]))
						hitted = true;
				}
			}
			mises.add(lmis);
			if (!hitted)
				mhs.add(lmis.get(0));
		}
		return computeMHSS(mises, mhs);
	}

	/**
	 * covered[i] counts candidates in list i; a candidate is dropped once every list it hits has
	 * another, until a pass drops nothing. Example: lists [1,2],[2,3] with candidates {1,2,3} give
	 * counts [2,2]; 1 goes, 2 stays since list 0 now reads 1, 3 goes, leaving {2}.
	 */
	private Set<Integer> computeMHSS(List<List<Integer>> mises, Set<Integer> mhs) {
		// index mises
		Map<Integer, List<Integer>> inMISIndices = new TreeMap<Integer, List<Integer>>();
		for (int id : mhs) {
			List<Integer> indices = new ArrayList<Integer>();
			for (int i = 0; i < mises.size(); i++)
				if (mises.get(i).contains(id))
					indices.add(i);
			inMISIndices.put(id, indices);
		}

		int[] covered = new int[mises.size()];
		for (int i = 0; i < mises.size(); i++)
			for (int j = 0; j < mises.get(i).size(); j++)
				if (mhs.contains(mises.get(i).get(j)))
					covered[i]++;

		// prune
		int size = 0;
		while (size != mhs.size()) {
			size = mhs.size();
			for (Map.Entry<Integer, List<Integer>> entry : inMISIndices.entrySet()) {
				if (entry.getValue().size() > 0) {
					List<Integer> indices = entry.getValue();
					int k = indices.size() - 1;
					while (k >= 0 && covered[indices.get(k)] > 1)
						k--;
					if (k < 0) {
						// not mhs anymore
						for (k = 0; k < indices.size(); k++)
							covered[indices.get(k)]--;
						indices.clear();
						mhs.remove(entry.getKey());
					}
				}
			}
		}
		return mhs;
	}

	/**
	 * HashSet iteration leaves the order of the returned ids unspecified, as in the union below.
	 */
	private int[] getIntersectionOfDiagnoses() {
		Set<Integer> set = new HashSet<Integer>();
		for (int[] mis : misList) {
			if (mis.length == 1)
				set.add(mis[0]);
		}
		int[] intersection = new int[set.size()];
		int count = 0;
		for (int id : set)
			intersection[count++] = id;
		return intersection;
	}

	private int[] getUnionOfDiagnoses() {
		Set<Integer> set = new HashSet<Integer>();
		for (int[] mis : misList) {
			for (int id : mis) {
				set.add(id);
			}
		}
		int[] union = new int[set.size()];
		int count = 0;
		for (int id : set)
			union[count++] = id;
		return union;
	}

}
