package com.solrevex.operator.owl;

import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.semanticweb.owlapi.model.IRI;

/**
 * This class wraps all patterns extracted from a list of pairs and implements simple filtering
 * functionalities.
 * 
 */
public class StorePatternList extends ResultObjectAdapter {

	private static final long serialVersionUID = -4213214263726133298L;

	// the underlying relation store
	private RelationStore store;

	// array of entities (for parsing BCQ)
	private String[] entities;

	// array of classes (for parsing BCQ)
	private IRI[] classes;

	// mapping from entities to ids
	private Map<String, Integer> e2iMap;

	// mapping from relations to ids
	private Map<String, Integer> r2iMap;

	// mapping from classes to ids
	private Map<String, Integer> c2iMap;

	// list of homogeneous pairs
	private List<Pair<Literal, Literal[]>> pairList;

	// extended pair list
	private List<Pair<Literal, List<Literal[]>>> extPairList;

	// list of unique patterns
	private List<Literal[]> patternList;

	public StorePatternList(RelationStore store, String[] entities, IRI[] classes,
			Map<String, Integer> e2iMap, Map<String, Integer> r2iMap, Map<String, Integer> c2iMap) {
		this(store, entities, classes, false, e2iMap, r2iMap, c2iMap);
	}

	public StorePatternList(RelationStore store, String[] entities, IRI[] classes,
			boolean onlyPattern, Map<String, Integer> e2iMap, Map<String, Integer> r2iMap,
			Map<String, Integer> c2iMap) {
		this.store = store;
		this.entities = entities;
		this.classes = classes;
		this.e2iMap = e2iMap;
		this.r2iMap = r2iMap;
		this.c2iMap = c2iMap;
		// Exactly one of patternList and pairList starts non-null. createExtendedPairList and
		// createPatternList read pairList, so they need the default mode.
		if (onlyPattern) {
			patternList = new ArrayList<Literal[]>();
		} else {
			pairList = new ArrayList<Pair<Literal, Literal[]>>();
		}
	}

	/**
	 * Shares the store, arrays and maps, and starts with an empty pair list in the default mode.
	 */
	public StorePatternList cloneWithoutPairs() {
		return new StorePatternList(store, entities, classes, e2iMap, r2iMap, c2iMap);
	}

	public RelationStore getStore() {
		return store;
	}

	public String[] getEntities() {
		return entities;
	}

	public IRI[] getClasses() {
		return classes;
	}

	public Integer mapEntitiy(String entity) {
		return e2iMap.get(entity);
	}

	public Integer mapRelation(IRI relation) {
		// The full IRI is tried first, then its fragment; null if neither is mapped.
		Integer id = r2iMap.get(relation.toString());
		if (id == null) {
			id = r2iMap.get(relation.getFragment());
		}
		return id;
	}

	public Integer mapRelation(String relation) {
		return r2iMap.get(relation);
	}

	public Integer mapClass(IRI cls) {
		Integer id = c2iMap.get(cls.toString());
		if (id == null) {
			id = c2iMap.get(cls.getFragment());
		}
		return id;
	}

	public Integer mapClass(String cls) {
		return c2iMap.get(cls);
	}

	// returns internal pair list
	public List<Pair<Literal, Literal[]>> getPairList() {
		return pairList;
	}

	// returns extended pair list
	public List<Pair<Literal, List<Literal[]>>> getExtendedPairList() {
		return extPairList;
	}

	// returns internal pattern list
	public List<Literal[]> getPatternList() {
		return patternList;
	}

	/**
	 * Extract patterns from the given list of pairs and store them in a new pair list. Use this
	 * method if you want to decompose conjunctive patterns.
	 */

	public void createExtendedPairList() {
		extPairList = new ArrayList<Pair<Literal, List<Literal[]>>>(pairList.size());
		for (Pair<Literal, Literal[]> pair : pairList) {
			// determine connected components
			List<Literal[]> components = getConnectedComponents(pair.getSecond());
			// add to extended list
			extPairList.add(new Pair<Literal, List<Literal[]>>(pair.getFirst(), components));
		}
	}

