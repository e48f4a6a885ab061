/*
 * Splits a triple set, one head/relation/tail row per example, into training and test views,
 * keeping only test triples that the other triples plus rules from the ontology do not yield
 * again. doWork turns the axioms into logical rules and keeps those that validRule accepts. It
 * rewrites their unary literals as rdf:type literals, and makeSafe binds their head variables.
 * Entities and relations get dense ids, and candidates are drawn relation by relation, weighted by
 * each relation's share of rows. Each candidate is checked against a RelationStore rebuilt from
 * the non-test triples, and the accepted rows and their complement are delivered as
 * MappedExampleSet views of the input.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.MappedExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.LogicalRule;
import com.solrevex.operator.owl.OWL2Rule;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.owl.RelationStore;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.semanticweb.owlapi.model.IRI;

/**
 * Splits the input triple set into training and test parts.
 */
public class TripleSetSplitOperator extends Operator {

	/**
	 * Parameter keys; the three attribute parameters only accept nominal attributes of the triple
	 * set input.
	 */
	private static final String PARAMETER_HEAD_ATTRIBUTE = "head_attribute";

	private static final String PARAMETER_TAIL_ATTRIBUTE = "tail_attribute";

	private static final String PARAMETER_RELATION_ATTRIBUTE = "relation_attribute";

	/**
	 * Fraction in [0, 1], default 0.1; doWork multiplies it by the row count and truncates to get
	 * the target number of test triples.
	 */
	private static final String PARAMETER_TEST_SET_RATIO = "ratio_for_test_set";

	private InputPort tripleSetInput = getInputPorts().createPort("triple set", ExampleSet.class);

