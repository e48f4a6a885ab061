/*
 * Builds MinA-patterns from an ontology and instance data. doWork first translates the axiom list
 * into logical rules. It then numbers entities, relations and classes from the optional property
 * and class assertion sets. Rules that pass validRule are kept, their class atoms are rewritten
 * into type triples with negative class codes, and makeSafe adds domain atoms for unbound head
 * variables. All assertions are then loaded into a RelationStore, MinAPatternGenerator is asked
 * for patterns for each goal predicate, and the goal and pattern pairs are collected in a
 * StorePatternList. The maps e2iMap, r2iMap, c2iMap and p2iMap are shared state that must be
 * filled in this order, because each later step looks up indices added by earlier ones.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.LogicalRule;
import com.solrevex.operator.owl.MinAPatternGenerator;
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
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.semanticweb.owlapi.model.IRI;

/**
 * The operator that computes the set of minimal assumption patterns from a set of OWL axioms (an ontology), and a set of example triples and class assertions (example list).
 *
 */
public class MinAPGenerateOperator extends Operator {
	
	/**
	 * Keys of the three attributes holding subject, property and object names in the property
	 * assertion set; doWork reads them with getParameterAsString.
	 */
	private static final String PARAMETER_SUBJECT_ATTRIBUTE = "subject_attribute";

	private static final String PARAMETER_PROPERTY_ATTRIBUTE = "property_attribute";

	private static final String PARAMETER_OBJECT_ATTRIBUTE = "object_attribute";
	
	/**
	 * Keys of the attributes holding individual and class names in the class assertion set.
	 */
	private static final String PARAMETER_INDIVIDUAL_ATTRIBUTE = "individual_attribute";

	private static final String PARAMETER_CLASS_ATTRIBUTE = "class_attribute";
	
	private static final String PARAMETER_TYPE_OF_GOALS = "type_of_goals";
	
	private static final String PARAMETER_MAX_PATTERNS = "max_patterns_per_goal";

	private static final String PARAMETER_TIMEOUT_SEC = "timeout_per_goal";

	
	/**
	 * Labels for the goal type category; positions 0, 1 and 2 must match BOTH_GOAL_TYPE,
	 * PROPERTY_GOAL_TYPE and CLASS_GOAL_TYPE, since doWork reads the parameter back as an index.
	 */
	private static final String[] GOAL_TYPES = new String[] {
		"class & property", "property only", "class only"
	};
	
	private static final int BOTH_GOAL_TYPE = 0;
	
	private static final int PROPERTY_GOAL_TYPE = 1;
	
	private static final int CLASS_GOAL_TYPE = 2;

	
	/**
	 * Both assertion inputs are optional: doWork reads them with getDataOrNull and skips any that
	 * is absent, so with neither connected there are no entities.
	 */
	private InputPort passertSetInput = getInputPorts().createPort("property assertions");
	
	private InputPort cassertSetInput = getInputPorts().createPort("class assertions");

