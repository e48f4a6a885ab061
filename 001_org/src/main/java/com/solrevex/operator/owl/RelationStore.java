/*
 * Stores ground triples (source, relation index, target) over integer entities and derives new
 * ones by forward chaining over a list of LogicalRule, where a rule with an empty head acts as a
 * constraint whose match makes propagation return false. The constructor gives each predicate a
 * relation index; add puts a triple in a pending set, commit merges pending into committed, and
 * rollback discards pending. The loopPropagation methods drive add and propagate to a fixpoint
 * through a queue, while expandBindings is the backtracking matcher behind propagation, constraint
 * tests, queries and the backward search in computeReachableModule. That matcher reads its target
 * and mode from the cur* fields, so each entry point resets them first. The static subsumes
 * methods test, without touching any store, whether one conjunction of atoms maps onto another by
 * variable substitution.
 */
package com.solrevex.operator.owl;

import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.semanticweb.owlapi.model.IRI;

public class RelationStore {

	/**
	 * Pseudo-predicate for domain membership: in rule bodies it may have any arity, it is never
	 * looked up in the store, and when its first argument is unbound the matcher enumerates
	 * entities 0 to domainSize - 1.
	 */
	public static IRI DOMAIN = IRI.create("Herbrand:domain");
	/**
	 * Typing predicate; in propagate its second argument is read as a constant class id that must
	 * equal the triple's target.
	 */
	public static IRI RDF_TYPE = IRI.create("rdf:type");

	/**
	 * When true, each rule instance that fires is printed to standard output through
	 * printGroundRule.
	 */
	public static boolean DEBUG = false;
	
	/**
	 * Starting binding array for matches that begin with no variables bound.
	 */
	private static Pair<String, Integer>[] EMPTY_BINDING = new Pair[0];
	/**
	 * Orders every Set<int[]> built here, and so decides which triples or answers count as
	 * duplicates.
	 */
	private static IntArrayComparator comparator = new IntArrayComparator();
	
	/**
	 * Only rules that passed validRule; the constraints are the rules whose head is empty.
	 */
	private List<LogicalRule> rules;
	/**
	 * Indexed by relation index and created lazily on the first add; each maps a source to a pair
	 * whose first set holds committed targets and whose second holds targets added since the last
	 * commit or rollback.
	 */
	private Map<Integer, Pair<Set<Integer>, Set<Integer>>>[] relationMaps;
	/**
	 * Same layout keyed by target and holding sources, so the matcher can look up an atom whose
	 * only bound argument is the second.
	 */
	private Map<Integer, Pair<Set<Integer>, Set<Integer>>>[] inverseMaps;
	/**
	 * Relation index of each predicate, assigned 0, 1, 2, ... in order of first appearance.
	 */
	private Map<IRI, Integer> r2iMap;
	/**
	 * Inverse of r2iMap: relations[i] is the predicate with index i.
	 */
	private IRI[] relations;
	private int domainSize;
	
	/**
	 * Scratch state for expandBindings, set by each entry point before matching: where results go,
	 * the head to instantiate (set to null once a constraint matches, which stops the search), the
	 * variables to project in query mode, and the rule to print in debug mode.
	 */
	private Set<int[]> curOutput;
	private List<Literal> curHead;
	private String[] curVars;
	private LogicalRule curRule;
	
	/**
	 * Keeps the valid rules and numbers their predicates, head before body within each rule,
	 * skipping the not-equal predicate, which is tested by comparison rather than stored. Example:
	 * rules p(?x,?y) <- q(?x,?y) and r(?x,?y) <- q(?x,?z), s(?z,?y) give p=0, q=1, r=2, s=3. The
	 * maps start with one null slot per relation.
	 */
	public RelationStore(List<LogicalRule> rules, int domainSize) {
		this.domainSize = domainSize;
		this.rules = new ArrayList<LogicalRule>(rules.size());		
		r2iMap = new HashMap<IRI, Integer>();
		for (LogicalRule rule: rules) {
			if (!validRule(rule))
				continue;
			else
				this.rules.add(rule);
			for (Literal lit: rule.head) {
				if (!r2iMap.containsKey(lit.predicate))
					r2iMap.put(lit.predicate, r2iMap.size());
			}
			for (Literal lit: rule.body) {
				if (lit.predicate.equals(OWL2Rule.NOT_EQUAL_IRI))
					continue;
				if (!r2iMap.containsKey(lit.predicate))
					r2iMap.put(lit.predicate, r2iMap.size());
			}
		}		
		relationMaps = new Map[r2iMap.size()];
		inverseMaps = new Map[r2iMap.size()];
		relations = new IRI[r2iMap.size()];
		for (Map.Entry<IRI, Integer> entry: r2iMap.entrySet()) {
			relations[entry.getValue()] = entry.getKey();
		}		
	}
	
	 // Initialize relation and inverse maps to be empty, used for cloning
	public RelationStore(List<LogicalRule> finalRules, Map<IRI, Integer> finalMap, IRI[] relations, int domainSize) {
		// Shares the given list, map and array by reference, so the new store and the one it came
		// from see the same rules and relation numbering.
		this.relations = relations;
		this.domainSize = domainSize;
		rules = finalRules;
		r2iMap = finalMap;
		relationMaps = new Map[relations.length];
		inverseMaps = new Map[relations.length];
	}

	/**
	 * Returns the field itself, so changes made through it alter the relation lookups of this
	 * store.
	 */
	public Map<IRI, Integer> getRelationMap() {
		return r2iMap;
	}

