/*
 * Computes the completion of a set of head, relation and tail triples under rules derived from OWL
 * axioms. doWork translates the axioms into logical rules and keeps only rules whose literals are
 * all binary over variables. Rules with no body get DOMAIN literals, and constraints become
 * negation rules when the negative port is connected. It then numbers entities and relations,
 * aligns rule predicates with the input relation names by full IRI or by fragment, loads the
 * triples into a RelationStore, propagates and reads back every stored triple. Triples whose
 * relation ends in the negation suffix go, with the suffix stripped, to the negative output, all
 * others to the positive output, and the input is passed through.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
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
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.semanticweb.owlapi.model.IRI;

public class RBoxCompletionOperator extends Operator {
	
	private static final String PARAMETER_HEAD_ATTRIBUTE = "head_attribute";
	private static final String PARAMETER_TAIL_ATTRIBUTE = "tail_attribute";
	private static final String PARAMETER_RELATION_ATTRIBUTE = "relation_attribute";
	
	private InputPort tripleSetInput = getInputPorts().createPort("triple set", ExampleSet.class);
	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);
	/**
	 * The two triple outputs declare no type; their metadata comes only from the rules added in
	 * the constructor.
	 */
	private OutputPort ptripleSetOutput = getOutputPorts().createPort("positive triple set");
	private OutputPort ntripleSetOutput = getOutputPorts().createPort("negative triple set");
	private OutputPort originalOutput = getOutputPorts().createPort("original");
	
	/**
	 * Appended to a predicate IRI to name a derived negated relation; the output step splits the
	 * completion on whether a relation name ends with it.
	 */
	private static final String NEGATION_SUFFIX = "_negation_";
	
	public RBoxCompletionOperator(OperatorDescription description) {
		super(description);
		
		// Copies the name and value type of each configured attribute that the input metadata
		// contains, so downstream operators see the same three columns before execution; an
		// undefined parameter leaves the metadata without them.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(ptripleSetOutput) {

			@Override
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				MetaData md = tripleSetInput.getMetaData();
				
				if ((md != null) && (md instanceof ExampleSetMetaData)) {
					ExampleSetMetaData emd = (ExampleSetMetaData) md;
					
					try {
						AttributeMetaData amd = emd.getAttributeByName(getParameterAsString(PARAMETER_HEAD_ATTRIBUTE));
						
						if (amd != null) {
							metaData.addAttribute(new AttributeMetaData(amd.getName(), amd.getValueType()));
						}
						
						amd = emd.getAttributeByName(getParameterAsString(PARAMETER_TAIL_ATTRIBUTE));
						
						if (amd != null) {
							metaData.addAttribute(new AttributeMetaData(amd.getName(), amd.getValueType()));
						}
						
						amd = emd.getAttributeByName(getParameterAsString(PARAMETER_RELATION_ATTRIBUTE));
						
						if (amd != null) {
							metaData.addAttribute(new AttributeMetaData(amd.getName(), amd.getValueType()));
						}
					} catch (UndefinedParameterError e) {
						e.printStackTrace();
					}
				}
				
				return metaData;
			}
		});
		
		// Same metadata rule as above, applied to the negative output.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(ntripleSetOutput) {

			@Override
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				MetaData md = tripleSetInput.getMetaData();
				
				if ((md != null) && (md instanceof ExampleSetMetaData)) {
					ExampleSetMetaData emd = (ExampleSetMetaData) md;
					
					try {
						AttributeMetaData amd = emd.getAttributeByName(getParameterAsString(PARAMETER_HEAD_ATTRIBUTE));
						
						if (amd != null) {
							metaData.addAttribute(new AttributeMetaData(amd.getName(), amd.getValueType()));
						}
						
						amd = emd.getAttributeByName(getParameterAsString(PARAMETER_TAIL_ATTRIBUTE));
						
						if (amd != null) {
							metaData.addAttribute(new AttributeMetaData(amd.getName(), amd.getValueType()));
						}
						
						amd = emd.getAttributeByName(getParameterAsString(PARAMETER_RELATION_ATTRIBUTE));
						
						if (amd != null) {
							metaData.addAttribute(new AttributeMetaData(amd.getName(), amd.getValueType()));
						}
					} catch (UndefinedParameterError e) {
						e.printStackTrace();
					}
				}
				
				return metaData;
			}
		});
		
		getTransformer().addPassThroughRule(tripleSetInput, originalOutput);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		// value type 1: nominal attributes only
		types.add(new ParameterTypeAttribute(PARAMETER_HEAD_ATTRIBUTE, 
				"The name of the attribute that stores the names of the head entities in the triple set.", tripleSetInput, false, false, new int[] { 1 }));
		types.add(new ParameterTypeAttribute(PARAMETER_TAIL_ATTRIBUTE, 
				"The name of the attribute that stores the names of the tail entities in the triple set.", tripleSetInput, false, false, new int[] { 1 }));
		types.add(new ParameterTypeAttribute(PARAMETER_RELATION_ATTRIBUTE, 
				"The name of the attribute that stores the names of the relations in the triple set.", tripleSetInput, false, false, new int[] { 1 }));
		
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		//
		// Translate all axioms to logical rules and constraints
		//
		OWLAxiomList axiomList = axiomListInput.getData(OWLAxiomList.class);
		List<LogicalRule> rules = new ArrayList<LogicalRule>();
		
		OWL2Rule.translateKernel(axiomList.getAxioms(), rules, true, false);
		
		//
		// Logging
		//
		int nDisj = 0;
		// Counted only for the log line: an empty head marks a constraint, more than one head
		// literal a disjunctive rule.
		int nCons = 0;
		
		for (LogicalRule rule : rules) {
			if (rule.head.size() == 0) {
				nCons++;
			} else if (rule.head.size() > 1) {
				nDisj++;
			}
		}
		
		System.out.printf("Translated to %d rules (%d constraints and %d disjunctive rules).%n", 
				rules.size(), nCons, nDisj); 
		
		List<LogicalRule> finalRules = new ArrayList<LogicalRule>();
		
		//
		// Find negation-as-failure semantics
		//
		for (LogicalRule rule : rules) {
			// Rules failing validRule are dropped without notice. The empty-head test comes first,
			// so a rule with empty head and body goes to generateNegationRules and yields nothing.
			if (validRule(rule)) {
				if (rule.head.size() == 0) {
					// Negation rules are built only when someone consumes them, so with the port
					// unconnected no suffixed relations enter the completion.
					if (ntripleSetOutput.isConnected()) {
						finalRules.addAll(generateNegationRules(rule.body));
					}
				} else if (rule.body.size() == 0) {
					finalRules.add(makeSafe(rule));
				} else if (rule.head.size() > 0) {
					// At this point the head is always non-empty, so every rule with both head and
					// body is kept as it stands.
					finalRules.add(rule);
				}
			}
		}
		
		System.out.printf("Translated to %d final rules.%n", finalRules.size());
		
		ExampleSet tripleSet = tripleSetInput.getData(ExampleSet.class);
		Attribute headAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_HEAD_ATTRIBUTE));
		Attribute tailAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_TAIL_ATTRIBUTE));
		Attribute relationAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_RELATION_ATTRIBUTE));
		// Indices are assigned in first-seen order through size() at insertion, so they run
		// densely from zero even though TreeMap iterates in sorted order; the arrays below invert
		// them. Example: triples (a,r,b), (b,s,a) give a→0, b→1 and r→0, s→1.
		Map<String, Integer> e2iMap = new TreeMap<String, Integer>();
		Map<String, Integer> r2iMap = new TreeMap<String, Integer>();
		
		for (Example example : tripleSet) {
			String head = example.getNominalValue(headAttr);
			String tail = example.getNominalValue(tailAttr);
			String relation = example.getNominalValue(relationAttr);
			
			if (!e2iMap.containsKey(head)) {
				e2iMap.put(head, e2iMap.size());
			}
			
			if (!e2iMap.containsKey(tail)) {
				e2iMap.put(tail, e2iMap.size());
			}
			
			if (!r2iMap.containsKey(relation)) {
				r2iMap.put(relation, r2iMap.size());
			}
		}
		
		String[] entities = new String[e2iMap.size()];
		
		for (Map.Entry<String, Integer> entry : e2iMap.entrySet()) {
			entities[entry.getValue()] = entry.getKey();
		}
		
		System.out.printf("Read %d entities from the input triple set.%n", entities.length);
		
		String[] relas = new String[r2iMap.size()];
		
		for (Map.Entry<String, Integer> entry : r2iMap.entrySet()) {
			relas[entry.getValue()] = entry.getKey();
		}
		
		System.out.printf("Read %d relations from the input triple set.%n", relas.length);
		
		// A rule predicate that matches an input relation name, by full IRI string or else by IRI
		// fragment, reuses that index. Any other predicate gets a new index counting up from
		// r2iMap.size(). Example: input relations r→0 and s→1, plus rule predicates with fragment
		// r and an unknown p, give r→0 and p→2. relations then has length 3, and slot 1 stays null
		// unless a rule mentions s.
		int count = r2iMap.size();
		boolean useFragment = false;
		Map<IRI, Integer> finalMap = new HashMap<IRI, Integer>();
		
		for (LogicalRule rule : finalRules) {
			for (int i = 0; i < rule.head.size(); i++) {
				Integer index = r2iMap.get(rule.head.get(i).predicate.toString());
				
				if (index == null) {
					index = r2iMap.get(rule.head.get(i).predicate.getFragment());
					
					if (index != null) {
						// Records that at least one predicate matched by fragment; the positive
						// output then names rule-only relations by fragment too.
						useFragment = true;
					}
				}
				
				if (index != null) {
					finalMap.put(rule.head.get(i).predicate, index);
				} else if (!finalMap.containsKey(rule.head.get(i).predicate)) {
					finalMap.put(rule.head.get(i).predicate, count++);
				}
			}
			
			for (int i = 0; i < rule.body.size(); i++) {
				// Inequality and DOMAIN literals are skipped here, so they get no index and no
				// slot in relations.
				if (!rule.body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI) && !rule.body.get(i).predicate.equals(RelationStore.DOMAIN)) {
					Integer index = r2iMap.get(rule.body.get(i).predicate.toString());
					
					if (index == null) {
						index = r2iMap.get(rule.body.get(i).predicate.getFragment());
						
						if (index != null) {
							useFragment = true;
						}
					}
					
					if (index != null) {
						finalMap.put(rule.body.get(i).predicate, index);
					} else if (!finalMap.containsKey(rule.body.get(i).predicate)) {
						finalMap.put(rule.body.get(i).predicate, count++);
					}
				}
			}
		}
		
		IRI[] relations = new IRI[count];
		
		for (Map.Entry<IRI, Integer> entry : finalMap.entrySet()) {
			relations[entry.getValue()] = entry.getKey();
		}
		
		System.out.printf("Retrieved %d relations from final rules.%n", relations.length);
		
		// The store is sized by the entity count; input triples use r2iMap indices, which agree
		// with finalMap for every predicate aligned above.
		RelationStore store = new RelationStore(finalRules, finalMap, relations, entities.length);
		
		count = 0;
		
		// Second pass over the same ExampleSet. Every name was indexed in the first pass, so these
		// lookups cannot miss, and count now tallies only the triples for which add returns true.
		for (Example example : tripleSet) {
			String head = example.getNominalValue(headAttr);
			String tail = example.getNominalValue(tailAttr);
			String relation = example.getNominalValue(relationAttr);
			int h = e2iMap.get(head);
			int t = e2iMap.get(tail);
			int r = r2iMap.get(relation);
			
			if (store.add(h, r, t)) {
				count++;
			}
		}
		
		store.commit();
		
		System.out.printf("Read %d triples from the input triple set.%n", count);
		
		store.loopPropagation();
		store.commit();
		
		// Each row is read below as head entity, relation index, tail entity.
		int[][] triples = store.getAllTriples();
		
		System.out.printf("Computed %d triples in the completion.%n", triples.length);
		
		//
		// Create and add the instances to the positive example set.
		//
		headAttr = AttributeFactory.createAttribute(headAttr.getName(), headAttr.getValueType());
		// Fresh attributes with the input names and value types give the output its own nominal
		// mappings, so mapString fills those instead of the input set's mappings.
		tailAttr = AttributeFactory.createAttribute(tailAttr.getName(), tailAttr.getValueType());
		relationAttr = AttributeFactory.createAttribute(relationAttr.getName(), relationAttr.getValueType());
		
		MemoryExampleTable table = new MemoryExampleTable(new Attribute[] { headAttr, tailAttr, relationAttr });
		
		for (int i = 0; i < triples.length; i++) {
			// An index below relas.length is an input relation and keeps its input name. A higher
			// index exists only in rules and is named by IRI fragment when useFragment is set,
			// else by full IRI. A null fragment falls back to the full IRI.
			String rel = (triples[i][1] < relas.length ? relas[triples[i][1]] : (useFragment ? relations[triples[i][1]].getFragment() : relations[triples[i][1]].toString()));
			
			if (rel == null) {
				rel = relations[triples[i][1]].toString();
			}
			
			if (!rel.endsWith(NEGATION_SUFFIX)) {			
				double[] row = new double[3];
				
				row[0] = headAttr.getMapping().mapString(entities[triples[i][0]]);
				row[1] = tailAttr.getMapping().mapString(entities[triples[i][2]]);
				row[2] = relationAttr.getMapping().mapString(rel);
				
				table.addDataRow(new DoubleArrayDataRow(row));
			}
		}
		
		ptripleSetOutput.deliver(table.createExampleSet());
		
		//
		// Create and add the instances to the negative example set.
		//
		if (ntripleSetOutput.isConnected()) {
			// Recreated again so the negative set gets mappings of its own, separate from the
			// positive set's.
			headAttr = AttributeFactory.createAttribute(headAttr.getName(), headAttr.getValueType());
			tailAttr = AttributeFactory.createAttribute(tailAttr.getName(), tailAttr.getValueType());
			relationAttr = AttributeFactory.createAttribute(relationAttr.getName(), relationAttr.getValueType());
			
			table = new MemoryExampleTable(new Attribute[] { headAttr, tailAttr, relationAttr });

			for (int i = 0; i < triples.length; i++) {
				// Rule-only relations are always named by full IRI here, which is how
				// generateNegationRules built the suffixed names, so endsWith finds them. prefix
				// then strips the suffix, turning a name ending in r_negation_ into one ending in
				// r.
				String rel = (triples[i][1] < relas.length ? relas[triples[i][1]] : relations[triples[i][1]].toString());
				
				if (rel.endsWith(NEGATION_SUFFIX)) {			
					double[] row = new double[3];
					
					row[0] = headAttr.getMapping().mapString(entities[triples[i][0]]);
					row[1] = tailAttr.getMapping().mapString(entities[triples[i][2]]);
					row[2] = relationAttr.getMapping().mapString(prefix(rel));
					
					table.addDataRow(new DoubleArrayDataRow(row));
				}
			}
			
			ntripleSetOutput.deliver(table.createExampleSet());
		}
		
		originalOutput.deliver(tripleSet);	
	}
	
	// Transforms the input rule into a safe rule
	private static LogicalRule makeSafe(LogicalRule rule) {
		// Used only for rules with an empty body. It copies the head and adds one DOMAIN literal
		// for each head variable not yet in the body. Because the growing body is searched, a
		// repeated variable is added once. Example: head R(?x,?y), S(?y,?z) gives body DOMAIN(?x),
		// DOMAIN(?y), DOMAIN(?z).
		LogicalRule newRule = new LogicalRule();
		
		newRule.head.addAll(rule.head);
		
		for (int i = 0; i < rule.head.size(); i++) {
			for (int j = 0; j < rule.head.get(i).arguments.length; j++) {
				if (!foundVariable(rule.head.get(i).arguments[j], newRule.body)) {
					newRule.body.add(new Literal(RelationStore.DOMAIN, new String[] { rule.head.get(i).arguments[j] }));
				}
			}
		}
		
		return newRule;
	}
	
	/**
	 * Precondition: uri ends with NEGATION_SUFFIX; the only caller checks endsWith first, and a
	 * string shorter than the suffix would make substring throw.
	 */
	private static String prefix(String uri) {
		return uri.substring(0, uri.length() - NEGATION_SUFFIX.length());
	}
	
	// Transforms the input list of literals into a set of negation-as-failure rules
	private static List<LogicalRule> generateNegationRules(List<Literal> atoms) {
		// Each atom of the constraint body that is not an inequality yields one rule. Its head is
		// that atom under the suffixed predicate, and its body holds all other atoms, inequalities
		// included. Example: body R(?x,?y), S(?y,?z) gives R_negation_(?x,?y) :- S(?y,?z),
		// DOMAIN(?x) and S_negation_(?y,?z) :- R(?x,?y), DOMAIN(?z).
		List<LogicalRule> result = new ArrayList<LogicalRule>(atoms.size());
		
		for (int i = 0; i < atoms.size(); i++) {
			if (!atoms.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) {
				LogicalRule rule = new LogicalRule();
				String headPred = atoms.get(i).predicate.toString() + NEGATION_SUFFIX;
				
				rule.head.add(new Literal(IRI.create(headPred), atoms.get(i).arguments));
				
				for (int j = 0; j < i; j++) {
					rule.body.add(atoms.get(j));
				}
				
				for (int j = i + 1; j < atoms.size(); j++) {
					rule.body.add(atoms.get(j));
				}
				
				//
				// Try to make the negation rules safe.
				//
				for (int j = 0; j < atoms.get(i).arguments.length; j++) {
					// Same binding step as makeSafe: each head variable absent from the remaining
					// atoms gets a DOMAIN literal.
					if (!foundVariable(atoms.get(i).arguments[j], rule.body)) {
						rule.body.add(new Literal(RelationStore.DOMAIN, new String[] { atoms.get(i).arguments[j] }));
					}
				}
				
				result.add(rule);
			}
		}
		
		return result;
	}
	
	// Returns true iff the input variable appears in the input set of literals.
	private static boolean foundVariable(String var, List<Literal> body) {
		// Inequality literals are ignored, so a variable that appears only in an inequality still
		// counts as missing and receives a DOMAIN literal.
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
	 * Returns true iff the input rule is a valid one in which each literal is
	 * a binary one.
	 */
	private static boolean validRule(LogicalRule rule) {
		// Rejects a rule as soon as any literal has an arity other than two or an argument not
		// starting with "?", that is, a constant. A rule with empty head and body passes.
		for (Literal lit : rule.head) {
			if (lit.arguments.length != 2) {
				return false;
			} else {
				for (int i = 0; i < lit.arguments.length; i++) {
					if (!lit.arguments[i].startsWith("?")) {
						return false;
					}
				}
			}
		}
		
		for (Literal lit : rule.body) {
			if (lit.arguments.length != 2) {
				return false;
			} else {
				for (int i = 0; i < lit.arguments.length; i++) {
					if (!lit.arguments[i].startsWith("?")) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
}
