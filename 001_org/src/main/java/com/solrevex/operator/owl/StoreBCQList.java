/*
 * Turns each pattern of a StorePatternList into Boolean conjunctive queries. createBCQList builds
 * the pattern list if it is still null, then gets every answer from the store for the pattern's
 * named variables. It pairs the pattern with a copy in which those variables are replaced by the
 * answer's ids. toString and restore map the ids back to entity names and class fragments through
 * the pattern list's arrays.
 */
package com.solrevex.operator.owl;

import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.semanticweb.owlapi.model.IRI;

/**
 * This class wraps all Boolean conjunctive queries extracted from a pattern list.
 * 
 */
public class StoreBCQList extends ResultObjectAdapter {

	private static final long serialVersionUID = -7407303902211609225L;

	private StorePatternList patternList;

	private List<Pair<Literal[], Literal[]>> bcqPairList;

	public StoreBCQList(StorePatternList patternList) {
		this.patternList = patternList;
	}

	public List<Pair<Literal[], Literal[]>> getBCQPairList() {
		return bcqPairList;
	}

	public StorePatternList getPatternList() {
		return patternList;
	}

	public void createBCQList() {
		if (patternList.getPatternList() == null) {
			patternList.createPatternList();
		}
		// Each call replaces the whole result list rather than adding to it.
		bcqPairList = new ArrayList<Pair<Literal[], Literal[]>>();
		for (Literal[] pattern : patternList.getPatternList()) {
			// The TreeSet sorts and removes duplicate variable names, which fixes the order of
			// vars; each answer is read by position in this array.
			Set<String> varSet = new TreeSet<String>();
			for (Literal lit : pattern) {
				for (int argIndex = 0; argIndex < lit.arguments.length; argIndex++) {
					// Names starting with "?_" are left out, so they stay as variables in the
					// grounded query.
					if (lit.arguments[argIndex].startsWith("?")
							&& !lit.arguments[argIndex].startsWith("?_")) {
						varSet.add(lit.arguments[argIndex]);
					}
				}
			}
			String[] vars = varSet.toArray(new String[varSet.size()]);
			Set<int[]> answers = patternList.getStore().computeAllAnswers(pattern, vars);
			for (int[] answer : answers) {
				Literal[] bcq = new Literal[pattern.length];
				for (int i = 0; i < bcq.length; i++) {
					String[] args = new String[pattern[i].arguments.length];
					for (int j = 0; j < args.length; j++) {
						args[j] = getValue(pattern[i].arguments[j], vars, answer);
					}
					bcq[i] = new Literal(pattern[i].predicate, args);
				}
				bcqPairList.add(new Pair<Literal[], Literal[]>(pattern, bcq));
			}
		}
	}

	/**
	 * Returns the answer entry at the argument's position in vars, or the argument itself if it is
	 * not listed. With vars {"?x","?y"} and answer {5,9}, "?y" becomes "9".
	 */
	private String getValue(String arg, String[] vars, int[] answer) {
		for (int i = 0; i < vars.length; i++) {
			if (arg.equals(vars[i])) {
				return String.valueOf(answer[i]);
			}
		}
		return arg;
	}

	public String toString() {
		StringBuffer strbuf = new StringBuffer("Totally ");
		if (bcqPairList != null) {
			strbuf.append(bcqPairList.size());
		} else {
			strbuf.append('0');
		}
		strbuf.append(" results.");
		if (bcqPairList != null) {
			for (Pair<Literal[], Literal[]> bcqPair : bcqPairList) {
				Literal[] bcq = bcqPair.getSecond();
				Literal[] newBCQ = new Literal[bcq.length];
				for (int i = 0; i < newBCQ.length; i++) {
					newBCQ[i] = restore(bcq[i]);
				}
				strbuf.append(Tools.getLineSeparator()).append(Literal.toString(newBCQ));
			}
		}
		return strbuf.toString();
	}

	public Literal restore(Literal lit) {
		String[] args = lit.arguments.clone();
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("?")) {
				// Under the RDF type predicate, arguments after the first hold negative class ids:
				// "-1" maps to classes[0] and "-3" to classes[2]. Every other constant is an index
				// into the entities array.
				if (i != 0 && lit.predicate.equals(RelationStore.RDF_TYPE)) {
					IRI cls = patternList.getClasses()[-Integer.parseInt(args[i]) - 1];
					args[i] = cls.getFragment();
					// Uses the full IRI when it has no fragment.
					if (args[i] == null) {
						args[i] = cls.toString();
					}
				} else {
					args[i] = patternList.getEntities()[Integer.parseInt(args[i])];
				}
			}
		}
		return new Literal(lit.predicate, args);

	}
}