	/**
	 * The axiom list is required and is delivered unchanged on axiomListOutput after the patterns
	 * are computed.
	 */
	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);
	
	private OutputPort patternListOutput = getOutputPorts().createPort("patterns");

	private OutputPort axiomListOutput = getOutputPorts().createPort("axioms");
	
	
	public MinAPGenerateOperator(OperatorDescription description) {
		super(description);
		// Declares example set metadata on both assertion ports, declares a StorePatternList on
		// the patterns port, and passes axiom metadata straight through to the axioms output.
		passertSetInput.addPrecondition(new SimplePrecondition(passertSetInput, new ExampleSetMetaData(), false));
		cassertSetInput.addPrecondition(new SimplePrecondition(cassertSetInput, new ExampleSetMetaData(), false));
		getTransformer().addGenerationRule(patternListOutput, StorePatternList.class);

		getTransformer().addPassThroughRule(axiomListInput, axiomListOutput);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		// The subject, property and object attribute parameters each register this condition on
		// the property assertion port.
		PortConnectedCondition condition = new PortConnectedCondition(this, new PortProvider() {
			public Port getPort() { return passertSetInput; }
		}, true, true);
		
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
		
		// The reused variable now holds a condition on the class assertion port, used by the two
		// class assertion attributes.
		condition = new PortConnectedCondition(this, new PortProvider() {
			public Port getPort() { return cassertSetInput; }
		}, true, true);
		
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

		types.add(new ParameterTypeCategory(PARAMETER_TYPE_OF_GOALS, 
				"The type of goals for computing MinA-patterns.", 
				GOAL_TYPES, BOTH_GOAL_TYPE, false));

		// The value is passed unchanged to computeMinAPatterns; the description says 0 means all
		// patterns.
		types.add(new ParameterTypeInt(PARAMETER_MAX_PATTERNS, 
				"The maximum number of MinA-patterns generated for each goal. 0 means all MinA-patterns are generated.", 
				0, Integer.MAX_VALUE, 0, false));
		
		types.add(new ParameterTypeInt(PARAMETER_TIMEOUT_SEC,
				"The timeout in seconds during generating MinA-patterns for each goal. 0 means no timeout is detected.",
				0, Integer.MAX_VALUE, 0, false));
		
		return types;
	}
	
	
	public void doWork() throws OperatorException {
		// read a list of axioms (i.e. a whole ontology).
		OWLAxiomList axiomList = axiomListInput.getData(OWLAxiomList.class);
		List<LogicalRule> rules = new ArrayList<>();
		OWL2Rule.translateKernel(axiomList.getAxioms(), rules, true, false);
		
		// count constraints and disjunctive rules
		int nDisj = 0, nCons = 0;
		// A rule with an empty head is counted as a constraint and one with more than one head
		// atom as disjunctive; these counts only feed the log line.
		for (LogicalRule rule : rules) {
			if (rule.head.size() == 0)
				nCons++;
			else if (rule.head.size() > 1)
				nDisj++;
		}
		System.out.printf("Translated to %d rules (%d constraints and %d disjunctive rules).%n",
				rules.size(), nCons, nDisj);

		// read entities and relations:
		// e2iMap, entity to index; [0, #entities-1]
		// r2iMap, named relation to index; [0, #relations-1]
		// note that we also create indexes for 'class relations'
		Map<String, Integer> e2iMap = new TreeMap<>();
		Map<String, Integer> r2iMap = new TreeMap<>();
		
		Attribute subjAttr = null;
		Attribute objAttr = null;
		Attribute propAttr = null;
		// Indices are dense and given in first-seen order, not key order: triples (a,p,b) and
		// (b,p,c) give a=0, b=1, c=2 and relation p=0.
		ExampleSet tripleSet = passertSetInput.getDataOrNull(ExampleSet.class);
		if (tripleSet != null) {
			subjAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_SUBJECT_ATTRIBUTE));
			objAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_OBJECT_ATTRIBUTE));
			propAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_PROPERTY_ATTRIBUTE));
			for (Example example : tripleSet) {
				String head = example.getNominalValue(subjAttr);
				String tail = example.getNominalValue(objAttr);
				String relation = example.getNominalValue(propAttr);
				if (!e2iMap.containsKey(head))
					e2iMap.put(head, e2iMap.size());
				if (!e2iMap.containsKey(tail))
					e2iMap.put(tail, e2iMap.size());
				if (!r2iMap.containsKey(relation))
					r2iMap.put(relation, r2iMap.size());
			}
		}
		
		// read individuals and classes from the class assertions.
		Map<String, Integer> c2iMap = new TreeMap<>();
		Attribute indAttr = null;
		Attribute classAttr = null;
		ExampleSet pairSet = cassertSetInput.getDataOrNull(ExampleSet.class);
		// Individuals share e2iMap with triple subjects and objects, so an individual already seen
		// in a triple keeps its index; classes get their own indices from 0 in c2iMap.
		if (pairSet != null) {
			indAttr = pairSet.getAttributes().get(getParameterAsString(PARAMETER_INDIVIDUAL_ATTRIBUTE));
			classAttr = pairSet.getAttributes().get(getParameterAsString(PARAMETER_CLASS_ATTRIBUTE));
			for (Example example : pairSet) {
				String head = example.getNominalValue(indAttr);
				String tail = example.getNominalValue(classAttr);
				if (!e2iMap.containsKey(head))
					e2iMap.put(head, e2iMap.size());
				if (!c2iMap.containsKey(tail))
					c2iMap.put(tail, c2iMap.size());
			}
		}
		
		// Inverts e2iMap so that entities[i] is the name with index i; this works because the
		// indices run from 0 to size-1 without gaps.
		String[] entities = new String[e2iMap.size()];
		for (Map.Entry<String, Integer> entry : e2iMap.entrySet())
			entities[entry.getValue()] = entry.getKey();
		System.out.printf("Read %d entities from the input assertion sets.%n", entities.length);

		// p2iMap: data structure for filtering out non-I/O compliant rules;
		//  -1 for properties; class index (0, 1, ...) for classes.
		Map<IRI, Integer> p2iMap = new HashMap<>();
		List<LogicalRule> finalRules = new ArrayList<>();
		int nConstraints = 0;

		// the following preprocesses input logical rules, before converting them into binary atoms.
		// (i) filter-out invalid rules via function validRule.
		// (ii) replace class atom p(x) with triple type(x,c) with c = -1 - (class index of p).
		for (LogicalRule rule : rules) {
			// validRule adds entries to p2iMap and c2iMap while it scans atoms, so a rule it
			// rejects may still have left entries behind.
			if (!validRule(rule, p2iMap, c2iMap)) continue;
			LogicalRule binRule = new LogicalRule();
			// Each unary class atom A(?x) with class index cid becomes type(?x, -1-cid), so cid 0
			// gives "-1" and cid 3 gives "-4"; negative codes keep classes apart from entity
			// indices, which start at 0. Inequality atoms are kept as they are because they have
			// no p2iMap entry to look up.
			for (int i = 0; i < rule.body.size(); i++) {
				if (!rule.body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) {
					int cid = p2iMap.get(rule.body.get(i).predicate);
					if (cid >= 0)
						binRule.body.add(new Literal(RelationStore.RDF_TYPE, 
								rule.body.get(i).arguments[0], String.valueOf(-1 - cid)));
					else
						binRule.body.add(rule.body.get(i));
				} else
					binRule.body.add(rule.body.get(i));
			}
			// Head atoms need no inequality check, since validRule records every head predicate in
			// p2iMap.
			for (int i = 0; i < rule.head.size(); i++) {
				int cid = p2iMap.get(rule.head.get(i).predicate);
				if (cid >= 0)
					binRule.head.add(new Literal(RelationStore.RDF_TYPE, 
							rule.head.get(i).arguments[0], String.valueOf(-1 - cid)));
				else
					binRule.head.add(rule.head.get(i));
			}
			// makeSafe changes binRule in place and adds only body atoms, so the head size tested
			// next is unaffected.
			finalRules.add(makeSafe(binRule));
			if (binRule.head.size() == 0)
				nConstraints++;
		}

		// By now c2iMap also holds classes first met in rules. Only classes that occur as a rule
		// predicate are written from p2iMap; a class seen only in class assertions leaves its slot
		// null.
		IRI[] classes = new IRI[c2iMap.size()];
		for (Map.Entry<IRI, Integer> entry : p2iMap.entrySet()) {
			if (entry.getValue() >= 0)
				classes[entry.getValue()] = entry.getKey();
		}
		System.out.printf("Read %d classes from input class assertions and input rules.%n", classes.length);
		System.out.printf("Translated to %d final rules including %d constraints.%n", 
				finalRules.size(), nConstraints);
		
		// Gives each predicate IRI in the final rules a relation index, matching first by full IRI
		// and then by fragment against names from the triples. An unmatched predicate takes the
		// next index, and its fragment (or full IRI) is added to r2iMap. For example, with r2iMap
		// {knows=0}, a predicate ending in #knows maps to 0 and one ending in #likes gets 1.
		Map<IRI, Integer> finalMap = new HashMap<>();
		for (LogicalRule rule : finalRules) {
			for (int i = 0; i < rule.head.size(); i++) {
				String fragment = rule.head.get(i).predicate.getFragment();
				Integer index = r2iMap.get(rule.head.get(i).predicate.toString()); // first try the whole IRI
				if (index == null && fragment != null)
					index = r2iMap.get(fragment); // then try fragment name as relation name.
				if (index != null) 
					finalMap.put(rule.head.get(i).predicate, index);
				else {
					finalMap.put(rule.head.get(i).predicate, r2iMap.size());
					if (fragment != null)
						r2iMap.put(fragment, r2iMap.size());
					else
						r2iMap.put(rule.head.get(i).predicate.toString(), r2iMap.size());
				}
			}
			// Inequality and domain atoms are skipped, so neither gets a relation index; type
			// atoms do get one, which is how the class assertion check below finds RDF_TYPE.
			for (int i = 0; i < rule.body.size(); i++) {
				if (!rule.body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI) &&
						!rule.body.get(i).predicate.equals(RelationStore.DOMAIN)) {
					String fragment = rule.body.get(i).predicate.getFragment();
					Integer index = r2iMap.get(rule.body.get(i).predicate.toString());
					if (index == null && fragment != null)
						index = r2iMap.get(fragment);
					if (index != null)
						finalMap.put(rule.body.get(i).predicate, index);
					else {
						finalMap.put(rule.body.get(i).predicate, r2iMap.size());
						if (fragment != null)
							r2iMap.put(fragment, r2iMap.size());
						else
							r2iMap.put(rule.body.get(i).predicate.toString(), r2iMap.size());
					}
				}
			}
		}

		// now finalMap: index2Fragment should be relations in all final rules (may be a superset of original ones). 
		IRI[] relations = new IRI[r2iMap.size()];
		// relations is sized by r2iMap, which also counts names found only in the triple data;
		// those slots stay null because only finalMap entries are written.
		for (Map.Entry<IRI, Integer> entry : finalMap.entrySet())
			relations[entry.getValue()] = entry.getKey();
		System.out.printf("Retrieved %d relations from final rules.%n", relations.length);
		
		// The store receives the final rules, predicate indices, relation array and entity count
		// before any triple is added; commit follows after all adds.
		RelationStore store = new RelationStore(finalRules, finalMap, relations, entities.length);
		if (tripleSet != null) {
			for (Example example : tripleSet) {
				String head = example.getNominalValue(subjAttr);
				String tail = example.getNominalValue(objAttr);
				String relation = example.getNominalValue(propAttr);
				// These lookups find every name, because the first pass over the same example set
				// registered every subject, object and property.
				int h = e2iMap.get(head);
				int r = r2iMap.get(relation);
				int t = e2iMap.get(tail);
				store.add(h, r, t);
			}
		}
		// add class assertions as triples (when some rule mentions a class).
		if (pairSet != null && finalMap.containsKey(RelationStore.RDF_TYPE)) {
			for (Example example : pairSet) {
				String head = example.getNominalValue(indAttr);
				String tail = example.getNominalValue(classAttr);
				int h = e2iMap.get(head);
				int r = finalMap.get(RelationStore.RDF_TYPE);
				int t = -1 - c2iMap.get(tail);
				store.add(h, r, t);
			}
		}
		store.commit();
		
		System.out.printf("Read %d triples from the input assertion sets.%n", store.getTotalNumberOfRelations());
		MinAPatternGenerator generator = new MinAPatternGenerator(store);
		StorePatternList outputList = new StorePatternList(store, 
				entities, classes, e2iMap, r2iMap, c2iMap);
		
		int maxPatterns = getParameterAsInt(PARAMETER_MAX_PATTERNS);
		// Converts seconds to milliseconds in long arithmetic, so 30 gives 30000 and 0 stays 0.
		long timeout = 1000l * getParameterAsInt(PARAMETER_TIMEOUT_SEC);
		int goalType = getParameterAsInt(PARAMETER_TYPE_OF_GOALS);
		// Creates one goal per predicate in p2iMap. A class with index c gives type(?0, "-1-c")
		// and a property p gives p(?0, ?1), while the goal type parameter drops one of the two
		// kinds. checkForStop is called before each goal is computed.
		for (Map.Entry<IRI, Integer> entry : p2iMap.entrySet()) {
			if (entry.getValue() >= 0 && goalType == PROPERTY_GOAL_TYPE) // class goal, but only properties wanted
				continue;
			if (entry.getValue() < 0 && goalType == CLASS_GOAL_TYPE) // property goal, but only classes wanted
				continue;
			checkForStop();
			Literal goal = (entry.getValue() >= 0) ? 
					new Literal(RelationStore.RDF_TYPE, "?0", String.valueOf(-1 - entry.getValue())) : new Literal(entry.getKey(), "?0", "?1");
			List<Literal[]> patterns = generator.computeMinAPatterns(goal, timeout, maxPatterns, this);
			// Each pattern is stored paired with its goal; a null or empty result adds nothing.
			if (patterns != null && patterns.size() > 0) {
				for (Literal[] pattern : patterns)
					outputList.getPairList().add(new Pair<>(goal, pattern));
			}
		}
		
		patternListOutput.deliver(outputList);
		axiomListOutput.deliver(axiomList);
	}
	
	
	// make the rule safe: every head variable not bound in the body gets a domain atom in the body.
	private static LogicalRule makeSafe(LogicalRule rule) {
		for (int i = 0; i < rule.head.size(); i++) {
			for (int j = 0; j < rule.head.get(i).arguments.length; j++) {
				if (rule.head.get(i).arguments[j].startsWith("?") && !foundVar(rule.head.get(i).arguments[j], rule.body))
					rule.body.add(new Literal(RelationStore.DOMAIN, rule.head.get(i).arguments[j]));
			}
		}
		return rule;
	}

	
	/**
	 * An occurrence inside an inequality atom does not count, so a variable seen only in an
	 * inequality still gets a domain atom.
	 */
	private static boolean foundVar(String var, List<Literal> body) {
		for (int i = 0; i < body.size(); i++) {
			if (body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI))
				continue;
			for (int j = 0; j < body.get(i).arguments.length; j++)
				if (var.equals(body.get(i).arguments[j]))
					return true;
		}
		return false;
	}

	
	/**
	 * Returns false for any atom with more than two arguments or a non-variable argument. It also
	 * returns false when an atom's arity disagrees with an earlier p2iMap entry, that is, a unary
	 * predicate already mapped to -1 or a binary one mapped to a class index. On first sight, a
	 * predicate whose full IRI or fragment names a known class takes that class index; otherwise a
	 * binary predicate gets -1 and a unary one gets a new class index appended to c2iMap.
	 */
	private static boolean validRule(LogicalRule rule, Map<IRI, Integer> p2iMap, Map<String, Integer> c2iMap) {
		for (Literal lit : rule.head) {
			if (lit.arguments.length > 2)
				return false;
			Integer cid = p2iMap.get(lit.predicate);
			if (cid == null) { // has not appeared before.
				String fragment = lit.predicate.getFragment();
				cid = c2iMap.get(lit.predicate.toString());
				if (cid == null && fragment != null)
					cid = c2iMap.get(fragment);
				if (cid != null)
					p2iMap.put(lit.predicate, cid);
				else if (lit.arguments.length == 2)
					p2iMap.put(lit.predicate, -1);
				else {
					p2iMap.put(lit.predicate, c2iMap.size());
					if (fragment != null)
						c2iMap.put(fragment, c2iMap.size());
					else
						c2iMap.put(lit.predicate.toString(), c2iMap.size());
				}
			}
			else if (lit.arguments.length == 1 && cid < 0)
				return false;
			else if (lit.arguments.length == 2 && cid >= 0)
				return false;
			for (int i = 0; i < lit.arguments.length; i++) {
				if (!lit.arguments[i].startsWith("?"))
					return false;
			}
		}
		// Body atoms follow the same rules as head atoms, except that inequality atoms are skipped
		// entirely and so never enter p2iMap.
		for (Literal lit : rule.body) {
			if (lit.predicate.equals(OWL2Rule.NOT_EQUAL_IRI))
				continue;
			if (lit.arguments.length > 2)
				return false;
			Integer cid = p2iMap.get(lit.predicate);
			if (cid == null) { // first-time occurrence
				String fragment = lit.predicate.getFragment();
				cid = c2iMap.get(lit.predicate.toString());
				if (cid == null && fragment != null)
					cid = c2iMap.get(fragment);
				if (cid != null)
					p2iMap.put(lit.predicate, cid);
				else if (lit.arguments.length == 2)
					p2iMap.put(lit.predicate, -1);
				else {
					p2iMap.put(lit.predicate, c2iMap.size());
					if (fragment != null)
						c2iMap.put(fragment, c2iMap.size());
					else
						c2iMap.put(lit.predicate.toString(), c2iMap.size());
				}
			}
			else if (lit.arguments.length == 1 && cid < 0)
				return false;
			else if (lit.arguments.length == 2 && cid >= 0)
				return false;
			for (int i = 0; i < lit.arguments.length; i++) {
				if (!lit.arguments[i].startsWith("?"))
					return false;
			}
		}
		return true;
	}
	
}