	/**
	 * Takes an input pattern, computes and returns the pure connected components.
	 */
	public static List<Literal[]> getConnectedComponents(Literal[] pattern) {

		// list of components
		List<Literal[]> components = new ArrayList<Literal[]>();

		// mapping from variables to components
		// corresponding ids are assigned in increasing order
		Map<String, Integer> varMap = new TreeMap<String, Integer>();

		// first scan to determine all existent variables
		// add ground components
		boolean[] ground = new boolean[pattern.length];
		// Every argument starting with "?", including "?_", counts as a variable. Ids follow first
		// appearance: 0, 1, 2, and so on. A literal without variables becomes its own component.
		for (int i = 0; i < ground.length; i++) {
			Literal lit = pattern[i];
			ground[i] = true;
			for (int j = 0; j < lit.arguments.length; j++) {
				if (lit.arguments[j].startsWith("?")) {
					if (!varMap.containsKey(lit.arguments[j])) {
						varMap.put(lit.arguments[j], varMap.size());
					}
					ground[i] = false;
				}
			}
			if (ground[i]) {
				components.add(new Literal[] { lit });
			}
		}

		// if there is more than one variable
		if (varMap.size() > 1) {

			// repeat the selection loop until the map didn't change
			boolean changed = true;
			// This loop repeats until a full pass changes nothing. Each literal with two or more
			// variables moves all of them to the smallest id among them. Example: p(?a,?b),
			// q(?c,?d), r(?b,?c) start as a=0, b=1, c=2, d=3. Pass one sets b=0, then d=2, then
			// c=0. Pass two sets d=0, giving one component.
			while (changed) {
				changed = false;
				// consider each literal
				for (int i = 0; i < ground.length; i++) {
					if (!ground[i]) {
						Literal lit = pattern[i];

						// we first detect if the current literal introduces
						// a change in the variable map
						int minc = varMap.size();
						Set<String> vars = new TreeSet<String>();
						for (int j = 0; j < lit.arguments.length; j++) {
							if (lit.arguments[j].startsWith("?")) {
								int cidx = varMap.get(lit.arguments[j]);
								if (cidx < minc) {
									minc = cidx;
								}
								vars.add(lit.arguments[j]);
							}
						}
						// if change detected
						if (vars.size() > 1 && !equalMapping(vars, varMap, minc)) {
							// Only literals with two or more variables can link components; this
							// one found them under different ids.
							changed = true;
							for (String var : vars) {
								varMap.put(var, minc);
							}
						}
					}
				}
			}

			// build component
			for (int i = 0; i < varMap.size(); i++) {

				// copy the variables corresponding to the current
				// component into new set
				Set<String> vars = new TreeSet<String>();
				for (Map.Entry<String, Integer> entry : varMap.entrySet()) {
					if (entry.getValue() == i) {
						vars.add(entry.getKey());
					}
				}
				// Ids left unused after merging give an empty set and are skipped.
				if (vars.size() > 0) {
					// copy all literals corresponding to the current
					// component into list
					List<Literal> list = new ArrayList<Literal>();
					// After the loop all variables of a literal share one id, so each literal
					// joins exactly one component. Marking it ground keeps later components from
					// taking it again.
					for (int j = 0; j < ground.length; j++) {
						if (!ground[j]) {
							Literal lit = pattern[j];
							int k;
							// Backward scan; k ends at -1 only when no argument belongs to this
							// component.
							for (k = lit.arguments.length - 1; k >= 0; k--) {
								if (vars.contains(lit.arguments[k])) {
									break;
								}
							}
							if (k >= 0) {
								ground[j] = true;
								list.add(lit);
							}
						}
					}
					// add component to list of components
					components.add(list.toArray(new Literal[list.size()]));
				}
			}
			return components;
		}
		// if there is only one variable all literals are copied into one
		// list and simply returned
		else if (varMap.size() == 1) {
			// With a single variable every non-ground literal contains it, so they form one
			// component.
			List<Literal> list = new ArrayList<Literal>();
			for (int i = 0; i < ground.length; i++) {
				if (!ground[i]) {
					list.add(pattern[i]);
				}
			}
			components.add(list.toArray(new Literal[list.size()]));
			return components;
		} else {
			// With no variables only the ground single-literal components are returned.
			return components;
		}

	}