	public IRI[] getRelations() {
		return relations;
	}

	/**
	 * The clone shares the rules and relation numbering but starts with no triples.
	 */
	public RelationStore cloneWithoutTriples() {
		return new RelationStore(rules, r2iMap, relations, domainSize);
	}

	/**
	 * Keeps only rules with a non-empty head, so the clone derives triples but no constraint can
	 * make its propagation fail.
	 */
	public RelationStore cloneWithoutTriplesNorConstraints() {
		List<LogicalRule> positiveRules = new ArrayList<LogicalRule>();
		for(LogicalRule rule: rules) {
			if (rule.head.size() > 0)
				positiveRules.add(rule);
		}
		return new RelationStore(positiveRules, r2iMap, relations, domainSize);
	}

	/**
	 * Accepts a rule only if every head atom and every non-DOMAIN body atom has exactly two
	 * arguments and every argument not starting with '?' parses as an int; getValue and the
	 * matcher rely on both. A rule failing the parse is also reported on standard output.
	 */
	private boolean validRule(LogicalRule rule) {
		for (Literal lit: rule.head) {
			if (lit.arguments.length != 2)
				return false;
			for (int i = 0; i < lit.arguments.length; i++) {
				if (lit.arguments[i].startsWith("?"))
					continue;
				try {
					Integer.parseInt(lit.arguments[i]);
				} catch (NumberFormatException e) {
					System.out.println("Error in parsing integers in " + rule.toString());
					return false;
				}				
			}
		}
		for (Literal lit: rule.body) {
			if (lit.arguments.length != 2 && !lit.predicate.equals(DOMAIN))
				return false;
			for (int i = 0; i < lit.arguments.length; i++) {
				if (lit.arguments[i].startsWith("?"))
					continue;
				try {
					Integer.parseInt(lit.arguments[i]);
				} catch (NumberFormatException e) {
					System.out.println("Error in parsing integers in " + rule.toString());
					return false;
				}				
			}
		}
		return true;
	}
	
	/**
	 * Records a triple as pending. Returns false and changes nothing when it is already committed
	 * or already pending; otherwise it enters the pending set of both the forward and inverse
	 * index and true is returned, which the propagation loops use to decide what to queue.
	 */
	public boolean add(int source, int relation, int target) {
		if (relationMaps[relation] == null) {
			relationMaps[relation] = new TreeMap<Integer, Pair<Set<Integer>, Set<Integer>>>();			
		}
		Pair<Set<Integer>, Set<Integer>> pair = relationMaps[relation].get(source);		
		if (pair == null) {
			pair = new Pair<Set<Integer>, Set<Integer>>(new TreeSet<Integer>(), new TreeSet<Integer>());
			relationMaps[relation].put(source, pair);
		}
		if (pair.getFirst().contains(target)) // Processed in last commit
			return false;
		if (!pair.getSecond().add(target)) // Already added in current cycle
			return false;
		// The inverse entry is written only after the forward add succeeded, so both indexes hold
		// the same pending triples.
		if (inverseMaps[relation] == null) {
			inverseMaps[relation] = new TreeMap<Integer, Pair<Set<Integer>, Set<Integer>>>();				
		}		
		pair = inverseMaps[relation].get(target);
		if (pair == null) {
			pair = new Pair<Set<Integer>, Set<Integer>>(new TreeSet<Integer>(), new TreeSet<Integer>());			
			inverseMaps[relation].put(target, pair);				
		}
		pair.getSecond().add(source);		
		return true;
	}
	
	public boolean tripleExists(int[] triple) {
		return tripleExists(triple[0], triple[1], triple[2]);
	}

	/**
	 * A triple counts as present whether committed or pending.
	 */
	public boolean tripleExists(int source, int relation, int target) {
		if (relationMaps[relation] == null) 
			return false;
		Pair<Set<Integer>, Set<Integer>> pair = relationMaps[relation].get(source);		
		if (pair == null) 
			return false;
		if (!pair.getFirst().contains(target) && !pair.getSecond().contains(target))
			return false;
		else
			return true;
	}
	
	/**
	 * True if e is a source or target of any stored triple, committed or pending.
	 */
	public boolean entityExists(int e) {
		for (int i = 0; i < relationMaps.length; i++) {
			if (relationMaps[i] != null && relationMaps[i].containsKey(e))
				return true;
		}
		for (int i = 0; i < inverseMaps.length; i++) {
			if (inverseMaps[i] != null && inverseMaps[i].containsKey(e))
				return true;
		}
		return false;
	}
	
	/**
	 * Makes every pending triple committed in both indexes; keys created by add stay in the maps
	 * with empty pending sets.
	 */
	public void commit() {
		for (int i = 0; i < relationMaps.length; i++) {
			if (relationMaps[i] == null)
				continue;
			for (Pair<Set<Integer>, Set<Integer>> pair: relationMaps[i].values()) {
				pair.getFirst().addAll(pair.getSecond());
				pair.getSecond().clear();
			}
		}
		for (int i = 0; i < inverseMaps.length; i++) {
			if (inverseMaps[i] == null)
				continue;
			for (Pair<Set<Integer>, Set<Integer>> pair: inverseMaps[i].values()) {
				pair.getFirst().addAll(pair.getSecond());
				pair.getSecond().clear();				
			}			
		}
	}
	
