/*
 * Checks whether property and class assertions contradict an OWL axiom list and, if they do, lists
 * minimal inconsistent subsets of those assertions. doWork turns the axioms into logical rules and
 * numbers entities, classes and relations from the assertions. It keeps only rules whose literals
 * fit a unary/binary, variable-only shape and rewrites their class atoms as rdf:type atoms. It
 * then loads the assertions as integer triples into a RelationStore, and a propagation run on that
 * store decides consistency. If the store is inconsistent, an anonymous SatohExplainer drives the
 * subset search through a divide-and-conquer routine built on the static union helper, and found
 * subsets are added to the StorePatternList output while the axiom list passes through.
 */
package com.solrevex.operator.owl.debug;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.LogicalRule;
import com.solrevex.operator.owl.OWL2Rule;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.owl.RelationStore;
import com.solrevex.operator.owl.StorePatternList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.semanticweb.owlapi.model.IRI;

public class StoreBasedMISGenerator extends Operator {

	private static final String PARAMETER_SUBJECT_ATTRIBUTE = "subject_attribute";
	private static final String PARAMETER_PROPERTY_ATTRIBUTE = "property_attribute";
	private static final String PARAMETER_OBJECT_ATTRIBUTE = "object_attribute";
	private static final String PARAMETER_INDIVIDUAL_ATTRIBUTE = "individual_attribute";
	private static final String PARAMETER_CLASS_ATTRIBUTE = "class_attribute";
	private static final String PARAMETER_MAX_SUBSETS = "max_number_of_mises";
	private static final String PARAMETER_TIMEOUT_SEC = "timeout_in_second";
	