	/**
	 * Axioms translated into the rules that decide whether a candidate test triple can be derived
	 * again.
	 */
	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);

	/**
	 * Training and test outputs are disjoint views over the same input rows and together cover
	 * every row.
	 */
	private OutputPort trainingSetOutput = getOutputPorts().createPort("training set");

	private OutputPort testSetOutput = getOutputPorts().createPort("test set");

	private OutputPort originalOutput = getOutputPorts().createPort("original");

	public TripleSetSplitOperator(OperatorDescription description) {
		super(description);
		// Metadata rules declare both split outputs as subsets of the input, so later operators
		// see its attributes before execution, while original passes through unchanged.
		getTransformer().addRule(new ExampleSetPassThroughRule(tripleSetInput, trainingSetOutput, SetRelation.SUBSET));
		getTransformer().addRule(new ExampleSetPassThroughRule(tripleSetInput, testSetOutput, SetRelation.SUBSET));
		getTransformer().addPassThroughRule(tripleSetInput, originalOutput);			
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeAttribute(PARAMETER_HEAD_ATTRIBUTE, "The name of the attribute that stores the names of the head entities in the triple set.", this.tripleSetInput, false, false, new int[] { Ontology.NOMINAL }));
		types.add(new ParameterTypeAttribute(PARAMETER_TAIL_ATTRIBUTE, "The name of the attribute that stores the names of the tail entities in the triple set.", this.tripleSetInput, false, false, new int[] { Ontology.NOMINAL }));
		types.add(new ParameterTypeAttribute(PARAMETER_RELATION_ATTRIBUTE, "The name of the attribute that stores the names of the relations in the triple set.", this.tripleSetInput, false, false, new int[] { Ontology.NOMINAL }));
		types.add(new ParameterTypeDouble(PARAMETER_TEST_SET_RATIO, "The ratio of triples in the test set.", 0, 1, 0.1, false));

		// The draws in doWork come from RandomGenerator.getRandomGenerator(this), which reads
		// these added parameters.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		// read ontological axioms
		OWLAxiomList axiomList = this.axiomListInput.getData(OWLAxiomList.class);
		List<LogicalRule> rules = new ArrayList<LogicalRule>();
		OWL2Rule.translateKernel(axiomList.getAxioms(), rules, true, false);

		// An empty head marks a constraint and more than one head literal a disjunctive rule; the
		// counts are only printed, and validRule later drops constraints.
		int nDisj = 0, nCons = 0;
		for (LogicalRule rule : rules) {
			if (rule.head.size() == 0) {
				nCons++;
			} else if (rule.head.size() > 1) {
				nDisj++;
			}
		}
		System.out.printf("Translated to %d rules (%d constraints and %d disjunctive rules).%n", rules.size(), nCons, nDisj);

		// read triple set to split
		Map<Integer, List<Pair<int[], boolean[]>>> r2pairs = new TreeMap<Integer, List<Pair<int[], boolean[]>>>();
		// Ids are given in order of first appearance, since each new id equals the map size at
		// insertion, so they run 0..n-1 without gaps. For example, rows (a,r,b) and (b,s,c) give
		// a=0, b=1, c=2 and r=0, s=1.
		Map<String, Integer> e2iMap = new TreeMap<String, Integer>(), r2iMap = new TreeMap<String, Integer>();

		ExampleSet tripleSet = this.tripleSetInput.getData(ExampleSet.class);
		final Attribute headAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_HEAD_ATTRIBUTE));
		final Attribute tailAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_TAIL_ATTRIBUTE));
		final Attribute relationAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_RELATION_ATTRIBUTE));
		for (int i = 0; i < tripleSet.size(); i++) {
			Example example = tripleSet.getExample(i);
			String head = example.getNominalValue(headAttr);
			String tail = example.getNominalValue(tailAttr);
			String relation = example.getNominalValue(relationAttr);

			// Heads and tails share one numbering, so an entity seen in both roles keeps one id.
			Integer hid = e2iMap.get(head);
			if (hid == null) {
				hid = e2iMap.size();
				e2iMap.put(head, hid);
			}
			Integer tid = e2iMap.get(tail);
			if (tid == null) {
				tid = e2iMap.size();
				e2iMap.put(tail, tid);
			}
			Integer rid = r2iMap.get(relation);
			if (rid == null) {
				rid = r2iMap.size();
				r2iMap.put(relation, rid);
			}

			List<Pair<int[], boolean[]>> pairs = r2pairs.get(rid);
			if (pairs == null) {
				pairs = new ArrayList<Pair<int[], boolean[]>>();
				r2pairs.put(rid, pairs);
			}
			// The int array holds head id, tail id and row index; flag [0] marks a test triple and
			// flag [1] a triple already drawn as a candidate, both starting false.
			pairs.add(new Pair<int[], boolean[]>(
				new int[] { hid, tid, i },
				new boolean[2]
			));
		}
		// Dense relation ids index probs directly; with 10 rows of which 3 use relation 0,
		// probs[0] is 0.3, and the entries sum to 1.
		double[] probs = new double[r2pairs.size()];
		for (Entry<Integer, List<Pair<int[], boolean[]>>> entry : r2pairs.entrySet()) {
			probs[entry.getKey()] = entry.getValue().size() / (double) tripleSet.size();
		}
		String[] entities = new String[e2iMap.size()];
		for (Entry<String, Integer> entry : e2iMap.entrySet()) {
			entities[entry.getValue()] = entry.getKey();
		}
		System.out.printf("Read %d triples with %d entities from the input triple set.%n", tripleSet.size(), entities.length);

		// keep rules with at most binary predicates and translate class atoms into type atoms
		Map<String, Integer> c2iMap = new TreeMap<String, Integer>();
		Map<IRI, Integer> predMap = new HashMap<IRI, Integer>();
		List<LogicalRule> finalRules = new ArrayList<LogicalRule>();
		// validRule both filters rules and registers predicates in predMap and c2iMap; entries it
		// adds before rejecting a rule stay in the maps.
		for (LogicalRule rule : rules) {
			if (validRule(rule, predMap, c2iMap)) {
				// Binary literals and inequalities are copied as they are; a unary literal with
				// class id cid becomes rdf:type(arg, -1 - cid), so class 0 gives "-1" and class 2
				// gives "-3".
				LogicalRule binRule = new LogicalRule();
				for (int i = 0; i < rule.body.size(); i++) {
					if (!rule.body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) {
						// Unboxing never meets null here, because validRule registered every
						// non-inequality predicate of a rule before accepting it.
						int cid = predMap.get(rule.body.get(i).predicate);
						if (cid >= 0) {
							binRule.body.add(new Literal(RelationStore.RDF_TYPE, new String[] {
								rule.body.get(i).arguments[0], String.valueOf(-1 - cid)
							}));
						} else {
							binRule.body.add(rule.body.get(i));
						}
					} else {
						binRule.body.add(rule.body.get(i));
					}
				}
				for (int i = 0; i < rule.head.size(); i++) {
					int cid = predMap.get(rule.head.get(i).predicate);
					if (cid >= 0) {
						binRule.head.add(new Literal(RelationStore.RDF_TYPE, new String[] {
							rule.head.get(i).arguments[0], String.valueOf(-1 - cid)
						}));
					} else {
						binRule.head.add(rule.head.get(i));
					}
				}
				finalRules.add(makeSafe(binRule));
			}
		}
		IRI[] classes = new IRI[c2iMap.size()];
		for (Entry<IRI, Integer> entry : predMap.entrySet()) {
			if (entry.getValue() >= 0) {
				classes[entry.getValue()] = entry.getKey();
			}
		}

		// collect relations for translated rules
		Map<IRI, Integer> finalMap = new HashMap<IRI, Integer>();
		for (LogicalRule rule : finalRules) {
			for (int i = 0; i < rule.head.size(); i++) {
				String fragment = rule.head.get(i).predicate.getFragment();
				Integer index = r2iMap.get(rule.head.get(i).predicate.toString());
				if (index == null && fragment != null) {
					index = r2iMap.get(fragment);
				}
				if (index != null) {
					finalMap.put(rule.head.get(i).predicate, index);
				} else {
					finalMap.put(rule.head.get(i).predicate, r2iMap.size());
					if (fragment != null) {
						r2iMap.put(fragment, r2iMap.size());
					} else {
						r2iMap.put(rule.head.get(i).predicate.toString(), r2iMap.size());
					}
				}
			}
			for (int i = 0; i < rule.body.size(); i++) {
				if (!rule.body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI) && !rule.body.get(i).predicate.equals(RelationStore.DOMAIN)) {
					String fragment = rule.body.get(i).predicate.getFragment();					
					Integer index = r2iMap.get(rule.body.get(i).predicate.toString());
					if (index == null && fragment != null) {
						index = r2iMap.get(fragment);
					}
					if (index != null) {
						finalMap.put(rule.body.get(i).predicate, index);
					} else {
						finalMap.put(rule.body.get(i).predicate, r2iMap.size());
						if (fragment != null) {
							r2iMap.put(fragment, r2iMap.size());
						} else {
							r2iMap.put(rule.body.get(i).predicate.toString(), r2iMap.size());
						}
					}
				}
			}
		}		
		// Sized after the additions above; slots of data relations that no rule mentions stay
		// null.
		IRI[] relations = new IRI[r2iMap.size()];
		for (Entry<IRI, Integer> entry : finalMap.entrySet()) {
			relations[entry.getValue()] = entry.getKey();
		}			
		System.out.printf("Retrieved %d relations with %d classes from the final rules.%n", relations.length, classes.length);
		
		// generate test set
		final RandomGenerator random = RandomGenerator.getRandomGenerator(this);
		// Truncated, so 95 rows at ratio 0.1 give 9; the loop may stop with fewer when candidates
		// run out.
		int testCount = (int) (tripleSet.size() * getParameterAsDouble(PARAMETER_TEST_SET_RATIO));
		int t = 0, drawn = 0;
		// Each pass draws one candidate, and t counts only accepted ones. On exit, exactly
		// t triples carry the test flag, and testCount is lowered to t so they fill mapped.
		while (t < testCount && drawn < tripleSet.size()) {
			// When every triple of the drawn relation is already drawn, the pass repeats without
			// raising drawn.
			int rid = random.randomIndex(probs);
			List<Pair<int[], boolean[]>> pairs = r2pairs.get(rid);
			int count = 0;
			for (Pair<int[], boolean[]> pair : pairs) {
				if (pair.getSecond()[1] == false) {
					count++;
				}
			}
			if (count == 0) {
				continue;
			}
			Pair<int[], boolean[]> target = null;
			// Picks the index-th undrawn pair and marks it drawn whether or not it is later
			// accepted, so no triple is tried twice and drawn bounds the loop.
			int index = random.nextInt(count), k = 0;
			for (Pair<int[], boolean[]> pair : pairs) {
				if (pair.getSecond()[1] == false) {
					if (k == index) {
						pair.getSecond()[1] = true; // has been chosen
						drawn++;
						target = pair;
						break;
					}
					k++;
				}
			}
			// Set before building the store so that the candidate, like all earlier accepted test
			// triples, is left out of it.
			target.getSecond()[0] = true;

			// build a store from the triples outside the test set
			RelationStore store = new RelationStore(finalRules, finalMap, relations, entities.length);
			for (Entry<Integer, List<Pair<int[], boolean[]>>> entry : r2pairs.entrySet()) {
				for (Pair<int[], boolean[]> pair : entry.getValue()) {
					if (!pair.getSecond()[0]) {
						store.add(pair.getFirst()[0], entry.getKey(), pair.getFirst()[1]);
					}
				}
			}
			// A candidate is kept only when the store reports both its entities as present once
			// the test triples are removed.
			if (!store.entityExists(target.getFirst()[0]) || !store.entityExists(target.getFirst()[1])) {
				target.getSecond()[0] = false;
				continue;
			}
			System.out.printf("Test %d: <%d,%d,%d>%n", t, target.getFirst()[0], rid, target.getFirst()[1]);

			// reject the test triple if it can be derived from the remaining triples
			store.loopPropagation();
			if (store.tripleExists(target.getFirst()[0], rid, target.getFirst()[1])) {
				// A rejected candidate keeps its drawn flag but loses its test flag, so it ends up
				// in the training set.
				target.getSecond()[0] = false;
			} else {
				t++;
			}
		}
		
		// From here on testCount equals the number of set test flags, which sizes mapped and
		// invMapped exactly.
		testCount = t;
		// translate test set and training set to example indices
		int[] mapped = new int[testCount];
		int count = 0;
		for (List<Pair<int[], boolean[]>> pairs : r2pairs.values()) {
			for (Pair<int[], boolean[]> pair : pairs) {
				if (pair.getSecond()[0]) {
					mapped[count++] = pair.getFirst()[2];
				}
			}
		}
		// The fill above goes relation by relation, not by row, so sorting is needed for the merge
		// below.
		Arrays.sort(mapped);
		int[] invMapped = new int[tripleSet.size() - testCount];
		count = 0;
		// Walks all rows against the sorted test indices and keeps every row not among them. With
		// 5 rows and mapped [1,3], k moves past 1 at i=2 and past 3 at i=4, giving invMapped
		// [0,2,4].
		for (int i = 0, k = 0; i < tripleSet.size(); i++) {
			if (k < testCount && i > mapped[k]) {
				k++;
			}
			if (k >= testCount || i < mapped[k]) {
				invMapped[count++] = i;
			}
		}
		// The training view gets the complement, the test view gets the accepted rows, and
		// original is the input itself.
		this.trainingSetOutput.deliver(new MappedExampleSet(tripleSet, invMapped));
		this.testSetOutput.deliver(new MappedExampleSet(tripleSet, mapped));
		this.originalOutput.deliver(tripleSet);
	}

	/**
	 * Changes the rule in place: for each head variable absent from the body, it adds a DOMAIN
	 * literal over that variable. With head p(?x,?y) and body q(?x), DOMAIN(?y) is added.
	 */
	private static LogicalRule makeSafe(LogicalRule rule) {
		for (int i = 0; i < rule.head.size(); i++) {
			for (int j = 0; j < rule.head.get(i).arguments.length; j++) {
				if (rule.head.get(i).arguments[j].startsWith("?") && !foundVar(rule.head.get(i).arguments[j], rule.body)) {
					rule.body.add(new Literal(RelationStore.DOMAIN, new String[] {
						rule.head.get(i).arguments[j]
					}));
				}
			}
		}
		return rule;
	}

	/**
	 * Inequality literals are skipped, so a variable that occurs only in an inequality counts as
	 * unbound.
	 */
	private static boolean foundVar(String var, List<Literal> body) {
		for (int i = 0; i < body.size(); i++) {
			if (!body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) {
				for (int j = 0; j < body.get(i).arguments.length; j++) {
					if (var.equals(body.get(i).arguments[j])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Rejects rules with empty heads, any non-inequality literal with more than two arguments, or
	 * a constant argument, meaning one not starting with "?". It gives binary predicates -1 and
	 * unary ones a class id, shared by IRIs with the same fragment or full string.
	 */
	private static boolean validRule(LogicalRule rule, Map<IRI, Integer> predMap, Map<String, Integer> c2iMap) {
		if (rule.head.size() == 0) {
			return false;
		}
		for (Literal lit : rule.head) {
			if (lit.arguments.length > 2) {
				return false;
			}
			// A predicate seen before must keep its arity: one used as a class and then with two
			// arguments, or the reverse, makes the rule invalid.
			Integer cid = predMap.get(lit.predicate);
			if (cid == null) {
				String fragment = lit.predicate.getFragment();				
				cid = c2iMap.get(lit.predicate.toString());
				if (cid == null && fragment != null) {
					cid = c2iMap.get(fragment);
				}
				if (cid != null) {
					predMap.put(lit.predicate, cid);
				} else {
					if (lit.arguments.length == 2) {
						predMap.put(lit.predicate, -1);
					} else {
						predMap.put(lit.predicate, c2iMap.size());
						if (fragment != null) {
							c2iMap.put(fragment, c2iMap.size());
						} else {
							c2iMap.put(lit.predicate.toString(), c2iMap.size());
						}
					}
				}
			} else {
				if (lit.arguments.length == 1 && cid < 0) {
					return false;
				}
				if (lit.arguments.length == 2 && cid >= 0) {
					return false;
				}
			}
			for (int i = 0; i < lit.arguments.length; i++) {
				if (!lit.arguments[i].startsWith("?")) {
					return false;
				}
			}
		}
		for (Literal lit : rule.body) {
			// Inequalities skip every check and are never registered, which is why later lookups
			// also skip them.
			if (lit.predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) {
				continue;
			}
			if (lit.arguments.length > 2) {
				return false;
			}
			Integer cid = predMap.get(lit.predicate);
			if (cid == null) {
				String fragment = lit.predicate.getFragment();				
				cid = c2iMap.get(lit.predicate.toString());
				if (cid == null && fragment != null) {
					cid = c2iMap.get(fragment);
				}
				if (cid != null) {
					predMap.put(lit.predicate, cid);
				} else {
					if (lit.arguments.length == 2) {
						predMap.put(lit.predicate, -1);
					} else {
						predMap.put(lit.predicate, c2iMap.size());
						if (fragment != null) {
							c2iMap.put(fragment, c2iMap.size());
						} else {
							c2iMap.put(lit.predicate.toString(), c2iMap.size());
						}
					}
				}
			} else {
				if (lit.arguments.length == 1 && cid < 0) {
					return false;
				}
				if (lit.arguments.length == 2 && cid >= 0) {
					return false;
				}
			}
			for (int i = 0; i < lit.arguments.length; i++) {
				if (!lit.arguments[i].startsWith("?")) {
					return false;
				}
			}
		}
		return true;
	}
}