	// determines if the given set of variables maps to a common
	// component in the variable map
	private static boolean equalMapping(Set<String> vars, Map<String, Integer> varMap, int minc) {
		for (String var : vars) {
			// The Integer is unboxed against the int, so values are compared, not identity.
			if (varMap.get(var) != minc) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Generate a list of patterns from the input pairs by dropping literals of the rhs.
	 */
	public void createPatternList() {

		// Rebuilt from scratch on each call. Once set, toString lists patterns instead of pairs.
		// Components equal up to variable renaming are kept only once.
		patternList = new ArrayList<Literal[]>();

		// consider all rhs
		for (Pair<Literal, Literal[]> pair : pairList) {
			// add all possible subpatterns of connected rhs
			List<Literal[]> patterns = getAllSubpatterns(pair.getSecond());
			for (Literal[] pattern : patterns) {
				List<Literal[]> components = getConnectedComponents(pattern);
				for (Literal[] component : components) {
					if (!duplicatePattern(component, patternList)) {
						patternList.add(component);
					}
				}
			}
		}
	}

	/**
	 * Returns all non-empty subsets of the input pattern, including the input pattern.
	 */
	public static List<Literal[]> getAllSubpatterns(Literal[] pattern) {

		// an arraylist is used to collect the results
		List<Literal[]> subpatterns = new ArrayList<Literal[]>();

		// temp array used for each subset
		List<Literal> subset = new ArrayList<Literal>(pattern.length);

		// temp array for complement of current subset
		List<Literal> complement = new ArrayList<Literal>(pattern.length);

		// iterate all 2^n combinations
		int binary = (1 << pattern.length);
		// binary is 2^n, so the pattern must have fewer than 31 literals. An empty pattern yields
		// one empty array, because seq 0 then has an empty complement.
		for (int seq = 0; seq < binary; seq++) {

			// clear the temp arrays
			subset.clear();
			complement.clear();

			// copy literals into right array
			int mask = binary;
			// mask is shifted before each test, so literal 0 maps to the highest bit. Example: n =
			// 3 and seq = 5 (binary 101) keep literals 0 and 2.
			for (int i = 0; i < pattern.length; i++) {
				mask >>>= 1;
				if ((seq & mask) != 0) {
					subset.add(pattern[i]);
				} else {
					complement.add(pattern[i]);
				}
			}

			// the full pattern is added unchanged
			if (complement.size() == 0) {
				// The full pattern is added without any renaming.
				subpatterns.add(subset.toArray(new Literal[subset.size()]));
				continue;
			} else {
				// skip empty set
				if (subset.size() <= 0) {
					continue;
				}
			}

			// check objects in complement for free variables so we
			// can build a set of unique variables
			Set<String> vars = new TreeSet<String>();
			// A "?_" variable that occurs in a dropped literal is renamed in the kept literals by
			// removing the underscore, so "?_x" becomes "?x". Arguments are cloned, so the input
			// literals stay unchanged.
			for (Literal lit : complement) {
				for (int i = 0; i < lit.arguments.length; i++) {
					if (lit.arguments[i].startsWith("?_")) {
						vars.add(lit.arguments[i]);
					}
				}
			}

			// no need to rename. We can already add it to the list
			if (vars.size() == 0) {
				subpatterns.add(subset.toArray(new Literal[subset.size()]));
			}
			// otherwise we have to relabel the unique variables
			else {
				Literal[] newSubset = new Literal[subset.size()];
				for (int i = 0; i < newSubset.length; i++) {
					String[] args = subset.get(i).arguments.clone();
					for (int j = 0; j < args.length; j++) {
						if (vars.contains(args[j])) {
							args[j] = "?" + args[j].substring(2);
						}
					}
					newSubset[i] = new Literal(subset.get(i).predicate, args);
				}
				subpatterns.add(newSubset);
			}
		}

		return subpatterns;
	}

	/**
	 * Test if a pattern already exists in a given list. It is tested with the two subsumption
	 * tests, if each pattern subsumes the other.
	 */
	public static boolean duplicatePattern(Literal[] pattern, List<Literal[]> patternList) {

		// detect the variable occurrences of the current pattern
		Set<String> boundedVars = new TreeSet<String>();
		Set<String> unboundedVars = new TreeSet<String>();
		computeVariables(pattern, boundedVars, unboundedVars);
		// The counts are read now because both sets are cleared and reused for each compared
		// pattern.
		int nBounded = boundedVars.size();
		int nUnbounded = unboundedVars.size();

		for (Literal[] compare : patternList) {
			// compare patterns only if they contain the same number of literals
			if (compare.length == pattern.length) {
				// detect variable occurrences for compare pattern
				boundedVars.clear();
				unboundedVars.clear();
				computeVariables(compare, boundedVars, unboundedVars);

				// only compare the subsumptions if the counts of variables equal
				if ((nBounded == boundedVars.size()) && (nUnbounded == unboundedVars.size())) {
					// test subsumption
					if (RelationStore.subsumes(pattern, compare)
							&& RelationStore.subsumes(compare, pattern)) {
						// Mutual subsumption counts as a duplicate. Equal length and equal
						// variable counts are only quick filters before it.
						return true;
					}
				}
			}
		}
		return false;
	}

	// collect bounded and unbounded variables in a given pattern
	private static void computeVariables(Literal[] pattern, Set<String> boundedVars,
			Set<String> unboundedVars) {
		// "?_" is tested first because such arguments also start with "?".
		for (Literal lit : pattern) {
			for (int argIndex = 0; argIndex < lit.arguments.length; argIndex++) {
				if (lit.arguments[argIndex].startsWith("?_")) {
					unboundedVars.add(lit.arguments[argIndex]);
				} else if (lit.arguments[argIndex].startsWith("?")) {
					boundedVars.add(lit.arguments[argIndex]);
				}
			}
		}
	}

	public String toString() {
		// build output string based on given type
		StringBuffer strbuf = new StringBuffer("Totally ");
		// Output priority is the pattern list, then the extended pair list, then the pair list.
		if (patternList != null) {
			strbuf.append(patternList.size());
		} else if (extPairList != null) {
			strbuf.append(extPairList.size());
		} else {
			strbuf.append(pairList.size());
		}

		strbuf.append(" results.");

		if (patternList != null) {
			for (Literal[] pattern : patternList) {
				strbuf.append(Tools.getLineSeparator());
				Literal[] newPattern = new Literal[pattern.length];
				for (int i = 0; i < newPattern.length; i++) {
					newPattern[i] = restore(pattern[i]);
				}
				strbuf.append(Literal.toString(newPattern));
			}
		} else if (extPairList != null) {
			for (Pair<Literal, List<Literal[]>> pair : extPairList) {
				Literal goal = restore(pair.getFirst());
				strbuf.append(Tools.getLineSeparator()).append(goal.toString()).append(" <-");
				for (Literal[] oldPattern : pair.getSecond()) {
					Literal[] newPattern = new Literal[oldPattern.length];
					for (int i = 0; i < newPattern.length; i++) {
						newPattern[i] = restore(oldPattern[i]);
					}
					strbuf.append(' ').append(Literal.toString(newPattern));
				}
			}
		} else {
			for (Pair<Literal, Literal[]> pair : pairList) {
				Literal goal = restore(pair.getFirst());
				Literal[] pattern = new Literal[pair.getSecond().length];
				for (int i = 0; i < pattern.length; i++) {
					pattern[i] = restore(pair.getSecond()[i]);
				}
				strbuf.append(Tools.getLineSeparator()).append(goal.toString()).append(" <- ")
						.append(Literal.toString(pattern));
			}
		}

		return strbuf.toString();
	}

	private Literal restore(Literal lit) {
		String[] args = lit.arguments.clone();
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("?")) {
				// represents a class
				if (i != 0 && lit.predicate.equals(RelationStore.RDF_TYPE)) {
					// Class ids are negative and offset by one, so -2 is classes[1]. Other
					// constants index entities.
					IRI cls = classes[-Integer.parseInt(args[i]) - 1];
					args[i] = cls.getFragment();
					if (args[i] == null) {
						args[i] = cls.toString();
					}
				} else {
					args[i] = entities[Integer.parseInt(args[i])];
				}
			}
		}
		return new Literal(lit.predicate, args);
	}
}
