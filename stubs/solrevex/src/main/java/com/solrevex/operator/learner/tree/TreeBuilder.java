// Stand-in for the SolreVex host core (not in this repository, served by no registry): grows a decision tree, cut down to the smallest flow its callers need: at each node the benefits of all attributes
// come from calculateAllBenefits(); the best usable one splits the node (by value for a nominal attribute, which is then used up; at
// the split value for a numerical one), until a terminator stops, the node is smaller than minSizeForSplit or no split is usable.
// A split is usable when its benefit is positive and at least the criterion's minimal gain; with pre-pruning every part must also hold
// minLeafSize examples, and up to numberOfPrepruningAlternatives further benefits are tried.
package com.solrevex.operator.learner.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.MappedExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.criterions.Criterion;

public class TreeBuilder {

	private final Criterion criterion;
	private final List<Terminator> terminationCriteria;
	private final Pruner pruner;
	private final SplitPreprocessing preprocessing;
	private final LeafCreator leafCreator;
	private final boolean noPrePruning;
	private final int numberOfPrepruningAlternatives;
	private final int minSizeForSplit;
	private final int minLeafSize;

	public TreeBuilder(Criterion criterion, List<Terminator> terminationCriteria, Pruner pruner, SplitPreprocessing preprocessing,
			LeafCreator leafCreator, boolean noPrePruning, int numberOfPrepruningAlternatives, int minSizeForSplit, int minLeafSize) {
		this.criterion = criterion;
		this.terminationCriteria = terminationCriteria;
		this.pruner = pruner;
		this.preprocessing = preprocessing;
		this.leafCreator = leafCreator;
		this.noPrePruning = noPrePruning;
		this.numberOfPrepruningAlternatives = numberOfPrepruningAlternatives;
		this.minSizeForSplit = minSizeForSplit;
		this.minLeafSize = minLeafSize;
	}

	public Tree learnTree(ExampleSet exampleSet) throws OperatorException {
		Tree root = new Tree();
		buildTree(root, exampleSet, 1);
		if (pruner != null) {
			pruner.prune(root);
		}
		return root;
	}

	private void buildTree(Tree node, ExampleSet exampleSet, int depth) throws OperatorException {
		node.setCounts(Tree.countLabels(exampleSet));
		boolean stop = exampleSet.size() < minSizeForSplit;
		for (Terminator terminator : terminationCriteria) {
			stop |= terminator.shouldStop(exampleSet, depth);
		}
		if (!stop) {
			ExampleSet splitSet = preprocessing == null ? exampleSet : preprocessing.preprocess(exampleSet);
			List<Benefit> benefits = new ArrayList<>(calculateAllBenefits(splitSet));
			Collections.sort(benefits);
			int tries = noPrePruning ? 1 : 1 + numberOfPrepruningAlternatives;
			for (int i = 0; i < Math.min(tries, benefits.size()); i++) {
				Benefit benefit = benefits.get(i);
				if (benefit.getBenefit() <= 0 || benefit.getBenefit() < criterion.getMinimalGain()) {
					break;
				}
				Map<Object, ExampleSet> parts = split(splitSet, benefit);
				boolean small = false;
				for (ExampleSet part : parts.values()) {
					small |= part.size() < minLeafSize;
				}
				if (small && !noPrePruning) {
					continue;
				}
				for (Map.Entry<Object, ExampleSet> part : parts.entrySet()) {
					Tree child = new Tree();
					if (part.getKey() instanceof String) {
						node.addChild(benefit.getAttribute().getName(), (String) part.getKey(), child);
					} else {
						node.addChild(benefit.getAttribute().getName(), benefit.getSplitValue(), (Boolean) part.getKey(), child);
					}
					buildTree(child, part.getValue(), depth + 1);
				}
				return;
			}
		}
		leafCreator.changeTreeToLeaf(node, exampleSet);
	}

	/** Nominal: one part per value, without the attribute. Numerical: the parts <= (key true) and > the split value. */
	private static Map<Object, ExampleSet> split(ExampleSet exampleSet, Benefit benefit) {
		Attribute attribute = benefit.getAttribute();
		Map<Object, List<Integer>> rows = new LinkedHashMap<>();
		int i = 0;
		for (Example example : exampleSet) {
			Object key = attribute.isNominal() ? example.getValueAsString(attribute)
					: Boolean.valueOf(example.getValue(attribute) <= benefit.getSplitValue());
			rows.computeIfAbsent(key, k -> new ArrayList<>()).add(i++);
		}
		Map<Object, ExampleSet> parts = new LinkedHashMap<>();
		for (Map.Entry<Object, List<Integer>> entry : rows.entrySet()) {
			ExampleSet part = new MappedExampleSet(exampleSet, entry.getValue().stream().mapToInt(Integer::intValue).toArray(), false);
			if (attribute.isNominal()) {
				part.getAttributes().remove(attribute);
			}
			parts.put(entry.getKey(), part);
		}
		return parts;
	}

	/** The benefit of every regular attribute that has one. */
	protected Vector<Benefit> calculateAllBenefits(ExampleSet trainingSet) throws OperatorException {
		Vector<Benefit> benefits = new Vector<>();
		for (Attribute attribute : trainingSet.getAttributes()) {
			Benefit benefit = calculateBenefit(trainingSet, attribute);
			if (benefit != null) {
				benefits.add(benefit);
			}
		}
		return benefits;
	}

	/** By the criterion; for a numerical attribute at the best midpoint of two neighbouring values; null without a split. */
	public Benefit calculateBenefit(ExampleSet trainingSet, Attribute attribute) throws OperatorException {
		if (attribute.isNominal()) {
			return new Benefit(criterion.getBenefit(trainingSet, attribute, Double.NaN), attribute);
		}
		TreeSet<Double> values = new TreeSet<>();
		for (Example example : trainingSet) {
			values.add(example.getValue(attribute));
		}
		Benefit best = null;
		Double previous = null;
		for (double value : values) {
			if (previous != null) {
				double split = (previous + value) / 2;
				double benefit = criterion.getBenefit(trainingSet, attribute, split);
				if (best == null || benefit > best.getBenefit()) {
					best = new Benefit(benefit, attribute, split);
				}
			}
			previous = value;
		}
		return best;
	}
}