	/**
	 * Both assertion ports are read with getDataOrNull in doWork, so either one may be left
	 * unconnected.
	 */
	private InputPort passertSetInput = getInputPorts().createPort("property assertions");
	private InputPort cassertSetInput = getInputPorts().createPort("class assertions");
	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);
	private OutputPort misListOutput = getOutputPorts().createPort("mises");
	private OutputPort axiomListOutput = getOutputPorts().createPort("axioms");
	
	/**
	 * The mises output is declared as a generated StorePatternList, and the axiom port is a
	 * pass-through that is delivered unchanged.
	 */
	public StoreBasedMISGenerator(OperatorDescription description) {
		super(description);

		passertSetInput.addPrecondition(new SimplePrecondition(passertSetInput, new ExampleSetMetaData(), false));
		cassertSetInput.addPrecondition(new SimplePrecondition(cassertSetInput, new ExampleSetMetaData(), false));
		getTransformer().addGenerationRule(misListOutput, StorePatternList.class);
		getTransformer().addPassThroughRule(axiomListInput, axiomListOutput);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		// Each attribute selector is tied to the port it reads from: the subject, property and
		// object selectors depend on the property assertion port, and the individual and class
		// selectors on the class assertion port.
		List<ParameterType> types = super.getParameterTypes();
		
		PortConnectedCondition condition = new PortConnectedCondition(
				this, new PortProvider() { 
					public Port getPort() { return passertSetInput; } }, 
				true, true);
		
		ParameterType type = new ParameterTypeAttribute(PARAMETER_SUBJECT_ATTRIBUTE, 
				"The name of the attribute that stores the names of subjects in the property assertion set.", 
				passertSetInput, true, false, Ontology.NOMINAL);
		type.registerDependencyCondition(condition);
		types.add(type);
		
		type = new ParameterTypeAttribute(PARAMETER_PROPERTY_ATTRIBUTE, 
				"The name of the attribute that stores the names of properties in the property assertion set.", 
				passertSetInput, true, false, Ontology.NOMINAL);
		type.registerDependencyCondition(condition);
		types.add(type);

		type = new ParameterTypeAttribute(PARAMETER_OBJECT_ATTRIBUTE, 
				"The name of the attribute that stores the names of objects in the property assertion set.", 
				passertSetInput, true, false, Ontology.NOMINAL);
		type.registerDependencyCondition(condition);
		types.add(type);
		
		// A new condition is built here because reusing the first one would tie the
		// class-assertion selectors to the property assertion port.
		condition = new PortConnectedCondition(
				this, new PortProvider() { 
					public Port getPort() { return cassertSetInput; } }, 
				true, true);
		
		type = new ParameterTypeAttribute(PARAMETER_INDIVIDUAL_ATTRIBUTE, 
				"The name of the attribute that stores the names of individuals in the class assertion set.", 
				cassertSetInput, true, false, Ontology.NOMINAL);
		type.registerDependencyCondition(condition);
		types.add(type);
		
		type = new ParameterTypeAttribute(PARAMETER_CLASS_ATTRIBUTE, 
				"The name of the attribute that stores the names of classes in the class assertion set.", 
				cassertSetInput, true, false, Ontology.NOMINAL);
		type.registerDependencyCondition(condition);
		types.add(type);

		// The explainer checks maxSubsets > 0 and the timeout > 0, so a value of 0 switches each
		// limit off.
		types.add(new ParameterTypeInt(PARAMETER_MAX_SUBSETS, 
				"The maximum number of minimal inconsistent subsets. 0 means all subsets are generated.", 
				0, Integer.MAX_VALUE, 0, false));
		types.add(new ParameterTypeInt(PARAMETER_TIMEOUT_SEC, 
				"The timeout in seconds during generating minimal inconsistent subsets. 0 means no timeout is checked.", 
				0, Integer.MAX_VALUE, 0, false));
				
		return types;
	}
	
	@Override
	public void doWork() throws OperatorException {
		// get the input axioms
		OWLAxiomList axiomList = axiomListInput.getData(OWLAxiomList.class);
		
		// translate the axioms into logical rules
		List<LogicalRule> rules = new ArrayList<LogicalRule>(); 
		OWL2Rule.translateKernel(axiomList.getAxioms(), rules, true, false);
		// A rule with an empty head is counted as a constraint, and one with more than one head
		// literal as disjunctive; the counts are only printed.
		int nDisj = 0, nCons = 0;
		for (LogicalRule rule: rules) 
			if (rule.head.size() == 0) nCons++;
			else if (rule.head.size() > 1) nDisj++;
		System.out.printf("Translated to %d rules (%d constraints and %d disjunctive rules).%n", rules.size(), nCons, nDisj);
		
		// collect the names of entities, properties, and classes used in the input assertion sets
		Map<String,Integer> e2iMap = new TreeMap<String,Integer>(), r2iMap = new TreeMap<String,Integer>();
		Attribute subjAttr = null, objAttr = null, propAttr = null;
		ExampleSet tripleSet = passertSetInput.getDataOrNull(ExampleSet.class);
		if (tripleSet != null) {
			subjAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_SUBJECT_ATTRIBUTE));
			objAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_OBJECT_ATTRIBUTE));
			propAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_PROPERTY_ATTRIBUTE));
			for (Example example: tripleSet) {
				String head = example.getNominalValue(subjAttr);
				String tail = example.getNominalValue(objAttr);
				String relation = example.getNominalValue(propAttr);
				// Ids follow first appearance, not TreeMap key order: triples (b,p,a) then (a,p,c)
				// give b=0, a=1, c=2. A triple whose head equals its tail gets one id, because the
				// second check already sees it.
				if (! e2iMap.containsKey(head)) e2iMap.put(head, e2iMap.size());
				if (! e2iMap.containsKey(tail)) e2iMap.put(tail, e2iMap.size());
				if (! r2iMap.containsKey(relation)) r2iMap.put(relation, r2iMap.size());
			}
		}
		Map<String,Integer> c2iMap = new TreeMap<String,Integer>();
		Attribute indAttr = null, classAttr = null;
		ExampleSet pairSet = cassertSetInput.getDataOrNull(ExampleSet.class);
		if (pairSet != null) {
			indAttr = pairSet.getAttributes().get(getParameterAsString(PARAMETER_INDIVIDUAL_ATTRIBUTE));
			classAttr = pairSet.getAttributes().get(getParameterAsString(PARAMETER_CLASS_ATTRIBUTE));
			for (Example example: pairSet) {
				String head = example.getNominalValue(indAttr);
				String tail = example.getNominalValue(classAttr);
				// Individuals share the entity numbering with triple subjects and objects, so a
				// name found in both sets maps to one id.
				if (! e2iMap.containsKey(head)) e2iMap.put(head, e2iMap.size());
				if (! c2iMap.containsKey(tail)) c2iMap.put(tail, c2iMap.size());
			}
		}
		// Ids are dense from 0 to size-1, so this inversion fills every slot.
		String[] entities = new String[e2iMap.size()];
		for (Map.Entry<String, Integer> entry: e2iMap.entrySet()) {
			entities[entry.getValue()] = entry.getKey();
		}
		System.out.printf("Read %d entities from the input assertion sets.%n", entities.length);
		
		// enumerate the classes and properties in the input rules and translate the input rules into the final rules
		Map<IRI,Integer> predMap = new HashMap<IRI,Integer>();
		List<LogicalRule> finalRules = new ArrayList<LogicalRule>();
		int nConstraints = 0;
		// validRule both filters the rule and registers its predicates in predMap and c2iMap;
		// entries added before a later literal causes rejection stay in the maps.
		for (LogicalRule rule: rules) {
			if (! validRule(rule, predMap, c2iMap)) continue;

			LogicalRule binRule = new LogicalRule();
			for (int i = 0; i < rule.body.size(); i++) {
				if (! rule.body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) {
					int cid = predMap.get(rule.body.get(i).predicate);
					// A class atom C(?x) with class id 0 becomes rdf:type(?x, "-1"), and id 2
					// becomes "-3". Negative objects keep class ids apart from entity ids, which
					// start at 0, and class assertions below use the same encoding.
					if (cid >= 0) {
						binRule.body.add(new Literal(RelationStore.RDF_TYPE, 
								new String[] {rule.body.get(i).arguments[0], String.valueOf(-1-cid)}));
					} else binRule.body.add(rule.body.get(i)); 
				} else binRule.body.add(rule.body.get(i));
			}
			for (int i = 0; i < rule.head.size(); i++) {
				int cid = predMap.get(rule.head.get(i).predicate);
				if (cid >= 0) {
					binRule.head.add(new Literal(RelationStore.RDF_TYPE, 
							new String[] {rule.head.get(i).arguments[0], String.valueOf(-1-cid)}));
				} else binRule.head.add(rule.head.get(i));
			}
			
			// makeSafe changes binRule in place and returns it, so the head-size check that
			// follows sees the same object.
			finalRules.add(makeSafe(binRule));
			
			if (binRule.head.size() == 0) nConstraints++;
		}
		// The array is sized from c2iMap, but it is filled from predMap, so a class that occurs
		// only in class assertions and in no kept rule leaves a null slot.
		IRI[] classes = new IRI[c2iMap.size()];
		for (Map.Entry<IRI, Integer> entry: predMap.entrySet()) {
			if (entry.getValue() >= 0) classes[entry.getValue()] = entry.getKey();
		}
		System.out.printf("Read %d classes from input class assertions and input rules.%n", classes.length);
		System.out.printf("Translated to %d final rules including %d constraints.%n", finalRules.size(), nConstraints);
		
		// enumerate the properties in the final rules
		Map<IRI,Integer> finalMap = new HashMap<IRI,Integer>();
		// A rule predicate reuses the relation id of a triple property with the same full IRI or
		// fragment. For example, if triples named knows=0 and likes=1, a predicate with fragment
		// knows maps to 0, and an unseen predicate gets 2 and is registered under its fragment.
		for (LogicalRule rule: finalRules) {
			for (int i = 0; i < rule.head.size(); i++) {
				String fragment = rule.head.get(i).predicate.getFragment();
				Integer index = r2iMap.get(rule.head.get(i).predicate.toString());
				if (index == null && fragment != null) index = r2iMap.get(fragment);
				if (index != null) finalMap.put(rule.head.get(i).predicate, index);
				else {
					finalMap.put(rule.head.get(i).predicate, r2iMap.size());
					if (fragment != null) r2iMap.put(fragment, r2iMap.size());
					else r2iMap.put(rule.head.get(i).predicate.toString(), r2iMap.size());
				}
			}
			// DOMAIN literals added by makeSafe and not-equal literals get no relation id.
			for (int i = 0; i < rule.body.size(); i++) {
				if (! rule.body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI) &&
						! rule.body.get(i).predicate.equals(RelationStore.DOMAIN)) {
					String fragment = rule.body.get(i).predicate.getFragment();
					Integer index = r2iMap.get(rule.body.get(i).predicate.toString()); 
					if (index == null && fragment != null) index = r2iMap.get(fragment);
					if (index != null) finalMap.put(rule.body.get(i).predicate, index);
					else {
						finalMap.put(rule.body.get(i).predicate, r2iMap.size());
						if (fragment != null) r2iMap.put(fragment, r2iMap.size());
						else r2iMap.put(rule.body.get(i).predicate.toString(), r2iMap.size());						
					}
				}
			}
		}
		// Class assertions need a relation id for rdf:type even when no final rule uses it.
		if (pairSet != null && ! finalMap.containsKey(RelationStore.RDF_TYPE)) {
			String fragment = RelationStore.RDF_TYPE.getFragment();
			Integer index = r2iMap.get(RelationStore.RDF_TYPE.toString());
			if (index == null && fragment != null) index = r2iMap.get(fragment);
			if (index == null) {
				index = r2iMap.size();
				if (fragment != null) r2iMap.put(fragment, index);
				else r2iMap.put(RelationStore.RDF_TYPE.toString(), index);
			}
			finalMap.put(RelationStore.RDF_TYPE, index);
		}
		// Properties that occur only in triples and in no final rule have no finalMap entry, so
		// their slots stay null; the printout compares the two counts.
		IRI[] relations = new IRI[r2iMap.size()];
		for (Map.Entry<IRI, Integer> entry: finalMap.entrySet()) {
			relations[entry.getValue()] = entry.getKey();
		}
		System.out.printf("Retrieved %d/%d relations from final rules.%n", finalMap.size(), relations.length);
		
		// import the input assertions into a relation store
		RelationStore store = new RelationStore(finalRules, finalMap, relations, entities.length);
		if (tripleSet != null) {
			for (Example example: tripleSet) {
				String head = example.getNominalValue(subjAttr);
				String tail = example.getNominalValue(objAttr);
				String relation = example.getNominalValue(propAttr);
				// Property assertions take their relation id from r2iMap, which holds every triple
				// property name.
				int h = e2iMap.get(head), r = r2iMap.get(relation), t = e2iMap.get(tail);
				store.add(h, r, t);
			}
		}
		if (pairSet != null) {
			for (Example example: pairSet) {
				String head = example.getNominalValue(indAttr);
				String tail = example.getNominalValue(classAttr);
				// Class assertions use the rdf:type id, which is guaranteed above whenever pairSet
				// is present, and the object is stored as -1 minus the class id.
				int h = e2iMap.get(head), r = finalMap.get(RelationStore.RDF_TYPE), 
						t = -1-c2iMap.get(tail);
				store.add(h, r, t);
			}
		}
		store.commit();
		// The position of each triple in this array is the index that the explainer and the
		// conflict sets refer to.
		int[][] triples = store.getAllTriples();
		System.out.printf("Read %d triples from the input assertion sets.%n", triples.length);
		StorePatternList outputList = new StorePatternList(store, entities, classes, true, e2iMap, r2iMap, c2iMap);

		// check the consistency of the triple store
		if (store.loopPropagation()) {
			System.out.println("The triple store is consistent with the TBox.");
			store.rollback();
		} else {
			System.out.println("The triple store is inconsistent with the TBox.");
			
			// compute minimal inconsistent subsets (MISes)
			store.rollback();
			final int maxSubsets = getParameterAsInt(PARAMETER_MAX_SUBSETS);
			// Seconds are converted to milliseconds, so 30 becomes 30000.
			final long timeout = 1000L * getParameterAsInt(PARAMETER_TIMEOUT_SEC);
			// misList is the list held by outputList, so each subset added here ends up in the
			// delivered output.
			final List<Literal[]> misList = outputList.getPatternList(); 
			SatohExplainer explainer = new SatohExplainer(triples.length, this) {

				@Override
				public boolean handleDiagnosis(List<Integer> diag) {
					// Only the timeout makes this return false; diagnoses themselves are not
					// recorded.
					if (timeout > 0 && getElapsedTime() > timeout) return false;
					return true;
				}

				@Override
				public boolean handleMinimalConflictSet(List<Integer> conf) {
					// The conflict is propagated again with RelationStore.DEBUG switched on.
					trace(conf, triples);
					Literal[] mis = new Literal[conf.size()];
					for (int i = 0; i < mis.length; i++) {
						int index = conf.get(i);
						// Each literal carries the relation IRI and the subject and object ids as
						// strings; for a class assertion the object is the negative class code.
						mis[i] = new Literal(store.getRelations()[triples[index][1]], 
								new String[] { String.valueOf(triples[index][0]), String.valueOf(triples[index][2]) });
					}
					misList.add(mis);
					System.out.println("Found the " + misList.size() + "th minimal inconsistent subset with " + mis.length + " triples.");
					if (timeout > 0 && getElapsedTime() > timeout) return false;
					// With a maximum of 5, this returns false once the fifth subset has been
					// added.
					if (maxSubsets > 0 && misList.size() >= maxSubsets) return false;
					return true;
				}

				@Override
				public List<Integer> findMinimalConflictSet(
						boolean[] absent) {
					// A true absent[i] excludes triple i; rlist is built in ascending order, as
					// union requires.
					List<Integer> rlist = new ArrayList<Integer>();
					for (int i = 0; i < absent.length; i++) if (! absent[i]) rlist.add(i);
					// Returning null signals that the remaining triples hold no conflict.
					if (consistent(rlist, triples)) return null;
					// The background starts empty, and nonempty=false skips the consistency test
					// on that empty set.
					List<Integer> mcs = computeMCS(Collections.<Integer>emptyList(), rlist, false);
					if (mcs != null) Collections.sort(mcs);
					return mcs;
				}

				// Returns a subset of rlist that is inconsistent together with the background
				// flist; both lists must be sorted ascending.
				private List<Integer> computeMCS(List<Integer> flist,
						List<Integer> rlist, boolean nonempty) {
					
					// If the background alone is already inconsistent, nothing from rlist is
					// needed.
					if (nonempty && ! consistent(flist, triples)) return Collections.<Integer>emptyList();
					// A single remaining element is returned as needed.
					if (rlist.size() <= 1) return rlist;
					
					// For rlist [3,5,8,9], h=2: the search runs on [8,9] against flist∪{3,5} to
					// get c1, then on [3,5] against flist∪c1 to get c2, and returns c1∪c2.
					int h = rlist.size() >> 1;
					List<Integer> fPart = union(flist, rlist, h);
					List<Integer> rPart = rlist.subList(h, rlist.size());
					List<Integer> c1 = computeMCS(fPart, rPart, true);
					
					if (c1 != null) {
						fPart = union(flist, c1, c1.size());
						rPart = rlist.subList(0, h);
						// When c1 is empty the background equals flist, so the check is skipped.
						List<Integer> c2 = computeMCS(fPart, rPart, c1.size() > 0);
						if (c2 != null) return union(c1, c2, c2.size());
					}
					
					return null;
				}

				private boolean consistent(List<Integer> module, int[][] triples) {
					int[][] graph = new int[module.size()][];
					for (int i = 0; i < graph.length; i++) {
						graph[i] = triples[module.get(i)];
					}
					// Each check starts from a fresh clone without triples, so facts derived by
					// earlier checks do not carry over.
					RelationStore gstore = store.cloneWithoutTriples();
					return gstore.loopPropagation(graph);
				}

				private void trace(List<Integer> module, int[][] triples) {
					int[][] graph = new int[module.size()][];
					for (int i = 0; i < graph.length; i++) {
						graph[i] = triples[module.get(i)];
					}
					RelationStore gstore = store.cloneWithoutTriples();
					// DEBUG is a static flag that every store shares, so it is reset right after
					// this single run.
					RelationStore.DEBUG = true;
					gstore.loopPropagation(graph);
					RelationStore.DEBUG = false;
				}
			};
			explainer.execute();
		}
		
		// return the output variables
		misListOutput.deliver(outputList);
		axiomListOutput.deliver(axiomList);
	}
	
	/**
	 * Merges two ascending lists, taking only the first size elements of remPart and keeping one
	 * copy of equal values: union([1,4],[2,4,7],2) gives [1,2,4].
	 */
	private static List<Integer> union(List<Integer> fixPart, List<Integer> remPart, int size) {
		// This returns a subList view of remPart, not a copy.
		if (fixPart.size() == 0) return remPart.subList(0, size);
		// Callers pass an empty remPart only with size 0, so returning fixPart itself matches the
		// merge.
		if (remPart.size() == 0) return fixPart;
		
		List<Integer> result = new ArrayList<Integer>();
		int i = 0, j = 0;
		while (i < fixPart.size() && j < size)
			if (fixPart.get(i) < remPart.get(j)) {
				result.add(fixPart.get(i));
				i++;
			} else if (fixPart.get(i).intValue() == remPart.get(j).intValue()) {
				result.add(fixPart.get(i));
				i++; j++;
			} else {
				result.add(remPart.get(j));
				j++;
			}
		for ( ; i < fixPart.size(); i++)
			result.add(fixPart.get(i));
		for ( ; j < size; j++)
			result.add(remPart.get(j));

		return result;
	}

	/**
	 * Gives every head variable a body binding. For head Q(?x,?z) and body P(?x,?y), DOMAIN(?z) is
	 * added. A variable repeated in the head gets one DOMAIN literal, because the second check
	 * finds the first one added.
	 */
	private static LogicalRule makeSafe(LogicalRule rule) {
		for (int i = 0; i < rule.head.size(); i++) {
			for (int j = 0; j < rule.head.get(i).arguments.length; j++) {
				if (rule.head.get(i).arguments[j].startsWith("?") && 
						! foundVar(rule.head.get(i).arguments[j], rule.body)) {
					rule.body.add(new Literal(RelationStore.DOMAIN, new String[] { rule.head.get(i).arguments[j] }));
				}
			}
		}
		return rule;
	}

	/**
	 * Occurrences inside not-equal literals do not count as a binding.
	 */
	private static boolean foundVar(String var, List<Literal> body) {
		for (int i = 0; i < body.size(); i++) {
			if (! body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) {
				for (int j = 0; j < body.get(i).arguments.length; j++)
					if (var.equals(body.get(i).arguments[j])) return true;
			}
		}
		return false;
	}

	/**
	 * Rejects a rule if any literal other than a body not-equal literal has more than two
	 * arguments or a non-variable argument. A predicate already in predMap must also match its
	 * recorded kind: unary needs an id of 0 or more, binary needs -1. A new predicate takes an
	 * existing class id by full IRI or fragment; otherwise a binary one maps to -1 and a unary one
	 * gets class id c2iMap.size().
	 */
	private static boolean validRule(LogicalRule rule, Map<IRI, Integer> predMap, Map<String, Integer> c2iMap) {
		for (Literal lit: rule.head) {
			if (lit.arguments.length > 2) return false;
			Integer cid = predMap.get(lit.predicate);
			if (cid == null) {
				String fragment = lit.predicate.getFragment();
				cid = c2iMap.get(lit.predicate.toString());
				if (cid == null && fragment != null) cid = c2iMap.get(fragment);
				if (cid != null) predMap.put(lit.predicate, cid);
				else if (lit.arguments.length == 2) predMap.put(lit.predicate, -1);
				else {
					predMap.put(lit.predicate, c2iMap.size());
					if (fragment != null) c2iMap.put(fragment, c2iMap.size());
					else c2iMap.put(lit.predicate.toString(), c2iMap.size());
				}
			} else if (lit.arguments.length == 1) {
				if (cid < 0) return false;
			} else if (lit.arguments.length == 2) {
				if (cid >= 0) return false;
			}
			for (int i = 0; i < lit.arguments.length; i++)
				if (! lit.arguments[i].startsWith("?")) return false;
		}
		for (Literal lit: rule.body) {
			// Not-equal literals skip every check, so they may carry constants or more arguments.
			if (! lit.predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) {
				if (lit.arguments.length > 2) return false;
				Integer cid = predMap.get(lit.predicate);
				if (cid == null) {
					String fragment = lit.predicate.getFragment();
					cid = c2iMap.get(lit.predicate.toString());
					if (cid == null && fragment != null) cid = c2iMap.get(fragment);
					if (cid != null) predMap.put(lit.predicate, cid);
					else if (lit.arguments.length == 2) predMap.put(lit.predicate, -1);
					else {
						predMap.put(lit.predicate, c2iMap.size());
						if (fragment != null) c2iMap.put(fragment, c2iMap.size());
						else c2iMap.put(lit.predicate.toString(), c2iMap.size());
					}
				} else if (lit.arguments.length == 1) {
					if (cid < 0) return false;
				} else if (lit.arguments.length == 2) {
					if (cid >= 0) return false;
				}
				for (int i = 0; i < lit.arguments.length; i++)
					if (! lit.arguments[i].startsWith("?")) return false;
			}
		}
		return true;
	}
}