	/**
	 * Discards every pending triple and keeps the committed ones. Map keys created by the
	 * discarded adds remain with empty sets, so entityExists can still report such an entity
	 * afterwards.
	 */
	public void rollback() {
		for (int i = 0; i < relationMaps.length; i++) {
			if (relationMaps[i] == null)
				continue;
			for (Pair<Set<Integer>, Set<Integer>> pair: relationMaps[i].values()) {
				pair.getSecond().clear();
			}
		}
		for (int i = 0; i < inverseMaps.length; i++) {
			if (inverseMaps[i] == null)
				continue;
			for (Pair<Set<Integer>, Set<Integer>> pair: inverseMaps[i].values()) {
				pair.getSecond().clear();				
			}			
		}
	}

	/**
	 * Incremental step for a triple just added: finds each rule body atom that can match it, binds
	 * that atom's arguments to source and target, and matches the rest of the body against the
	 * store, adding instantiated head triples to output. Returns false as soon as a rule with an
	 * empty head matches, leaving output partly filled and the later rules untried.
	 */
	public boolean propagate(int source, int relation, int target, Set<int[]> output) {
		for (LogicalRule rule: rules) {
			for (Literal lit: rule.body) {
				if (lit.predicate.equals(OWL2Rule.NOT_EQUAL_IRI) || lit.predicate.equals(DOMAIN))
					continue;
				// Body atoms of another relation cannot match this triple.
				if (r2iMap.get(lit.predicate) != relation)
					continue; // Different relation
				// An atom such as p(?x,?x) only matches a triple whose source equals its target.
				if (lit.arguments[0].equals(lit.arguments[1]) && source != target)
					continue;
				// For rdf:type the class is a constant in the rule, so only the source is bound:
				// atom rdf:type(?x, 7) matches triple (3, rdf:type, 7) with ?x = 3 and is skipped
				// for (3, rdf:type, 8).
				if (lit.predicate.equals(RDF_TYPE) && Integer.parseInt(lit.arguments[1]) != target)
					continue;
				Pair<String, Integer>[] bindings = new Pair[lit.predicate.equals(RDF_TYPE)? 1: 2];
				bindings[0] = new Pair<String, Integer>(lit.arguments[0], source);
				if (!lit.predicate.equals(RDF_TYPE))
					bindings[1] = new Pair<String, Integer>(lit.arguments[1], target);
				// With a single body atom no join is needed; the lookup below re-checks the triple
				// through the atom, which also rejects a disagreeing constant. E.g. body p(5,?y)
				// with triple (6, p, 9): s is parsed as 5, and unless 9 is a target of 5 the rule
				// is skipped.
				if (rule.body.size() == 1) { // One body atom only
					int r = r2iMap.get(rule.body.get(0).predicate);
					if (relationMaps[r] == null)
						continue;
					int s = getValue(rule.body.get(0).arguments[0], bindings);
					Pair<Set<Integer>, Set<Integer>> pair = relationMaps[r].get(s);
					if (pair == null)
						continue;
					int t = getValue(rule.body.get(0).arguments[1], bindings);
					if (!pair.getFirst().contains(t) && !pair.getSecond().contains(t))
						continue;
					// Its body now holds, so propagation fails.
					if (rule.head.size() == 0) {
						if (DEBUG)
							printGroundRule(rule, bindings);
						return false;
					} else {
						for (int i = 0; i < rule.head.size(); i++) {
							int[] triple = new int[3];
							triple[0] = getValue(rule.head.get(i).arguments[0], bindings);
							triple[1] = r2iMap.get(rule.head.get(i).predicate);
							triple[2] = getValue(rule.head.get(i).arguments[1], bindings);
							output.add(triple);
						}
						if (DEBUG)
							printGroundRule(rule, bindings);
					}
				} else {
					// Multi-atom bodies check constant arguments directly before joining.
					if (!lit.arguments[0].startsWith("?") && Integer.parseInt(lit.arguments[0]) != source)
						continue;
					if (!lit.arguments[1].startsWith("?") && Integer.parseInt(lit.arguments[1]) != target)
						continue;
					// Removes the matched atom by identity, so another atom equal to it still has
					// to be matched against the store.
					Literal[] atoms = new Literal[rule.body.size() - 1];
					int k = 0;
					for (Literal lit1: rule.body) {
						if (lit1 != lit)
							atoms[k++] = lit1;
					}
					// curVars null selects derivation mode, and curHead comes back null only if
					// this rule is a constraint whose body matched.
					curOutput = output;
					curHead = rule.head;
					curVars = null;
					if (DEBUG)
						curRule = rule;
					expandBindings(atoms, bindings);
					if (curHead == null)
						return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Prints the rule as head<-body with each argument replaced by its bound value or parsed
	 * constant; an unbound variable prints as Integer.MIN_VALUE.
	 */
	private void printGroundRule(LogicalRule rule, Pair<String, Integer>[] bindings) {
		if (rule.head.size() > 0) {
			Literal[] head = new Literal[rule.head.size()];
			for (int i = 0; i < head.length; i++) {
				String[] args = new String[rule.head.get(i).arguments.length];
				for (int j = 0; j < args.length; j++) {
					args[j] = String.valueOf(getValue(rule.head.get(i).arguments[j], bindings));					
				}
				head[i] = new Literal(rule.head.get(i).predicate, args);
			}			
			System.out.print(Literal.toString(head));
		}
		System.out.print("<-");
		if (rule.body.size() > 0) {
			Literal[] body = new Literal[rule.body.size()];
			for (int i = 0; i < body.length; i++) {
				String[] args = new String[rule.body.get(i).arguments.length];
				for (int j = 0; j < args.length; j++) {
					args[j] = String.valueOf(getValue(rule.body.get(i).arguments[j], bindings));					
				}
				body[i] = new Literal(rule.body.get(i).predicate, args);
			}
			System.out.print(Literal.toString(body));
		}		
		System.out.println();
	}

	/**
	 * Full pass: matches the whole body of each rule against every stored triple, committed and
	 * pending, adding head triples to output; returns false when any constraint body matches.
	 * loopPropagation() uses it as the seed.
	 */
	public boolean propagate(Set<int[]> output) {
		for (LogicalRule rule: rules) {
			Literal[] atoms = rule.body.toArray(new Literal[rule.body.size()]);
			curOutput = output;
			curHead = rule.head;
			curVars = null;
			if (DEBUG)
				curRule = rule;
			expandBindings(atoms, EMPTY_BINDING);
			if (curHead == null)
				return false;
		}
		return true;
	}
	
	/**
	 * True if the conjunction has at least one match in the store. The empty head list makes the
	 * first complete match set curHead to null, which also cuts the rest of the search short.
	 */
	public boolean isConstraintTriggered(Literal[] body) {
		curOutput = new TreeSet<int[]>(comparator);
		curHead = Collections.emptyList();
		curVars = null;
		curRule = null;
		expandBindings(body, EMPTY_BINDING);
		if (curHead == null) 
			return true;
		else
			return false;
	}
	
	/**
	 * Returns one int array per match of the query holding the values of vars in order; the fresh
	 * set drops matches whose projections the comparator treats as equal. A variable in vars that
	 * the query never binds yields Integer.MIN_VALUE in its slot.
	 */
	public Set<int[]> computeAllAnswers(Literal[] query, String[] vars) {
		curOutput = new TreeSet<int[]>(comparator);
		curHead = Collections.emptyList();
		curVars = vars;
		curRule = null;
		expandBindings(query, EMPTY_BINDING);
		return curOutput;
	}
	
	/**
	 * Backtracking join: picks one atom, extends the bindings with each way the store satisfies
	 * it, and recurses on the rest. bindings is never changed in place; each extension is a new
	 * array with the new variables appended, so sibling branches stay independent. At a full match
	 * it records a projected answer (curVars set), flags a matched constraint (empty curHead), or
	 * adds the instantiated head triples to curOutput.
	 */
	@SuppressWarnings("unchecked")
	private void expandBindings(Literal[] atoms, Pair<String, Integer>[] bindings) {
		// A matched constraint stops all remaining branches.
		if (curHead == null)
			return;
		if (atoms.length == 0) {
			if (curVars != null) { // Compute all answers, generate answer
				int[] answer = new int[curVars.length];
				for (int i = 0; i < curVars.length; i++) {
					answer[i] = getValue(curVars[i], bindings);
				}
				curOutput.add(answer);
				return;
			}
			if (curHead.size() == 0) {
				curHead = null;
				if (DEBUG && curRule != null)
					printGroundRule(curRule, bindings);
				return;
			} else {
				for (int i = 0; i < curHead.size(); i++) {
					int[] triple = new int[3];
					triple[0] = getValue(curHead.get(i).arguments[0], bindings);
					triple[1] = r2iMap.get(curHead.get(i).predicate);
					triple[2] = getValue(curHead.get(i).arguments[1], bindings);
					curOutput.add(triple);
				}
				if (DEBUG && curRule != null)
					printGroundRule(curRule, bindings);
				return;
			}			
		}
		// Picks the atom with the most bound arguments so the lookup uses the narrowest index;
		// constants count as bound. Not-equal atoms are passed over unless only not-equal atoms
		// are left, so they are tested only after the other atoms.
		int maxScore = -1;
		int index = -1;
		for (int i = 0; i < atoms.length; i++) {
			int score = 0;
			for (int j = 0; j < atoms[i].arguments.length; j++) {
				if (getValue(atoms[i].arguments[j], bindings) != Integer.MIN_VALUE)
					score++;
			}
			// Example: with ?x bound, atoms q(?x,?y), s(?y,?z), neq(?x,?z) score 1, 0 and 1; q is
			// chosen, since neq is passed over and a tie keeps the earlier atom.
			if (score > maxScore && (atoms.length == 1 || !atoms[i].predicate.equals(OWL2Rule.NOT_EQUAL_IRI)
					|| (index == -1 && i == atoms.length - 1))) {
				maxScore = score;
				index = i;
			}
		}
		// Copies every atom except the chosen one, keeping their order.
		Literal[] newAtoms = new Literal[atoms.length - 1];
		for (int i = 0; i < index; i++)
			newAtoms[i] = atoms[i];
		for (int i = index + 1; i < atoms.length; i++)
			newAtoms[i - 1] = atoms[i];
		// Both arguments known: only a test is needed, and on success the rest is matched with the
		// same bindings; not-equal succeeds when the two values differ.
		if (maxScore == 2) { // Ground atom
			if (atoms[index].predicate.equals(OWL2Rule.NOT_EQUAL_IRI)) { // Not equal 
				if (getValue(atoms[index].arguments[0], bindings) == getValue(atoms[index].arguments[1], bindings))
					return;
			} else {
				int relation = r2iMap.get(atoms[index].predicate);
				if (relationMaps[relation] == null)
					return;
				int source = getValue(atoms[index].arguments[0], bindings);
				Pair<Set<Integer>, Set<Integer>> pair = relationMaps[relation].get(source);
				if (pair == null)
					return;
				int target = getValue(atoms[index].arguments[1], bindings);
				if (!pair.getFirst().contains(target) && !pair.getSecond().contains(target))
					return;
			}
			expandBindings(newAtoms, bindings);
		} else if (maxScore == 1 && atoms[index].predicate.equals(DOMAIN)) { 
			// Skip domain atom
			expandBindings(newAtoms, bindings);
		} else if (maxScore == 1) { // One-bound
			// With one argument bound, the forward index supplies targets when the source is
			// known, and the inverse index supplies sources when only the target is; committed and
			// pending values are both tried, so a join can use triples added since the last
			// commit.
			int relation = r2iMap.get(atoms[index].predicate);
			int value = getValue(atoms[index].arguments[0], bindings);
			boolean firstBound = (value != Integer.MIN_VALUE);
			if (firstBound) {
				if (relationMaps[relation] == null)
					return;
				Pair<Set<Integer>, Set<Integer>> pair = relationMaps[relation].get(value);
				if (pair == null)
					return;
				for (int target: pair.getFirst()) {
					Pair<String, Integer>[] newBindings = new Pair[bindings.length + 1];
					for (int i = 0; i < bindings.length; i++)
						newBindings[i] = bindings[i];
					newBindings[bindings.length] = new Pair<String, Integer>(atoms[index].arguments[1], target);
					expandBindings(newAtoms, newBindings);
				}
				for (int target: pair.getSecond()) {
					Pair<String, Integer>[] newBindings = new Pair[bindings.length + 1];
					for (int i = 0; i < bindings.length; i++)
						newBindings[i] = bindings[i];
					newBindings[bindings.length] = new Pair<String, Integer>(atoms[index].arguments[1], target);
					expandBindings(newAtoms, newBindings);
				}
			} else {
				value = getValue(atoms[index].arguments[1], bindings);
				if (inverseMaps[relation] == null)
					return;
				Pair<Set<Integer>, Set<Integer>> pair = inverseMaps[relation].get(value);
				if (pair == null)
					return;
				for (int source: pair.getFirst()) {
					Pair<String, Integer>[] newBindings = new Pair[bindings.length + 1];
					for (int i = 0; i < bindings.length; i++)
						newBindings[i] = bindings[i];
					newBindings[bindings.length] = new Pair<String, Integer>(atoms[index].arguments[0], source);
					expandBindings(newAtoms, newBindings);
				}		
				for (int source: pair.getSecond()) {
					Pair<String, Integer>[] newBindings = new Pair[bindings.length + 1];
					for (int i = 0; i < bindings.length; i++)
						newBindings[i] = bindings[i];
					newBindings[bindings.length] = new Pair<String, Integer>(atoms[index].arguments[0], source);
					expandBindings(newAtoms, newBindings);
				}					
			}
		} else { // Zero-bound 
			// A DOMAIN atom with nothing bound binds its first argument to each entity 0 ..
			// domainSize - 1; with domainSize 0 this branch yields no match.
			if (maxScore == 0 && atoms[index].predicate.equals(DOMAIN)) {
				for (int k = 0; k < domainSize; k++) {
					Pair<String, Integer>[] newBindings = new Pair[bindings.length + 1];
					for (int i = 0; i < bindings.length; i++)
						newBindings[i] = bindings[i];
					newBindings[bindings.length] = new Pair<String, Integer>(atoms[index].arguments[0], k);
					expandBindings(newAtoms, newBindings);					
				}
			} else if (maxScore == 0) { 
				// Nothing bound: scans every triple of the relation.
				int relation = r2iMap.get(atoms[index].predicate);
				if (relationMaps[relation] == null)
					return;
				for (Map.Entry<Integer, Pair<Set<Integer>, Set<Integer>>> entry: relationMaps[relation].entrySet()) {
					int source = entry.getKey();
					// For p(?x,?x) only self-loops match, binding ?x once; with triples (2,p,2)
					// and (2,p,3) just ?x = 2 survives.
					if (atoms[index].arguments[0].equals(atoms[index].arguments[1])) {
						if (entry.getValue().getFirst().contains(source) || entry.getValue().getSecond().contains(source)) {
							Pair<String, Integer>[] newBindings = new Pair[bindings.length + 1];
							for (int i = 0; i < bindings.length; i++)
								newBindings[i] = bindings[i];
							newBindings[bindings.length] = new Pair<String, Integer>(atoms[index].arguments[0], source);
							expandBindings(newAtoms, newBindings);							
						}
					} else {
						// Distinct variables: each triple binds both, two entries per extension.
						for (int target: entry.getValue().getFirst()) {
							Pair<String, Integer>[] newBindings = new Pair[bindings.length + 2];
							for (int i = 0; i < bindings.length; i++)
								newBindings[i] = bindings[i];
							newBindings[bindings.length] = new Pair<String, Integer>(atoms[index].arguments[0], source);
							newBindings[bindings.length + 1] = new Pair<String, Integer>(atoms[index].arguments[1], target);
							expandBindings(newAtoms, newBindings);
						}
						for (int target: entry.getValue().getSecond()) {
							Pair<String, Integer>[] newBindings = new Pair[bindings.length + 2];
							for (int i = 0; i < bindings.length; i++)
								newBindings[i] = bindings[i];
							newBindings[bindings.length] = new Pair<String, Integer>(atoms[index].arguments[0], source);
							newBindings[bindings.length + 1] = new Pair<String, Integer>(atoms[index].arguments[1], target);
							expandBindings(newAtoms, newBindings);
						}						
					}
				}
			}
		}
	}
	
	/**
	 * Constants (no leading '?') are parsed; a variable yields its first binding, or
	 * Integer.MIN_VALUE when unbound, which is why that value serves as the unbound marker
	 * throughout the matcher.
	 */
	private int getValue(String var, Pair<String, Integer>[] bindings) {
		if (!var.startsWith("?"))
			return Integer.parseInt(var);
		for (Pair<String, Integer> binding: bindings) {
			if (binding.getFirst().equals(var))
				return binding.getSecond();
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * True if some substitution of the variables of atoms1 maps every atom of atoms1 onto an atom
	 * of atoms2 with the same predicate and arguments; e.g. {p(?a,?b)} maps onto {p(?x,1), q(1,2)}
	 * with ?a to ?x and ?b to 1. An empty atoms1 always succeeds.
	 */
	@SuppressWarnings("unchecked")
	public static boolean subsumes(Literal[] atoms1, Literal[] atoms2) {
		if (atoms1.length == 0)
			return true;

		// Quick reject: a predicate of atoms1 missing from atoms2 rules out any mapping.
		Set<String> preds = new TreeSet<String>();

		for (Literal atom: atoms2)
			preds.add(atom.predicate.toString());

		for (Literal atom: atoms1) {
			if (!preds.contains(atom.predicate.toString()))
				return false;
		}

		// Renames the variables of atoms1 with a '_new' suffix to keep them apart from those of
		// atoms2; only suffixed names can be bound later, and the variables of atoms2 are matched
		// as fixed terms.
		Literal[] copy = new Literal[atoms1.length];
		for (int i = 0; i < atoms1.length; i++) {
			String[] args = new String[atoms1[i].arguments.length];
			for (int j = 0; j < args.length; j++) {
				if (atoms1[i].arguments[j].startsWith("?"))
					args[j] = atoms1[i].arguments[j] + "_new";
				else
					args[j] = atoms1[i].arguments[j];
			}
			copy[i] = new Literal(atoms1[i].predicate, args);
		}
		Pair<String, String>[] bindings = new Pair[0];
		
		return subsumes(copy, atoms2, bindings);
	}
	
	/**
	 * Depth-first search: tries each remaining atom of atoms1 against each compatible atom of
	 * atoms2, extends the bindings and recurses on the atoms left; succeeds when the last atom
	 * matches and fails once all choices are exhausted. Backtracking needs no undo because each
	 * extension is a new array.
	 */
	@SuppressWarnings("unchecked")
	private static boolean subsumes(Literal[] atoms1, Literal[] atoms2, Pair<String, String>[] bindings) {
		for (int i = 0; i < atoms1.length; i++) {
			// Earlier bindings are substituted first, so variables fixed by previous atoms appear
			// as their values.
			Literal atom = applyBindings(atoms1[i], bindings);
			for (int k = 0; k < atoms2.length; k++) {
				if (!atoms2[k].predicate.equals(atom.predicate))
					continue;
				if (atom.arguments.length != atoms2[k].arguments.length)
					continue;
				Pair<String, String>[] newBindings = expandBindings(atom, atoms2[k], bindings);
				if (newBindings != null) {
					if (atoms1.length == 1)
						return true;
					Literal[] newAtoms = new Literal[atoms1.length - 1];
					for (int j = 0; j < i; j++)
						newAtoms[j] = atoms1[j];
					for (int j = i + 1; j < atoms1.length; j++)
						newAtoms[j - 1] = atoms1[j];
					if (subsumes(newAtoms, atoms2, newBindings))
						return true;
				}
			}			
		}
		return false;
	}
	
	/**
	 * Matches one atom onto another in one direction: returns the bindings extended with the new
	 * variable mappings, or null when a constant or an already bound variable disagrees. Example:
	 * p(?x_new, ?x_new) against p(a, b) binds ?x_new to a, then sees a differ from b and returns
	 * null.
	 */
	private static Pair<String, String>[] expandBindings(Literal atom1, Literal atom2, Pair<String, String>[] bindings) {
		List<Pair<String, String>> bindingList = new ArrayList<Pair<String,String>>(Arrays.asList(bindings));		
		for (int i = 0; i < atom1.arguments.length; i++) {
			if (atom1.arguments[i].startsWith("?")) {
				// Looks only at mappings added while matching this atom; the earlier bindings were
				// already applied to atom1 before the call.
				String target= applyBindings(atom1.arguments[i], bindingList, bindings.length);
				if (target.startsWith("?") && target.endsWith("_new"))
					bindingList.add(new Pair<String, String>(target, atom2.arguments[i]));
				else if (!target.equals(atom2.arguments[i]))
					return null;
			} else if (!atom1.arguments[i].equals(atom2.arguments[i]))
				return null;
		}
		Pair<String, String>[] newBindings = new Pair[bindingList.size()];
		return bindingList.toArray(newBindings);
	}
	
	/**
	 * Resolves var through the list from index start on, returning var itself when no mapping is
	 * found there.
	 */
	private static String applyBindings(String var, List<Pair<String, String>> bindingList, int start) {
		for (int i = start; i < bindingList.size(); i++) {
			if (bindingList.get(i).getFirst().equals(var))
				return bindingList.get(i).getSecond();
		}
		return var;
	}
	
	/**
	 * Builds a new literal; the input atom is left unchanged.
	 */
	private static Literal applyBindings(Literal atom, Pair<String, String>[] bindings) {
		String args[] = new String[atom.arguments.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = applyBindings(atom.arguments[i], bindings);
		}
		return new Literal(atom.predicate, args);
	}	
	
	private static String applyBindings(String var, Pair<String, String>[] bindings) {
		for (int i = 0; i < bindings.length; i++) {
			if (bindings[i].getFirst().equals(var))
				return bindings[i].getSecond();
		}
		return var;
	}	
	
	/**
	 * Adds one triple and runs propagation to a fixpoint: each queued triple is propagated, and
	 * every derived triple that add reports as new is queued, so a triple is never queued twice.
	 * Returns true at once if the triple was already stored, and false as soon as a constraint
	 * matches; triples added so far stay pending either way.
	 */
	public boolean loopPropagation(int source, int relation, int target) {
		if (!add(source, relation, target))
			return true;
		LinkedList<int[]> queue = new LinkedList<int[]>();
		queue.add(new int[] {source, relation, target});
		while (!queue.isEmpty()) {
			int[] triple = queue.poll();
			Set<int[]> output = new TreeSet<int[]>(comparator);
			if (!propagate(triple[0], triple[1], triple[2], output))
				return false;
			for (int[] trp: output) {
				if (add(trp[0], trp[1], trp[2]))
					queue.add(trp);
			}
		}
		return true;
	}	
	
	/**
	 * Same fixpoint for a batch. If none of the triples is new it returns true without
	 * propagating; otherwise every given triple, even one already stored, is queued and
	 * propagated.
	 */
	public boolean loopPropagation(int[][] triples) {
		boolean updated = false;
		for (int[] triple: triples) {
			if (add(triple[0], triple[1], triple[2]))
				updated = true;
		}
		if (!updated)
			return true;
		LinkedList<int[]> queue = new LinkedList<int[]>();
		for (int[] triple: triples)
			queue.add(triple);
		while (!queue.isEmpty()) {
			int[] triple = queue.poll();
			Set<int[]> output = new TreeSet<int[]>(comparator);
			if (!propagate(triple[0], triple[1], triple[2], output))
				return false;
			for (int[] trp: output) {
				if (add(trp[0], trp[1], trp[2]))
					queue.add(trp);
			}
		}
		return true;		
	}

	/**
	 * Seeds the fixpoint with a full pass of propagate(output) over the store, then continues
	 * incrementally from the derived triples that were new.
	 */
	public boolean loopPropagation() {
		Set<int[]> output = new TreeSet<int[]>(comparator);
		if (!propagate(output))
			return false;
		LinkedList<int[]> queue = new LinkedList<int[]>();
		for (int[] trp: output) {
			if (add(trp[0], trp[1], trp[2]))
				queue.add(trp);
		}
		while (!queue.isEmpty()) {
			int[] triple = queue.poll();
			output = new TreeSet<int[]>(comparator);
			if (!propagate(triple[0], triple[1], triple[2], output))
				return false;
			for (int[] trp: output) {
				if (add(trp[0], trp[1], trp[2]))
					queue.add(trp);
			}
		}	
		return true;
	}

	/**
	 * Counts only committed triples of the relation; pending ones are left out until commit.
	 */
	public int getNumberOfRelations(int relation) {
		if (relationMaps[relation] == null)
			return 0;
		int count = 0;
		for (Pair<Set<Integer>, Set<Integer>> pair: relationMaps[relation].values()) {
			count += pair.getFirst().size();
		}
		return count;
	}
	
	public int getTotalNumberOfRelations() {
		int count = 0;
		for (int i = 0; i < relations.length; i++) 
			count += getNumberOfRelations(i);
		return count;
	}

	/**
	 * Picks a relation index at random with weight 1 / (1 + committed count), favouring sparsely
	 * filled relations. Cumulative weights feed a binary search: counts [0, 3] give weights [1,
	 * 0.25] and sums [1, 1.25], so a key below 1 yields relation 0 and a key from 1 up to 1.25
	 * yields relation 1.
	 */
	public int selectRelation() {
		int[] counts = new int[relations.length];
		double[] sums = new double[relations.length];
		for (int i = 0; i < relations.length; i++) {
			counts[i] = getNumberOfRelations(i);
			sums[i] = (1.0 / (1 + counts[i]));
			if (i > 0)
				sums[i] += sums[i - 1];
		}
		double key = Math.random() * sums[relations.length - 1];
		int index = Arrays.binarySearch(sums, key);
		// A negative result encodes the insertion point, the first index whose cumulative sum
		// exceeds key; an exact hit on sums[i] belongs to the next interval, hence index + 1.
		if (index >= 0)
			return index + 1;
		else
			return -index - 1;
	}

	/**
	 * Lists committed triples only, grouped by relation index and ordered within it by the tree
	 * maps and sets; the first pass sizes the array from the same counts.
	 */
	public int[][] getAllTriples() {
		int count = 0;
		for (int i = 0; i < relations.length; i++) {
			count += getNumberOfRelations(i);
		}
		int[][] triples = new int[count][3];
		count = 0;
		for (int i = 0; i < relations.length; i++) {
			if (relationMaps[i] == null)
				continue;
			for (Map.Entry<Integer, Pair<Set<Integer>, Set<Integer>>> entry: relationMaps[i].entrySet()) {
				for (int target: entry.getValue().getFirst()) {
					triples[count][0] = entry.getKey();		
					triples[count][1] = i;
					triples[count][2] = target;
					count++;
				}
			}
		}
		return triples;
	}	

	/**
	 * Drops every triple, committed and pending; rules and relation numbering stay.
	 */
	public void clearTriples() {
		for (int i = 0; i < relations.length; i++) {
			relationMaps[i] = null;
			inverseMaps[i] = null;
		}
	}
	
	/**
	 * Backward closure from goal: repeatedly adds the body triples of rule instances that can
	 * derive a triple already in the set, until nothing new appears. The result includes goal, and
	 * membership is decided by the comparator.
	 */
	public Set<int[]> computeReachableModule(int[] goal) {
		Set<int[]> module = new TreeSet<int[]>(comparator);
		module.add(goal);
		LinkedList<int[]> queue = new LinkedList<int[]>();
		queue.add(goal);
		while (!queue.isEmpty()) {
			goal = queue.poll();
			for (int[] newGoal: computeOneStepReachable(goal[0], goal[1], goal[2])) {
				if (!module.contains(newGoal)) {
					module.add(newGoal);
					queue.add(newGoal);
				}
			}
		}
		return module;
	}

	/**
	 * For each rule head atom of this relation whose constants agree with source and target, binds
	 * the head variables and grounds the stored body atoms, leaving out not-equal and DOMAIN
	 * atoms. If the head binds every body variable, the body triples are returned without checking
	 * the store; otherwise each assignment of the remaining variables that computeAllAnswers finds
	 * yields one set of body triples.
	 */
	private Set<int[]> computeOneStepReachable(int source, int relation, int target) {
		Set<int[]> supporters = new TreeSet<int[]>(comparator);
		for (LogicalRule rule: rules) {
			for (Literal atom: rule.head) {
				if (r2iMap.get(atom.predicate) != relation)
					continue;
				int nVars = 0;
				if (atom.arguments[0].startsWith("?"))
					nVars++;
				else if (Integer.parseInt(atom.arguments[0]) != source)
					continue;
				if (atom.arguments[1].startsWith("?"))
					nVars++;
				else if (Integer.parseInt(atom.arguments[1]) != target)
					continue;
				// p(?x,?x) binds ?x only once, to source.
				if (nVars == 2 && atom.arguments[0].equals(atom.arguments[1]))
					nVars = 1;
				Pair<String, Integer>[] bindings = new Pair[nVars];				
				nVars = 0;
				if (atom.arguments[0].startsWith("?"))
					bindings[nVars++] = new Pair<String, Integer>(atom.arguments[0], source);
				// Binds the target's variable when the first argument was a different variable or
				// a constant.
				if (nVars < bindings.length) 
					bindings[nVars] = new Pair<String, Integer>(atom.arguments[1], target);
				// Counts the stored body atoms and collects their variables that the head leaves
				// unbound.
				int nBodys = 0;
				Set<String> varSet = new TreeSet<String>();
				for (Literal lit: rule.body) {
					if (lit.predicate.equals(OWL2Rule.NOT_EQUAL_IRI) || lit.predicate.equals(DOMAIN))
						continue;
					nBodys++;
					for (int i = 0; i < 2; i++) {
						if (lit.arguments[i].startsWith("?") && 
								(getValue(lit.arguments[i], bindings) == Integer.MIN_VALUE))
							varSet.add(lit.arguments[i]);
					}
				}
				if (varSet.size() == 0) {
					for (Literal lit: rule.body) {
						if (lit.predicate.equals(OWL2Rule.NOT_EQUAL_IRI) || lit.predicate.equals(DOMAIN))
							continue;
						int[] triple = new int[3];
						triple[0] = getValue(lit.arguments[0], bindings);
						triple[1] = r2iMap.get(lit.predicate);
						triple[2] = getValue(lit.arguments[1], bindings);
						supporters.add(triple);
					}
					continue;
				}
				// Builds the query with head-bound variables replaced by their values, so
				// computeAllAnswers only enumerates the free ones; that call overwrites the
				// matcher's cur* fields.
				String[] vars = varSet.toArray(new String[varSet.size()]);
				Literal[] query = new Literal[nBodys];
				nBodys = 0;
				for (Literal lit: rule.body) {
					if (lit.predicate.equals(OWL2Rule.NOT_EQUAL_IRI) || lit.predicate.equals(DOMAIN))
						continue;
					String[] args = new String[2];
					for (int i = 0; i < 2; i++) {
						args[i] = lit.arguments[i];
						if (!args[i].startsWith("?"))
							continue;
						int v = getValue(args[i], bindings);
						if (v != Integer.MIN_VALUE)
							args[i] = String.valueOf(v);
					}
					query[nBodys++] = new Literal(lit.predicate, args);
				}
				// Head bindings sit at the front of newBindings and are kept for every answer;
				// only the slots for vars are rewritten per answer.
				Pair<String, Integer>[] newBindings = new Pair[bindings.length + vars.length];
				System.arraycopy(bindings, 0, newBindings, 0, bindings.length);
				Set<int[]> answers = computeAllAnswers(query, vars);
				for (int[] answer: answers) {
					for (int i = 0; i < vars.length; i++) {
						newBindings[i + bindings.length] = new Pair<String, Integer>(vars[i], answer[i]);
					}
					for (Literal lit: rule.body) {
						if (lit.predicate.equals(OWL2Rule.NOT_EQUAL_IRI) || lit.predicate.equals(DOMAIN))
							continue;
						int[] triple = new int[3];
						triple[0] = getValue(lit.arguments[0], newBindings);
						triple[1] = r2iMap.get(lit.predicate);
						triple[2] = getValue(lit.arguments[1], newBindings);
						supporters.add(triple);
					}
				}
			}
		}
		return supporters;
	}
}
