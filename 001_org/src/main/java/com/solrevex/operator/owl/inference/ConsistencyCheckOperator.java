/*
 * Checks each triple of the "triples" input against a set of OWL axioms, given a separate set of
 * triples taken as true. The axioms are translated into logical rules and filtered. Class
 * predicates are then rewritten as RDF_TYPE literals that carry encoded class ids, and every
 * relation is mapped to an integer id shared with the true triples. The true triples are loaded
 * into a RelationStore and propagated. If that succeeds, the state is committed and each input
 * triple is propagated on top of it and rolled back, which sets a 0/1 "consistent" attribute on a
 * clone of the input.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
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
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.semanticweb.owlapi.model.IRI;

public class ConsistencyCheckOperator extends Operator {

	private InputPort triples_input   = (InputPort) getInputPorts().createPort("triples");
	private InputPort truth_input     = (InputPort) getInputPorts().createPort("true triples");		
	private InputPort aioRules_input  = getInputPorts().createPort("axioms", OWLAxiomList.class);	
	private OutputPort triples_output = (OutputPort) getOutputPorts().createPort("triples");
	private OutputPort orig_output    = (OutputPort) getOutputPorts().createPort("original");

	public ConsistencyCheckOperator (OperatorDescription description) {
		super(description);
		// Both example-set inputs must carry head, tail and relation attributes, which doWork
		// later reads as special attributes.
		triples_input.addPrecondition(new ExampleSetPrecondition(triples_input, new String[0], 0, new String[0], 1, new String[]{"head", "tail", "relation"}));
		truth_input.addPrecondition(new ExampleSetPrecondition(truth_input, new String[0], 0, new String[0], 1, new String[]{"head", "tail", "relation"}));
		// Output metadata mirrors what doWork builds: the input's attributes plus an integer
		// "consistent" attribute.
		getTransformer().addRule(new ExampleSetPassThroughRule(triples_input, triples_output, SetRelation.EQUAL) {
			public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData emd) throws UndefinedParameterError {
				emd.addAttribute(new AttributeMetaData("consistent", Ontology.INTEGER)); return emd;
			}
		});
		getTransformer().addPassThroughRule(triples_input, orig_output);
	}
	
	public void doWork() throws OperatorException {
		OWLAxiomList axiomList = aioRules_input.getData(OWLAxiomList.class);
		
		// TRANSLATE
		List<LogicalRule> rules = new ArrayList<LogicalRule>();
		OWL2Rule.translateKernel(axiomList.getAxioms(), rules, true, false);
		int nDisj=0, nCons=0;
		for (LogicalRule rule : rules) {
			// An empty head counts as a constraint and more than one head literal as a disjunctive
			// rule; these counts only feed the log line.
			if (rule.head.size()==0) { nCons++; continue; } 
			if (rule.head.size()>1)    nDisj++;			
		}
		System.out.printf("Translated to %d rules (%d constraints and %d disjunctive rules).%n", rules.size(), nCons, nDisj);
			
		// GENERATE NEW DICTIONARIES FOR ENTITY AND RELATION IDS
		Map<String,Integer> e2iMap = new TreeMap<String, Integer>();
		Map<String,Integer> r2iMap = new TreeMap<String, Integer>();
		Map<String,Integer> c2iMap = new TreeMap<String, Integer>();
		
		// READ IN TRUTH SET & GENERATE ENCODED TRIPLES
		ExampleSet truth = truth_input.getData(ExampleSet.class);
		Attribute headAttr  = truth.getAttributes().getSpecial("head");
		Attribute tailAttr  = truth.getAttributes().getSpecial("tail");
		Attribute relAttr   = truth.getAttributes().getSpecial("relation");
		List<int[]> triples = new ArrayList<int[]>(truth.size());
		for (Example example : truth) {
			String head = example.getNominalValue(headAttr);
			String tail = example.getNominalValue(tailAttr);
			String rel  = example.getNominalValue(relAttr);
			Integer hid = e2iMap.get(head);
			if (hid==null) { hid = e2iMap.size(); e2iMap.put(head, hid); }
			Integer tid = e2iMap.get(tail);
			if (tid==null) { tid = e2iMap.size(); e2iMap.put(tail, tid); }
			Integer rid = r2iMap.get(rel);
			if (rid==null) { rid = r2iMap.size(); r2iMap.put(rel, rid); }
			// Stored as {head, relation, tail}, the argument order that store.add expects.
			triples.add(new int[]{hid, rid, tid});
		}
		// Entity ids are dense from 0 to size-1, so the map can be inverted into an array indexed
		// by id.
		String[] entities = new String[e2iMap.size()];
		for (Map.Entry<String,Integer> entry : e2iMap.entrySet())
			entities[entry.getValue()] = entry.getKey();
		System.out.printf("Read %d entities from the given set of true triples.%n", entities.length);
		
		// TRANSLATE RULES INTO BINARY FORM (ALL PREDICATES AND OBJECT PROPERTY ASSERTIONS ARE MAPPED INTO IDS)
		Map<IRI,Integer> predMap = new HashMap<IRI, Integer>();
		List<LogicalRule> finalRules = new ArrayList<LogicalRule>();
		int nConstraints = 0;
		for (LogicalRule r : rules) {
			// validRule also registers predicates in predMap and c2iMap as it goes, so entries may
			// remain from rules it later rejects.
			if (validRule(r,predMap,c2iMap)) {
								
				// CONVERT TO BINARY FORM
				LogicalRule binRule = new LogicalRule();
				for (int i=0; i<r.body.size(); i++) {
					if (!r.body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) {
						// Unboxing cannot fail here because validRule registered every
						// non-inequality body predicate. A class gets an id of 0 or more, a binary
						// relation gets -1.
						int cid = predMap.get(r.body.get(i).predicate);
						// A class literal C(?x) becomes RDF_TYPE(?x, -1-cid), so class 0 is
						// written "-1" and class 2 is written "-3". Binary literals pass through
						// unchanged.
						if (cid>=0)
							binRule.body.add(new Literal(RelationStore.RDF_TYPE, new String[]{r.body.get(i).arguments[0], String.valueOf(-1-cid)}));
						else binRule.body.add(r.body.get(i));
					} else {	
						binRule.body.add(r.body.get(i));
					}
				}
				for (int i=0; i<r.head.size(); i++) {
					int cid = predMap.get(r.head.get(i).predicate);
					if (cid>=0)
						binRule.head.add(new Literal(RelationStore.RDF_TYPE, new String[]{r.head.get(i).arguments[0], String.valueOf(-1-cid)}));
					else binRule.head.add(r.head.get(i));
				}
				// makeSafe only extends the body, so the head size checked on the next line is
				// unaffected.
				finalRules.add(makeSafe(binRule));
				if (binRule.head.size()==0) nConstraints++;
			}
		}
		// The array is indexed by class id; relations (value -1) are skipped, and IRIs sharing a
		// class id overwrite each other.
		IRI[] classes = new IRI[c2iMap.size()];
		for (Map.Entry<IRI,Integer> entry : predMap.entrySet())
			if (entry.getValue()>=0)
				classes[entry.getValue()] = entry.getKey();
		System.out.printf("Translated to %d final rules including %d constraints.%n", finalRules.size(), nConstraints);
		System.out.printf("Retrieved %d classes from final rules.%n", classes.length);
				
		// GENERATE NEW DICTIONARY FOR RELATIONS AND UPDATE RULES
		Map<IRI,Integer> finalMap = new HashMap<IRI, Integer>();
		for (LogicalRule r : finalRules) {
			for (int i=0; i<r.head.size(); i++) {
				String frag = r.head.get(i).predicate.getFragment();
				Integer idx = r2iMap.get(r.head.get(i).predicate.toString());
				if (idx==null && frag!=null) idx = r2iMap.get(frag);
				if (idx!=null)
					finalMap.put(r.head.get(i).predicate, idx);
				else {
					// The new id is read from r2iMap.size() before the put, so finalMap and r2iMap
					// agree on it. The key stored is the fragment when one exists.
					finalMap.put(r.head.get(i).predicate, r2iMap.size());
					if (frag!=null) r2iMap.put(frag, r2iMap.size());
					else r2iMap.put(r.head.get(i).predicate.toString(), r2iMap.size());
				}
			}
			for (int i=0; i<r.body.size(); i++) {
				// Inequality and DOMAIN literals are not stored relations, so they get no id;
				// DOMAIN literals come from makeSafe.
				if (!r.body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI) && !r.body.get(i).predicate.equals(RelationStore.DOMAIN)) {
					// Here we use the fragment representation to tackle the duplicates prefix representations
					String frag = r.body.get(i).predicate.getFragment();
					Integer idx = r2iMap.get(r.body.get(i).predicate.toString());
					if (idx==null && frag!=null) idx = r2iMap.get(frag);
					if (idx!=null)
						finalMap.put(r.body.get(i).predicate, idx);
					else {
						finalMap.put(r.body.get(i).predicate, r2iMap.size());
						if (frag!=null) r2iMap.put(frag, r2iMap.size());
						else r2iMap.put(r.body.get(i).predicate.toString(), r2iMap.size());
					}
				}
			}
		}			
		// Sized by r2iMap, so truth-set relations that no rule uses leave null slots.
		IRI[] relations = new IRI[r2iMap.size()];
		for (Map.Entry<IRI,Integer> entry : finalMap.entrySet())
			relations[entry.getValue()] = entry.getKey();
		System.out.printf("Retrieved %d relations from final rules.%n", relations.length);
		
		// GENERATE NEW OUTPUT EXAMPLE SET
		ExampleSet aio = triples_input.getData(ExampleSet.class);
		// The "consistent" attribute is added through the clone, and the input set itself is
		// delivered unchanged on the "original" port.
		ExampleSet output = (ExampleSet)aio.clone();
		Attribute consAttr = AttributeFactory.createAttribute("consistent", Ontology.INTEGER);
		output.getExampleTable().addAttribute(consAttr);
		output.getAttributes().addRegular(consAttr);
		
		// CREATE RELATIONAL STORE
		RelationStore store = new RelationStore(finalRules, finalMap, relations, entities.length);
		for (int[] triple : triples)
			store.add(triple[0], triple[1], triple[2]);
		
		// The truth set alone is propagated first; a false result means it already violates the
		// rules.
		if (store.loopPropagation()) {		
		
			// COMMIT THE TRUTH SET
			store.commit();	
			
			// Attributes are looked up again on the output set, because the earlier ones belong to
			// the truth set.
			headAttr  = output.getAttributes().getSpecial("head");
			tailAttr  = output.getAttributes().getSpecial("tail");
			relAttr   = output.getAttributes().getSpecial("relation");
			// TEST ALL INPUT TRIPLES
			for (Example example : output) {
				checkForStop();
				String head = example.getNominalValue(headAttr);
				String tail = example.getNominalValue(tailAttr);
				String rel  = example.getNominalValue(relAttr);
				// These lookups never insert. An unknown head, tail or relation leaves consistent
				// at true (1) and only logs a warning.
				Integer hid = e2iMap.get(head);
				Integer tid = e2iMap.get(tail);
				Integer rid = r2iMap.get(rel);
				boolean consistent = true;
				if (hid!=null && tid!=null && rid!=null) {
					// Each candidate is propagated on top of the committed truth state. The
					// rollback that follows restores that state, so no candidate influences the
					// next.
					consistent = store.loopPropagation(hid, rid, tid);
					store.rollback();
				} else {
					if (hid==null) logWarning("The head "+head+" does not exist in the relation store.");
					if (tid==null) logWarning("The tail "+tail+" does not exist in the relation store.");
					if (rid==null) logWarning("The relation "+rel+" does not exist in the relation store.");					
				}
				example.setValue(consAttr, consistent?1:0);
			}
			
		} else {
			
			// When the truth set is inconsistent, every triple is marked 0 without being tested.
			store.rollback();
			logWarning("The truth set is already inconsistent with the given set of OWL axioms.");
			for (Example example : output)
				example.setValue(consAttr, 0);
			
		}
		
		triples_output.deliver(output);
		orig_output.deliver(aio);
	}
	
	/**
	 * Adds a DOMAIN(?v) body literal for each head variable not bound in the body and returns the
	 * same rule object. For example, head R(?x,?y) with body A(?x) gains DOMAIN(?y). A variable
	 * repeated in the head is added once, because the new DOMAIN literal binds it for the next
	 * check.
	 */
	private static LogicalRule makeSafe(LogicalRule r) {
		for (int i=0; i<r.head.size(); i++) 
			for (int j=0; j<r.head.get(i).arguments.length; j++) 
				if (r.head.get(i).arguments[j].startsWith("?")) {
					if (!foundVar(r.head.get(i).arguments[j], r.body))
						r.body.add(new Literal(RelationStore.DOMAIN, new String[]{r.head.get(i).arguments[j]}));
				}
		return r;
	}
	/**
	 * Inequality literals are skipped because they do not bind a variable.
	 */
	private static boolean foundVar(String var, List<Literal> body) {
		for (int i=0; i<body.size(); i++) {
			if (body.get(i).predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) continue;
			for (int j=0; j<body.get(i).arguments.length; j++)
				if (var.equals(body.get(i).arguments[j]))
					return true;
		}
		return false;
	}
	/**
	 * Rejects a rule if any literal has more than two arguments or any non-variable argument. It
	 * also rejects a predicate whose arity conflicts with its earlier registration, where unary
	 * predicates hold class ids of 0 or more and binary predicates hold -1. New class predicates
	 * are looked up in c2iMap by full IRI string, then by fragment, so two IRIs with the same
	 * fragment share one class id.
	 */
	private static boolean validRule(LogicalRule r, Map<IRI,Integer> predMap, Map<String,Integer> c2iMap) {
		for (Literal lit : r.head) {
			if (lit.arguments.length>2) return false;
			Integer cid = predMap.get(lit.predicate);
			if (cid==null) {
				String frag = lit.predicate.getFragment();
				cid = c2iMap.get(lit.predicate.toString());
				if (cid==null && frag!=null) cid = c2iMap.get(frag);
				if (cid!=null) 
					predMap.put(lit.predicate, cid);
				else {
					if (lit.arguments.length==2) 
						predMap.put(lit.predicate, -1);
					else {
						// The class id is the map size taken before insertion, keyed by fragment
						// when one exists.
						predMap.put(lit.predicate, c2iMap.size());
						if (frag!=null) c2iMap.put(frag, c2iMap.size());
						else c2iMap.put(lit.predicate.toString(), c2iMap.size());
					}
				}
			} else {
				// An already registered predicate used with the other arity invalidates the rule.
				if (lit.arguments.length==1 && cid<0)  return false;
				if (lit.arguments.length==2 && cid>=0) return false;
			}
			for (int i=0; i<lit.arguments.length; i++)
				if (!lit.arguments[i].startsWith("?"))
					return false;
		}
		for (Literal lit : r.body) {
			// Inequality literals are skipped entirely, including the check for variable-only
			// arguments.
			if (lit.predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) continue;
			if (lit.arguments.length>2) return false;
			Integer cid = predMap.get(lit.predicate);
			if (cid==null) {
				String frag = lit.predicate.getFragment();
				cid = c2iMap.get(lit.predicate.toString());
				if (cid==null && frag!=null) cid = c2iMap.get(frag);
				if (cid!=null)
					predMap.put(lit.predicate, cid);
				else {
					if (lit.arguments.length==2) 
						predMap.put(lit.predicate, -1);
					else {
						// New unary body predicates are registered exactly as head predicates are,
						// so ids are shared between heads and bodies.
						predMap.put(lit.predicate, c2iMap.size());
						if (frag!=null) c2iMap.put(frag, c2iMap.size());
						else c2iMap.put(lit.predicate.toString(), c2iMap.size());
					}
				}
			} else {
				if (lit.arguments.length==1 && cid<0)  return false;
				if (lit.arguments.length==2 && cid>=0) return false;
			}
			for (int i=0; i<lit.arguments.length; i++)
				if (!lit.arguments[i].startsWith("?"))
					return false;
		}
		return true;
	}
}
