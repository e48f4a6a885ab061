/*
 * Turns Datalog-style rules and a conjunctive query into an XSB Prolog program, in which each
 * predicate p<n> carries a list of assumed atoms from an input list to an output list, checked
 * against a length bound. The shared state is a map from a predicate name to {id, flags}, with ids
 * starting at 1, plus static arrays indexed by id-1. initPredicates assigns ids and tags rule
 * literals, setupFacts sets FLAG_HASFACT from the database, filterRules builds the reachability
 * matrix and drops rules that can never fire, and classifyPredicates derives predFlags from that
 * matrix. Every printing and query method reads predFlags, so classifyPredicates must run before
 * any of them.
 */
package com.solrevex.operator.owl;

import com.solrevex.tools.jdbc.DatabaseHandler;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * <p>This class provides several methods for constructing the actual query in the language
 * of the deductive database system XSB Prolog.</p>
 */
public class QueryApproxUtils {

	/** IRI prefix for non-atomic predicates that were artificially created in the transformation process. */
	public static final String BUILDIN_PREFIX = "http://localhost/buildin#";
  
    /**
     * Ids of zero or below mark built-in comparison literals; every predicate symbol has an id of
     * 1 or more.
     */
    public static final int NOT_EQUAL_ID = 0;
    public static final int EQUAL_ID = -1;
    public static final int GREATER_EQUAL_ID = -2;
    public static final int LESS_EQUAL_ID = -3;
    public static final int GREATER_THAN_ID = -4;
    public static final int LESS_THAN_ID = -5;
    
    /**
     * Single-bit flags stored in the second slot of each predTree value and in predFlags.
     */
    public static final int FLAG_HASFACT = 1;
    public static final int FLAG_INHEAD = 2;
    public static final int FLAG_EXPOS = 4;
    public static final int FLAG_OBJECTP = 8;
    public static final int FLAG_STRINGP = 16;
    public static final int FLAG_INTEGERP = 32;
    public static final int FLAG_DOUBLEP = 64;
    
    /**
     * The predicate takes two arguments (an object or data property) when any of these type bits
     * is set.
     */
    public static final int FLAG_BINARY = FLAG_OBJECTP | FLAG_STRINGP | FLAG_INTEGERP | FLAG_DOUBLEP;
    /**
     * Used as an AND mask, this keeps facts, existential heads and type bits, and clears INHEAD
     * and the derived bits ATOMIC, RECURSIVE and REACHEP.
     */
    public static final int FLAG_NINHEAD = FLAG_HASFACT | FLAG_EXPOS | FLAG_BINARY;
    /**
     * A predicate with neither of these bits has no stored fact and no rule deriving it.
     */
    public static final int FLAG_RINHEAD = FLAG_HASFACT | FLAG_INHEAD;

    /**
     * Derived flags, set only by classifyPredicates.
     */
    public static final int FLAG_ATOMIC = 128;
    public static final int FLAG_RECURSIVE = 256;
    public static final int FLAG_REACHEP = 512;
    
    /**
     * Flags indexed by predicate id minus 1; filled by classifyPredicates.
     */
    private static int[] predFlags;
    /**
     * Predicate names indexed by id minus 1; filled by filterRules.
     */
    private static String[] predNames;
    /**
     * reach[i][j] is true when predicate i+1 depends on predicate j+1 through a chain of rule
     * bodies.
     */
    private static boolean[][] reach;
    /**
     * DFS marks for the current closure row, together with the row index curVisit.
     */
    private static boolean[] visited;
    private static int curVisit;
    
	/**
	 * Reads the list of tables in the extensional database before running the actual XSB query and 
	 * adds flags to each predicate symbol depending on whether the corresponding table is empty or not.
	 * 
	 * @param predTree the internal representation of a taxonomy of predicate symbols.
	 * @param handler database handler.
	 * @throws SQLException if there was an error while communicating with the database system.
	 */
	public static void setupFacts(Map<String, int[]> predTree, DatabaseHandler handler) throws SQLException {
		
		// Keys are lowercased so that table names match even when the database reports a different
		// case.
		Map<String, Integer> predIndices = new TreeMap<>();
		
		for (Map.Entry<String, int[]> entry : predTree.entrySet()) {
			// The value is the index id-1, so hasTable below assumes the ids are exactly 1 to
			// predTree.size().
			predIndices.put(entry.getKey().toLowerCase(), entry.getValue()[0] - 1);
		}

		boolean[] hasTable = new boolean[predTree.size()];
		Statement stmt = handler.createStatement(false);
		try {
		// Lists existing tables first, so that count queries below are issued only for tables that
		// exist.
		ResultSet rs = stmt.executeQuery("show tables");
		while (rs.next()) {
			String name = rs.getString(1).toLowerCase();
			Integer index = predIndices.get(name);
			if (index != null) {
				hasTable[index] = true;
			}
		}
		rs.close();
		
		for (Map.Entry<String, int[]> entry : predTree.entrySet()) {
			if (hasTable[entry.getValue()[0] - 1]) {
				// Backticks in the name are doubled to keep it a single quoted identifier.
				rs = stmt.executeQuery("select count(*) from `" + entry.getKey().replace("`", "``") + "`");
				// A table that exists but has no rows leaves FLAG_HASFACT unset.
				if (rs.next() && rs.getInt(1) > 0) {
					entry.getValue()[1] |= QueryApproxUtils.FLAG_HASFACT;
				}
				rs.close();
			}
		}
		
		} finally {
			stmt.close();
		}
	}

	/**
	 * Writes a list of all Prolog facts in the extensional database directly to the given output stream. This depends 
	 * on the flags generated before.
	 * 
	 * @param handler database handler.
	 * @param out print stream.
	 * @throws SQLException if there was an error while communicating with the database system.
	 */
	public static void printPrologFacts(DatabaseHandler handler, PrintStream out) throws SQLException {
		// Reads predFlags and predNames, so filterRules and classifyPredicates must have run
		// first.
		Statement stmt = handler.createStatement(false);
		try {
		
		// Each fact is written as f<id>; for example, a row (5,7) of the table for id 3 prints
		// "f3(5,7).".
		for (int i = 0; i < predFlags.length; i++) {
			if ((predFlags[i] & QueryApproxUtils.FLAG_HASFACT) > 0) {
				// Two-argument predicates read columns C0 and C1; all others read C0 only, and
				// both values are read as integers.
				if ((predFlags[i] & QueryApproxUtils.FLAG_BINARY) > 0) {
					ResultSet rs = stmt.executeQuery("select C0,C1 from `" + predNames[i].replace("`", "``") + "`");
					while (rs.next()) {
						out.printf("f%d(%d,%d).%n", i + 1, rs.getInt(1), rs.getInt(2));
					}
					rs.close();
				} else {
					ResultSet rs = stmt.executeQuery("select C0 from `" + predNames[i].replace("`", "``") + "`");
					while (rs.next()) {
						out.printf("f%d(%d).%n", i + 1, rs.getInt(1));
					}
					rs.close();
				}
			}
		}
		
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Deletes all rules from the given list that do not conform to the rule pattern of <i>definite Horn interpretations</i>. Furthermore, 
	 * inequality statements are deleted.
	 * 
	 * @param rules list of logical rules.
	 */
	public static void keepOnlyDefiniteRules(List<LogicalRule> rules) {
		// Walks backwards so that removing index i does not shift rules that are still to be
		// checked.
		for (int i = rules.size() - 1; i >= 0; i--) {
			// Rules with an empty head or more than one head atom are dropped.
			if (rules.get(i).head.size() != 1) {
				rules.remove(i);
			} else if(rules.get(i).head.get(0).predicate.equals(OWL2Datalog.NOT_EQUAL_IRI)) {
				rules.remove(i);
			}
		}
	}
	
	/**
	 * Creates the MQ-query program for the given query and query answers.
	 * 
	 * @param qliterals atoms occurring in the query.
	 * @param arguments list of query answers.
	 * @return MQ-query program.
	 */
	public static String getDetailedQuery(List<Literal> qliterals, List<String> arguments) {
		// An empty query gives null instead of a program.
		if (qliterals.size() == 0) {
			return null;
		}
		
		// re-order literals
		int[] lastLevels = new int[qliterals.size()];
		// Constants (arguments without a leading "?") count as bound from the start.
		Set<String> boundVars = new TreeSet<>();
		for (int i = 0; i < qliterals.size(); i++) {
			for (int j = 0; j < qliterals.get(i).arguments.length; j++) {
				if (!qliterals.get(i).arguments[j].startsWith("?")) {
					boundVars.add(qliterals.get(i).arguments[j]);
				}
			}
		}
		// A greedy selection sort: each round moves the lowest-level literal to position i, breaks
		// ties by the level that position had in the previous round, and then marks all of the
		// chosen literal's arguments as bound. The caller's list is reordered in place.
		for (int i = 0; i < qliterals.size() - 1; i++) {
			int[] curLevels = new int[qliterals.size()];
			curLevels[i] = computeLevel(qliterals.get(i), boundVars, null);
			int k = i;
			for (int j = i + 1; j < qliterals.size(); j++) {
				curLevels[j] = computeLevel(qliterals.get(j), boundVars, null);
				if (curLevels[j] < curLevels[k] || (curLevels[j] == curLevels[k] && lastLevels[j] < lastLevels[k])) {
					k = j;
				}
			}
			if (k > i) {
				Literal lit = qliterals.get(i);
				qliterals.set(i, qliterals.get(k));
				qliterals.set(k, lit);
				// The levels are swapped along with the literals, so the next round's tie-break
				// reads the right entry.
				int level = curLevels[i];
				curLevels[i] = curLevels[k];
				curLevels[k] = level;
			}
			lastLevels = curLevels;
			for (int j = 0; j < qliterals.get(i).arguments.length; j++) {
				boundVars.add(qliterals.get(i).arguments[j]);
			}
		}

		// Starts with the answer variables, which must stay visible to every literal.
		Set<String> varSet = new TreeSet<>();
		for (String arg : arguments) {
			if (arg.startsWith("?")) {
				varSet.add(arg);
			}
		}
		
		// Walking backwards, varSet grows by the variables of each later literal. Each REACHEP
		// literal gets the variables still needed after it. For answers [?x] and literals
		// p1(?x,?y), p2(?y,?z): p2 gets [x] and p1 gets [x,y,z].
		String[][] literalVars = new String[qliterals.size()][];
		for (int i = qliterals.size(); i > 0; i--) {
			if (i < qliterals.size()) {
				for (int j = 0; j < qliterals.get(i).arguments.length; j++) {
					if (qliterals.get(i).arguments[j].startsWith("?")) {
						varSet.add(qliterals.get(i).arguments[j]);
					}
				}
			}
			if (qliterals.get(i - 1).id > 0 && (predFlags[qliterals.get(i - 1).id - 1] & QueryApproxUtils.FLAG_REACHEP) > 0) {
				literalVars[i - 1] = varSet.toArray(new String[varSet.size()]);
			}
		}
		
		varSet = null;
		
		// Builds a goal such as
		// "A=[x],p1(x,y,[x,y,z],[],L1,A),p2(y,z,[x],L1,L2,A),sort(L2,L),...", where each literal
		// carries the assumption list from L(i) to L(i+1).
		StringBuffer out = new StringBuffer("A=[");
		for (int i = 0; i < arguments.size(); i++) {
			if (i > 0) {
				out.append(',');
			}
			out.append(QueryApproxUtils.getArgument(arguments.get(i)));
		}
		out.append("],");
		for (int i = 0; i < qliterals.size(); i++) {
			if (qliterals.get(i).id > 0) {
				out.append(String.format("p%d(", qliterals.get(i).id));
				for (int j = 0; j < qliterals.get(i).arguments.length; j++) {
					out.append(QueryApproxUtils.getArgument(qliterals.get(i).arguments[j]));
					out.append(',');
				}
				// Only REACHEP predicates have the extra variable-list argument; this matches the
				// arities declared in printAuxiliaryRules and printPrologRules.
				if ((predFlags[qliterals.get(i).id - 1] & QueryApproxUtils.FLAG_REACHEP) > 0) {
					out.append('[');
					if (literalVars[i].length > 0) {
						out.append(QueryApproxUtils.getArgument(literalVars[i][0]));
						for (int j = 1; j < literalVars[i].length; j++) {
							out.append(',');
							out.append(QueryApproxUtils.getArgument(literalVars[i][j]));
						}
					}
					out.append("],");
				}
			} else if (qliterals.get(i).id == QueryApproxUtils.EQUAL_ID) {
				out.append(String.format("eq(%s,%s,", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			} else if (qliterals.get(i).id == QueryApproxUtils.NOT_EQUAL_ID) {
				out.append(String.format("neq(%s,%s,", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			} else if (qliterals.get(i).id == QueryApproxUtils.GREATER_THAN_ID) {
				out.append(String.format("gt(%s,%s,", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			} else if (qliterals.get(i).id == QueryApproxUtils.LESS_THAN_ID) {
				out.append(String.format("lt(%s,%s,", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			} else if (qliterals.get(i).id == QueryApproxUtils.GREATER_EQUAL_ID) {
				out.append(String.format("ge(%s,%s,", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			} else if (qliterals.get(i).id == QueryApproxUtils.LESS_EQUAL_ID) {
				out.append(String.format("le(%s,%s,", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			}
			// The first literal starts from an empty assumption list.
			if (i > 0) {
				out.append(String.format("L%d,L%d,A),", i, i + 1));
			} else {
				out.append(String.format("[],L1,A),"));
			}
		}
		// The generated goal sorts the final list and skips it when pruned. Otherwise it prints an
		// EXP line, deletes each stored result that the new one subsumes (inv_prune always ends in
		// failure), and stores the new result. The trailing fail backtracks through every
		// solution.
		out.append(String.format("sort(L%d,L),\\+ pruned(L,A),write('EXP '),write(L),write(' '),writeln(A)," +
				"(inv_prune(L,A);assertz(result(L,A)))," +
				"fail.", qliterals.size()));
		
		return out.toString();
	}
	
	/**
	 * Creates the Prolog part of the one-step query program. That is, only the query atoms and the INEQ atoms are printed.
	 * 
	 * @param qliterals atoms occurring in the query.
	 * @param variables set of variables, i.e., query answers for the current procedure call.
	 * @return query program.
	 */
	public static String getPrologQuery(List<Literal> qliterals, Set<String> variables) {
		// Returns null for an empty query, like getDetailedQuery.
		if (qliterals.size() == 0) {
			return null;
		}

		StringBuffer out = new StringBuffer();
		out.append("query([");
		for (int i = 0; i < qliterals.size(); i++) {
			if (i > 0) {
				out.append(',');
			}
			// Predicates are written as p<id>(...) with bare arguments. Built-ins are recognised
			// by the suffix of their predicate IRI, not by their id.
			if (qliterals.get(i).id > 0) {
				out.append(String.format("p%d(", qliterals.get(i).id));
				for (int j = 0; j < qliterals.get(i).arguments.length; j++) {
					if (j > 0) {
						out.append(',');
					}
					out.append(QueryApproxUtils.getArgument(qliterals.get(i).arguments[j]));
				}
				out.append(')');
			} else if (qliterals.get(i).predicate.toString().endsWith("#EQ")) {
				out.append(String.format("eq(%s,%s)", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			} else if (qliterals.get(i).predicate.toString().endsWith("#NEQ")) {
				out.append(String.format("neq(%s,%s)", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			} else if (qliterals.get(i).predicate.toString().endsWith("#GT")) {
				out.append(String.format("gt(%s,%s)", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			} else if (qliterals.get(i).predicate.toString().endsWith("#LT")) {
				out.append(String.format("lt(%s,%s)", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			} else if (qliterals.get(i).predicate.toString().endsWith("#GE")) {
				out.append(String.format("ge(%s,%s)", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			} else if (qliterals.get(i).predicate.toString().endsWith("#LE")) {
				out.append(String.format("le(%s,%s)", QueryApproxUtils.getArgument(qliterals.get(i).arguments[0]), QueryApproxUtils.getArgument(qliterals.get(i).arguments[1])));
			}
		}
		
		// Output has the form "query([p1(x,y),eq(x,y)],[x]),fail.", with variables listed in the
		// set's iteration order.
		out.append("],[");
		boolean first = true;
		for(String variable : variables) {
			if (first) {
				first = false;
			} else {
				out.append(',');
			}
			out.append(QueryApproxUtils.getArgument(variable));
		}
		out.append("]),fail.");
		
		return out.toString();
	}
	
	/**
	 * Prints the constant part of the XSB map-related part of the query program to the given output stream.
	 * 
	 * @param out print stream.
	 */
	public static void printAuxiliaryRules(PrintStream out) {
		out.println(":- import member/2 from basics.");
		out.println(":- import length/2 from basics.");
		out.println(":- import append/3 from basics.");
		out.println(":- import select/3 from basics.");
		out.println(":- import subsumes/2 from subsumes.");
		out.println(":- import variant/2 from subsumes.");
		
		// Tables recursive predicates only. The arity is the predicate's own arguments plus list
		// in, list out and the answer list, plus one more for REACHEP; for example, a binary
		// REACHEP predicate is tabled as p<n>/6.
		for (int i = 0; i < predFlags.length; i++) {
			if ((predFlags[i] & QueryApproxUtils.FLAG_RECURSIVE) > 0) {
				if ((predFlags[i] & QueryApproxUtils.FLAG_BINARY) > 0) {
					if ((predFlags[i] & QueryApproxUtils.FLAG_REACHEP) > 0) {
						out.printf(":- table p%d/6.%n", i + 1);
					} else {
						out.printf(":- table p%d/5.%n", i + 1);
					}
				} else {
					if ((predFlags[i] & QueryApproxUtils.FLAG_REACHEP) > 0) {
						out.printf(":- table p%d/5.%n", i + 1);
					} else {
						out.printf(":- table p%d/4.%n", i + 1);
					}
				}
			}
		}
		out.println();

		// Interactive driver loop: it reads a query goal, a length bound and an init flag, clears
		// stored results if the flag is 'yes', and runs the goal until the input 'halt' is read.
		// Tables are abolished on each round.
		out.println(":- asserta(visited([],[])),asserta(result([],[])),repeat,abolish_all_tables,");
		out.println("   retractall(visited(_,_)),writeln('QUERY?'),read(Q),");
		out.println("   (Q=='halt'->true;writeln('BOUND?'),read(N),setbound(N),writeln('INIT?'),read(Y),");
		out.println("    (Y=='yes'->retractall(result(_,_));true),(call(Q);writeln('DONE'),read(_),fail)).");
		out.println();
		
		out.println("setbound(N) :- retractall(bound(_)),asserta(bound(N)).");
		// An assumption list may grow only while its length is below the bound N.
		out.println("ok(L) :- bound(N),length(L,NL),NL<N.");
		// A list is pruned when it contains neq of two identical terms, or when a stored result
		// subsumes it through msubset.
		out.println("pruned(L,_) :- member(neq(X,Y),L),X==Y.");
		out.println("pruned(L,A) :- result(L1,A1),msubset(L1,L,A1,A).");
		out.println("inv_prune(L,A) :- result(L1,A1),(msubset(L,L1,A,A1)->write('DEL '),write(L1),write(' '),writeln(A1),retract(result(L1,A1)),fail).");
		// msubset checks whether every element of L1 can be matched to a distinct element of L
		// under subsumption, with the answer lists included in each check.
		out.println("msubset(L1,L,A1,A) :- length(L1,N1),length(L,N),N1=<N,tmsubset([],[],L1,L,A1,A).");
		out.println("tmsubset(_,_,[],_,_,_).");
		out.println("tmsubset(H1,H,[E1|R1],L,A1,A) :- select(E,L,R),subsumes(([E1|H1],A1),([E|H],A)),tmsubset([E1|H1],[E|H],R1,R,A1,A).");
		out.println("mvariant(L1,L,A1,A) :- length(L1,N),length(L,N),tmvariant([],[],L1,L,A1,A).");
		out.println("tmvariant(_,_,[],_,_,_).");
		out.println("tmvariant(H1,H,[E1|R1],L,A1,A) :- select(E,L,R),variant(([E1|H1],A1),([E|H],A)),tmvariant([E1|H1],[E|H],R1,R,A1,A).");
		out.println("remove_ground([H|T],R) :- remove_ground(T,R1),(ground(H)->R=R1;R=[H|R1]).");
		out.println("remove_ground([],[]).");
		out.println("append_sort(L1,L2,L) :- append(L1,L2,L3),sort(L3,L).");
		out.println("in(V,VL,AL) :- in(V,VL);in_list(V,AL).");
		out.println("in(V,VL) :- member(X,VL),X==V.");
		out.println("in_list(V,AL) :- member(A,AL),in_atom(V,A).");
		out.println("in_atom(V,A) :- arg(1,A,X),X==V;(functor(A,_,2),arg(2,A,Y),Y==V).");
	    // Prints an ENCODE line with the list and answers, then reads the goal Q back from
	    // standard input.
	    out.println("encode(L,A,Q) :- write('ENCODE '),write(L),write(' '),writeln(A),read(Q).");

		boolean hasExpos = false;
		// Stops scanning at the first predicate with an existential head.
		for (int i = 0; !hasExpos && i < predFlags.length; i++) {
			if ((predFlags[i] & QueryApproxUtils.FLAG_EXPOS) > 0) {
				hasExpos = true;
			}
		}
		// With such predicates present, query also revisits stored results that contain one of
		// them and that are not variants of an already visited pair. Otherwise it just calls the
		// encoded goal.
		out.print("query(L,A) :- assertz(visited(L,A)),encode(L,A,Q),");
		if (hasExpos) {
			out.println("(call(Q);result(L1,A1),doable(L1),\\+ visited_variant(L1,A1),query(L1,A1)).");
			for (int i = 0; i < predFlags.length; i++) {
				if ((predFlags[i] & QueryApproxUtils.FLAG_EXPOS) > 0) {
					out.printf("doable(L) :- member(p%d(_,_),L),!.%n", i + 1);
				}
			}
			out.println("visited_variant(L,A) :- visited(L1,A1),mvariant(L1,L,A1,A).");
		} else {
			out.println("call(Q).");
		}
		

		out.println();
		// For each built-in, the first clause reuses an atom already in the list (the length is
		// unchanged after sort). The second clause adds the atom as a new assumption when the
		// bound allows and the list is not pruned.
		out.println("eq(X,Y,L1,L2,_) :- length(L1,N),member(eq(X,Y),L1),sort(L1,L2),length(L2,N).");
		out.println("eq(X,Y,L1,L2,A) :- ok(L1),sort([eq(X,Y)|L1],L2),\\+ pruned(L2,A).");
		out.println("neq(X,Y,L1,L2,_) :- length(L1,N),member(neq(X,Y),L1),sort(L1,L2),length(L2,N).");
		out.println("neq(X,Y,L1,L2,A) :- ok(L1),sort([neq(X,Y)|L1],L2),\\+ pruned(L2,A).");
		out.println("gt(X,Y,L1,L2,_) :- length(L1,N),member(gt(X,Y),L1),sort(L1,L2),length(L2,N).");
		out.println("gt(X,Y,L1,L2,A) :- ok(L1),sort([gt(X,Y)|L1],L2),\\+ pruned(L2,A).");
		out.println("lt(X,Y,L1,L2,_) :- length(L1,N),member(lt(X,Y),L1),sort(L1,L2),length(L2,N).");
		out.println("lt(X,Y,L1,L2,A) :- ok(L1),sort([lt(X,Y)|L1],L2),\\+ pruned(L2,A).");
		out.println("ge(X,Y,L1,L2,_) :- length(L1,N),member(ge(X,Y),L1),sort(L1,L2),length(L2,N).");
		out.println("ge(X,Y,L1,L2,A) :- ok(L1),sort([ge(X,Y)|L1],L2),\\+ pruned(L2,A).");
		out.println("le(X,Y,L1,L2,_) :- length(L1,N),member(le(X,Y),L1),sort(L1,L2),length(L2,N).");
		out.println("le(X,Y,L1,L2,A) :- ok(L1),sort([le(X,Y)|L1],L2),\\+ pruned(L2,A).");
	}

	/**
	 * Prints the non-constant part (depending on the ontology and the query) of the XSB map-related part of the query program to the given output stream.
	 * 
	 * @param out print stream.
	 * @param k predicate symbol to consider.
	 * @param predTree the internal representation of a taxonomy of predicate symbols.
	 * @param rules list of all rules.
	 */
	public static void printPrologRules(PrintStream out, int k, Map<String, int[]> predTree, List<LogicalRule> rules) {
		// Stays false when no clause is printed for p<k+1>; the end of the method then adds a
		// failing clause.
		boolean hasRules = false;
		
		/** print query-related rules when necessary (either fact or query part) **/
		if ((predFlags[k] & QueryApproxUtils.FLAG_BINARY) > 0) {
			if ((predFlags[k] & QueryApproxUtils.FLAG_HASFACT) > 0 || (predFlags[k] & QueryApproxUtils.FLAG_EXPOS) > 0) {
				// Existential-head predicates always take the 6-argument form here, which relies
				// on classifyPredicates having also set REACHEP for them. These clauses reuse a
				// listed p(X1,Y1) only under the in/\== checks against VL and the list.
				if ((predFlags[k] & QueryApproxUtils.FLAG_EXPOS) > 0) {
					out.printf("p%d(X,Y,VL,L1,L2,_) :- ", k + 1);
					out.printf("\\+ in(Y,VL,L1),Y\\==X,length(L1,N),member(p%d(X1,Y1),L1),", k + 1);
					out.println("\\+ in(Y1,VL,L1),Y1\\==X1,Y1\\==X,Y\\==X1,X1=X,Y1=Y,sort(L1,L2),length(L2,N).");
					out.printf("p%d(X,Y,VL,L1,L2,_) :- ", k + 1);
					out.printf("\\+ in(Y,VL),Y\\==X,length(L1,N),member(p%d(X1,Y1),L1),", k + 1);
					out.println("Y1==Y,\\+ in(Y1,VL),Y1\\==X1,X1=X,sort(L1,L2),length(L2,N).");
				} else {
					if ((predFlags[k] & QueryApproxUtils.FLAG_REACHEP) > 0) {
						out.printf("p%d(X,Y,_,L1,L2,_) :- ", k + 1);
					} else {
						out.printf("p%d(X,Y,L1,L2,_) :- ", k + 1);
					}
					// The reuse clause checks that the atom is already in L1 by requiring the
					// sorted list to keep its length.
					out.printf("length(L1,N),member(p%d(X,Y),L1),", k + 1);
					out.println("sort(L1,L2),length(L2,N).");
				}

				if ((predFlags[k] & QueryApproxUtils.FLAG_REACHEP) > 0) {
					out.printf("p%d(X,Y,_,L1,L2,A) :- ", k + 1);
				} else {
					out.printf("p%d(X,Y,L1,L2,A) :- ", k + 1);
				}
				// The assumption clause adds p(X,Y) to the list when ok/1 allows it and the result
				// is not pruned.
				out.printf("ok(L1),sort([p%d(X,Y)|L1],L2),\\+ pruned(L2,A).%n", k + 1);
				hasRules = true;
			}
		} else {
			// Unary predicates get the reuse and assumption clauses only when they have stored
			// facts.
			if ((predFlags[k] & QueryApproxUtils.FLAG_HASFACT) > 0) {
				if ((predFlags[k] & QueryApproxUtils.FLAG_REACHEP) > 0) {
					out.printf("p%d(X,_,L1,L2,_) :- ", k + 1);
				} else {
					out.printf("p%d(X,L1,L2,_) :- ", k + 1);
				}
				out.printf("length(L1,N),member(p%d(X),L1),sort(L1,L2),length(L2,N).%n", k + 1);

				if ((predFlags[k] & QueryApproxUtils.FLAG_REACHEP) > 0) {
					out.printf("p%d(X,_,L1,L2,A) :- ", k + 1);
				} else {
					out.printf("p%d(X,L1,L2,A) :- ", k + 1);
				}
				out.printf("ok(L1),sort([p%d(X)|L1],L2),\\+ pruned(L2,A).%n", k + 1);
				hasRules = true;
			}
		}

		/** print query-specific rules, skipping duplicates **/
		List<LogicalRule> outRules = new ArrayList<>();
		for (LogicalRule rule : rules) {
			// Only rules whose head is p<k+1> are printed, and a rule equal to one already printed
			// is skipped.
			if (rule.head.get(0).id != k + 1) {
				continue;
			}
			if (ruleExists(rule, outRules)) {
				continue;
			}
			
			hasRules = true;
			outRules.add(rule);
			if (rule.head.get(0).arguments.length == 2) {
				out.printf("p%d(%s,%s", k + 1, QueryApproxUtils.getArgument(rule.head.get(0).arguments[0]), QueryApproxUtils.getArgument(rule.head.get(0).arguments[1]));
			} else {
				out.printf("p%d(%s", k + 1, QueryApproxUtils.getArgument(rule.head.get(0).arguments[0]));
			}
			// A rule with an empty body becomes a fact clause that passes the list through
			// unchanged.
			if (rule.body.size() == 0) {
				if ((predFlags[k] & QueryApproxUtils.FLAG_REACHEP) > 0) {
					out.println(",_,L,L,_).");
				} else {
					out.println(",L,L,_).");
				}
				continue;
			} else {
				if ((predFlags[k] & QueryApproxUtils.FLAG_REACHEP) > 0) {
					// A body of n literals carries lists L1 to L(n+1) and sorts into L(n+2); for
					// example, n=2 gives head tail "L1,L4,A".
					out.printf(",VL,L1,L%d,A) :- ", rule.body.size() + 2);
				} else {
					out.printf(",L1,L%d,A) :- ", rule.body.size() + 2);
				}
			}			
			// When the second head argument is a function term, it must still be unbound, not
			// already used in VL or the list, and different from the first argument.
			if ((predFlags[k] & QueryApproxUtils.FLAG_EXPOS) > 0 && rule.head.get(0).arguments[1].startsWith("?f")) {
				String funcVar = QueryApproxUtils.getArgument(rule.head.get(0).arguments[1]);
				out.printf("\\+ ground(%s),\\+ in(%s,VL,L1),%s\\==%s,", funcVar, funcVar, funcVar, QueryApproxUtils.getArgument(rule.head.get(0).arguments[0]));
			}
			out.print("length(L1,N1),");
			
			// As in getDetailedQuery, body literal i-1 gets the variables of body literals i and
			// later (head variables are not included), but only for REACHEP predicates. The last
			// literal has no entry.
			String[][] literalVars = new String[rule.body.size() - 1][];
			Set<String> varSet = new TreeSet<>();
			for (int i = rule.body.size() - 1; i > 0; i--) {
				for (int j = 0; j < rule.body.get(i).arguments.length; j++) {
					if (rule.body.get(i).arguments[j].startsWith("?")) {
						varSet.add(rule.body.get(i).arguments[j]);
					}
				}
				if (rule.body.get(i - 1).id > 0 && (predFlags[rule.body.get(i - 1).id - 1] & QueryApproxUtils.FLAG_REACHEP) > 0) {
					literalVars[i - 1] = varSet.toArray(new String[varSet.size()]);
				}
			}
			varSet = null;
			
			for (int i = 0; i < rule.body.size(); i++) {
				// At this point only NOT_EQUAL_ID is handled as a built-in. Every other body
				// literal is indexed into predFlags by its id.
				if (rule.body.get(i).id == QueryApproxUtils.NOT_EQUAL_ID) {
					out.printf("neq(%s,%s,L%d,L%d,A),", QueryApproxUtils.getArgument(rule.body.get(i).arguments[0]), QueryApproxUtils.getArgument(rule.body.get(i).arguments[1]), i + 1, i + 2);
				} else {
					if ((predFlags[rule.body.get(i).id - 1] & QueryApproxUtils.FLAG_REACHEP) > 0) {
						boolean canBeGround = true;
						// For the first body literal of a rule whose head arguments are all
						// variables, VL is passed on without removing ground terms first.
						if (i == 0 && allVariables(rule.head.get(0).arguments)) {
							canBeGround = false;
						}
						if (canBeGround) {
							out.printf("remove_ground(VL,TVL%d),", i + 1);
							// The literals' own later variables are merged into the list, and the
							// i < length check covers the last literal, which has no entry.
							if (i < literalVars.length && literalVars[i].length > 0) {
								out.print("append_sort([");
								out.print(QueryApproxUtils.getArgument(literalVars[i][0]));
								for (int j = 1; j < literalVars[i].length; j++) {
									out.print(',');
									out.print(QueryApproxUtils.getArgument(literalVars[i][j]));
								}
								out.printf("],TVL%d,VL%d),", i + 1, i + 1);
							} else {
								out.printf("sort(TVL%d,VL%d),", i + 1, i + 1);
							}
						} else {
							if (i < literalVars.length && literalVars[i].length > 0) {
								out.print("append_sort([");
								out.print(QueryApproxUtils.getArgument(literalVars[i][0]));
								for (int j = 1; j < literalVars[i].length; j++) {
									out.print(',');
									out.print(QueryApproxUtils.getArgument(literalVars[i][j]));
								}
								out.printf("],VL,VL%d),", i + 1);
							} else {
								out.printf("sort(VL,VL%d),", i + 1);
							}
						}
					}
					if (rule.body.get(i).arguments.length == 2) {
						out.printf("p%d(%s,%s", rule.body.get(i).id, QueryApproxUtils.getArgument(rule.body.get(i).arguments[0]), QueryApproxUtils.getArgument(rule.body.get(i).arguments[1]));
					} else {
						out.printf("p%d(%s", rule.body.get(i).id, QueryApproxUtils.getArgument(rule.body.get(i).arguments[0]));
					}
					if ((predFlags[rule.body.get(i).id - 1] & QueryApproxUtils.FLAG_REACHEP) > 0) {
						out.printf(",VL%d,L%d,L%d,A),", i + 1, i + 1, i + 2);
					} else {
						out.printf(",L%d,L%d,A),", i + 1, i + 2);
					}
				}
			}
			// Sorting the final list and requiring N2>=N1 ensures the body did not shrink the
			// assumption list it was given.
			out.printf("sort(L%d,L%d),length(L%d,N2),N2>=N1.%n", rule.body.size() + 1, rule.body.size() + 2, rule.body.size() + 2);
		}
		
		// Prints a clause that always fails, with the arity the callers use, so that calls to
		// p<k+1> have a definition.
		if (!hasRules) {
			if ((predFlags[k] & QueryApproxUtils.FLAG_BINARY) > 0) {
				if ((predFlags[k] & QueryApproxUtils.FLAG_REACHEP) > 0) {
					out.printf("p%d(_,_,_,_,_,_) :- fail.%n", k + 1);
				} else {
					out.printf("p%d(_,_,_,_,_) :- fail.%n", k + 1);
				}
			} else {
				if ((predFlags[k] & QueryApproxUtils.FLAG_REACHEP) > 0) {
					out.printf("p%d(_,_,_,_,_) :- fail.%n", k + 1);
				} else {
					out.printf("p%d(_,_,_,_) :- fail.%n", k + 1);
				}
			}
		}
	}

	/**
	 * Checks whether all arguments of the given list are variables.
	 * 
	 * @param arguments list of arguments.
	 * @return true if and only if all arguments start with a <tt>?</tt>.
	 */
	private static boolean allVariables(String[] arguments) {
		// An empty array gives true.
		for (int i = 0; i < arguments.length; i++) {
			if (!arguments[i].startsWith("?")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether the given rule already exists in the given list.
	 * 
	 * @param rule logical rule.
	 * @param outRules list of rules.
	 * @return true if and only if the given rule already exists in the list. 
	 */
	private static boolean ruleExists(LogicalRule rule, List<LogicalRule> outRules) {
		// Two rules match when their heads are equal and their bodies are equal position by
		// position, so the same literals in a different order count as different rules.
		for (LogicalRule r : outRules) {
			if (r.head.get(0).equals(rule.head.get(0)) && r.body.size() == rule.body.size()) {
				int k = r.body.size() - 1;
				while (k >= 0 && r.body.get(k).equals(rule.body.get(k))) {
					k--;
				}
				if (k < 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Constructs the actual term for a given argument. The input is given in the form <tt>?f(x)</tt> for existentially quantified variables (Skolem functions resp.),
	 * <tt>?x</tt> for ordinary variables, or <tt>x</tt> for fixed values. The outcome is <tt>f_x</tt>,<tt>x</tt>, and <tt>x</tt>, respectively. 
	 * 
	 * @param arg argument.
	 * @return constructed argument.
	 */
	private static String getArgument(String arg) {
		// Function terms are rewritten: "?f1(x)" has '(' at index 3, giving "x" and "f1", which
		// are joined as "x_f1". Other variables lose their "?" and constants stay unchanged.
		if (arg.startsWith("?f")) {
			int start = arg.indexOf('(');
			int end = arg.lastIndexOf(')');
			return String.format("%s_%s", arg.substring(start + 1, end), arg.substring(1, start));
		}
		return arg.startsWith("?") ? arg.substring(1) : arg;
	}
		
	/**
	 * Sorts the body atoms of a rule in such a way that literals that can be matched with the facts in a database (resp. only with very few candidates) 
	 * are processed first.
	 * 
	 * @param rule logical rule.
	 */
	public static void sortRule(LogicalRule rule) {
		// Unlike getDetailedQuery, the single argument of a unary head counts as bound, and the
		// head arguments are passed to computeLevel.
		Set<String> boundVars = new HashSet<>();
		
		if (rule.head.get(0).arguments.length == 1) {
			boundVars.add(rule.head.get(0).arguments[0]);
		}
		for (int i = 0; i < rule.body.size(); i++) {
			for (int j = 0; j < rule.body.get(i).arguments.length; j++) {
				if (!rule.body.get(i).arguments[j].startsWith("?")) {
					boundVars.add(rule.body.get(i).arguments[j]);
				}
			}
		}

		int numConsidered = rule.body.size();

		int[] lastLevels = new int[numConsidered];
		// The same greedy selection sort as in getDetailedQuery: each round picks the lowest
		// level, with ties broken by the previous round's levels. The last position is never
		// compared on its own; it keeps whatever remains.
		for (int i = 0; i < numConsidered - 1; i++) {
			int[] curLevels = new int[numConsidered];
			curLevels[i] = computeLevel(rule.body.get(i), boundVars, rule.head.get(0).arguments);
			int k = i;
			for (int j = i + 1; j < numConsidered; j++) {
				curLevels[j] = computeLevel(rule.body.get(j), boundVars, rule.head.get(0).arguments);
				if (curLevels[j] < curLevels[k] || (curLevels[j] == curLevels[k] && lastLevels[j] < lastLevels[k])) {
					k = j;
				}
			}
			if (k > i) {
				Literal lit = rule.body.get(i);
				rule.body.set(i, rule.body.get(k));
				rule.body.set(k, lit);
				int level = curLevels[i];
				curLevels[i] = curLevels[k];
				curLevels[k] = level;
			}
			lastLevels = curLevels;
			for (int j = 0; j < rule.body.get(i).arguments.length; j++) {
				boundVars.add(rule.body.get(i).arguments[j]);
			}
		}
	}	
	
	/**
	 * Calculates the integral preference level for a given literal and a list of bound variables in the rule body.<br/>
	 * Lower levels are preferred.
	 * 
	 * @param lit literal.
	 * @param boundVars set of bound variables.
	 * @param headArgs arguments of the atom occurring in the rule head.
	 * @return integral preference level.
	 */
	private static int computeLevel(Literal lit, Set<String> boundVars, String [] headArgs) {
		// Inequality literals always go first (level 0). Other built-ins get level 1 when both
		// arguments are bound, otherwise 14, which places them last.
		if (lit.predicate.equals(OWL2Datalog.NOT_EQUAL_IRI)) {
			return 0;
		} else if (lit.id <= 0) {
			if (boundVars.contains(lit.arguments[0]) && boundVars.contains(lit.arguments[1])) {
				return 1;
			} else {
				return 14;
			}
		} else if ((predFlags[lit.id - 1] & QueryApproxUtils.FLAG_RINHEAD) == 0) {
			return 2;
		} else if (lit.arguments.length == 2 && boundVars.contains(lit.arguments[0]) && boundVars.contains(lit.arguments[1])) {
			return 3;
		} else if (lit.arguments.length == 1 && boundVars.contains(lit.arguments[0]) && (predFlags[lit.id - 1] & QueryApproxUtils.FLAG_ATOMIC) > 0) {
			return 4;
		} else if (lit.arguments.length == 2 && (boundVars.contains(lit.arguments[0]) || boundVars.contains(lit.arguments[1]))) {
			if ((predFlags[lit.id - 1] & QueryApproxUtils.FLAG_ATOMIC) > 0) {
				return 5;
			} else {
				return 6;
			}
		} else if (headArgs != null && lit.arguments.length == 2 && headArgs.length == 2
				&& (headArgs[0].equals(lit.arguments[0]) || headArgs[0].equals(lit.arguments[1])
						|| headArgs[1].equals(lit.arguments[0]) || headArgs[1].equals(lit.arguments[1]))) {
			if ((predFlags[lit.id - 1] & QueryApproxUtils.FLAG_ATOMIC) > 0) {
				return 7;
			} else {
				return 8;
			}
		} else if ((predFlags[lit.id - 1] & QueryApproxUtils.FLAG_EXPOS) > 0) {
			return 10;
		} else if (lit.arguments.length == 2) {
			return 9;
		} else if ((predFlags[lit.id - 1] & QueryApproxUtils.FLAG_ATOMIC) > 0) {
			return 11;
		} else if (boundVars.contains(lit.arguments[0])) {
			return 12;
		} else {
			return 13;
		}
	}

	/**
	 * Retrieves some further meta data.
	 * 
	 * @param predTree the internal representation of a taxonomy of predicate symbols.
	 * @param rules list of all rules.
	 * @return a vector encoding additional information about each predicate symbol.
	 */
	public static int[] classifyPredicates(Map<String, int[]> predTree, List<LogicalRule> rules) {
		// Copies each predicate's flags into the slot at id-1.
		predFlags = new int[predTree.size()];
		for (int[] data : predTree.values()) {
			predFlags[data[0] - 1] = data[1];
		}

		for (int i = 0; i < predFlags.length; i++) {
			// ATOMIC means the predicate has facts but is not the head of any rule.
			if ((predFlags[i] & QueryApproxUtils.FLAG_HASFACT) > 0 && (predFlags[i] & QueryApproxUtils.FLAG_INHEAD) == 0) {
				predFlags[i] |= QueryApproxUtils.FLAG_ATOMIC;
			}
			// reach is filled by filterRules, which must run first. The i < reach.length guard
			// skips ids added after reach was sized.
			if (i < reach.length && reach[i][i]) {
				predFlags[i] |= QueryApproxUtils.FLAG_RECURSIVE;
			}
			if ((predFlags[i] & QueryApproxUtils.FLAG_EXPOS) > 0) {
				// REACHEP goes to each existential-head predicate and to every predicate that
				// depends on it through reach.
				predFlags[i] |= QueryApproxUtils.FLAG_REACHEP;
				if (i < reach.length) {
					for (int k = 0; k < reach.length; k++) {
						if (reach[k][i]) {
							predFlags[k] |= QueryApproxUtils.FLAG_REACHEP;
						}
					}
				}
			}
		}
		
		// Writes the derived flags back into predTree so both views agree.
		for (int[] data : predTree.values()) {
			data[1] = predFlags[data[0] - 1];
		}
		
		return predFlags;
	}
	
	/**
	 * Deletes all rules and predicate symbols that do not contribute to the result set of the given query.
	 * 
	 * @param predTree the internal representation of a taxonomy of predicate symbols.
	 * @param rules list of all rules.
	 * @return predicate names for the given predicate IDs.
	 */
	public static String[] filterRules(Map<String, int[]> predTree, List<LogicalRule> rules) {
		// Names are stored at id-1; this assumes every id from 1 to predTree.size() is used.
		predNames = new String[predTree.size()];
		for (Map.Entry<String, int[]> entry : predTree.entrySet()) {
			predNames[entry.getValue()[0] - 1] = entry.getKey();
		}

		reach = new boolean[predTree.size()][predTree.size()];
		visited = new boolean[predTree.size()];
		
		int count = 0;
		// Repeats until a pass removes no rule, since removing one rule can take the last INHEAD
		// away from another predicate. count starts at 0, so the loop runs at least once when
		// rules is not empty.
		while (rules.size() != count) {
			for (int i = 0; i < predTree.size(); i++) {
				for (int j = 0; j < predTree.size(); j++) {
					reach[i][j] = false;
				}
			}
			// Direct edges go from head to body predicate. Built-in literals (id at most 0) add no
			// edge.
			for (LogicalRule rule : rules) {
				if (rule.head.size() != 1) {
					continue;
				}
				for (int j = 0; j < rule.body.size(); j++) {
					if (rule.body.get(j).id <= 0) {
						continue;
					}
					reach[rule.head.get(0).id - 1][rule.body.get(j).id - 1] = true;
				}
			}
			
			// For each start predicate curVisit, row curVisit is extended to its transitive
			// closure by depth-first search from each direct successor.
			for (curVisit = 0; curVisit < visited.length; curVisit++) {
				for (int i = 0; i < visited.length; i++) {
					visited[i] = false;
				}
				for (int i = 0; i < visited.length; i++) {
					if (visited[i] || !reach[curVisit][i]) {
						continue;
					}
					searchReachPredicates(i);
				}
			}
			
			count = rules.size();		
			// Walks backwards so that removals do not skip rules.
			for (int i = count - 1; i >= 0; i--) {
				if (orphanRule(rules.get(i), predTree)) {
					rules.remove(i);
				}
			}
			
			if (rules.size() < count) {
				// Clears INHEAD and the derived bits, then sets INHEAD again only for predicates
				// still heading a remaining rule.
				for (int[] data : predTree.values()) {
					data[1] &= QueryApproxUtils.FLAG_NINHEAD;
				}
				for (LogicalRule rule : rules) {
					if (rule.head.size() == 1) {
						predTree.get(rule.head.get(0).predicate.getFragment())[1] |= QueryApproxUtils.FLAG_INHEAD;
					}
				}
			}
		}
		
		return predNames;
	}
	
	/**
	 * Checks whether the given rule should be pruned.
	 * 
	 * @param rule logical rule.
	 * @param predTree the internal representation of a taxonomy of predicate symbols.
	 * @return true if and only if the rule should be pruned.
	 */
	private static boolean orphanRule(LogicalRule rule, Map<String, int[]> predTree) {
		for (int i = 0; i < rule.body.size(); i++) {
			// Only inequality literals (id 0) are skipped; every other body literal is looked up
			// by its IRI fragment.
			if (rule.body.get(i).id == 0) {
				continue;
			}
			int[] data = predTree.get(rule.body.get(i).predicate.getFragment());
			// The rule is an orphan as soon as one body predicate has no fact and no deriving
			// rule.
			if ((data[1] & QueryApproxUtils.FLAG_RINHEAD) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Searches for all predicates reachable by the given predicate.
	 * 
	 * @param k predicate ID.
	 */
	private static void searchReachPredicates(int k) {
		visited[k] = true;
		// Rows with a lower index than curVisit were completed in earlier rounds, so their
		// successors are copied directly without recursing.
		if (k < curVisit) {
			for (int i = 0; i < visited.length; i++) {
				if (reach[k][i]) {
					reach[curVisit][i] = true;
					visited[i] = true;
				}
			}
		} else {
			// Otherwise the search recurses into each unvisited successor, adding it to row
			// curVisit.
			for (int i = 0; i < visited.length; i++) {
				if (!visited[i] && reach[k][i]) {
					reach[curVisit][i] = true;
					searchReachPredicates(i);
				}
			}
		}
	}

	/**
	 * Extracts additional information about predicate symbols from the ontology. 
	 * 
	 * @param predTree the internal representation of a taxonomy of predicate symbols.
	 * @param onto ontology.
	 * @param rules list of all rules.
	 */
	public static void initPredicates(Map<String, int[]> predTree, OWLOntology onto, List<LogicalRule> rules) {
		// Predicates are keyed by IRI fragment, so two IRIs with the same fragment share one
		// entry. A new entry's id is the map size plus 1.
		Iterator<OWLClass> itc = onto.getClassesInSignature().iterator();
		Iterator<OWLObjectProperty> ito;
		Iterator<OWLDataProperty> itd;

		while (itc.hasNext()) {
			OWLClass c = itc.next();
			// owl:Thing and owl:Nothing get no id.
			if (c.isOWLThing() || c.isOWLNothing()) {
				continue;
			}
			int[] data = predTree.get(c.getIRI().getFragment());
			if (data == null) {
				predTree.put(c.getIRI().getFragment(), new int[] {predTree.size() + 1, 0});
			}
		}
		
		ito = onto.getObjectPropertiesInSignature().iterator();
		while (ito.hasNext()) {
			OWLObjectProperty op = ito.next();
			int[] data = predTree.get(op.getIRI().getFragment());
			if (data == null) {
				predTree.put(op.getIRI().getFragment(), new int[] {predTree.size() + 1, QueryApproxUtils.FLAG_OBJECTP});
			}
		}
		
		itd = onto.getDataPropertiesInSignature().iterator();
		while (itd.hasNext()) {
			OWLDataProperty dp = itd.next();
			// The type comes from the first datatype range only: double or float gives DOUBLEP,
			// integer gives INTEGERP, and anything else (or no datatype range) stays STRINGP.
			int ftype = QueryApproxUtils.FLAG_STRINGP; 
			for (OWLDataRange range : dp.getRanges(onto)) {
				if (!range.isDatatype()) {
					continue;
				}
				if (range.asOWLDatatype().isDouble() || range.asOWLDatatype().isFloat()) {
					ftype = QueryApproxUtils.FLAG_DOUBLEP;
				} else if (range.asOWLDatatype().isInteger()) {
					ftype = QueryApproxUtils.FLAG_INTEGERP;
				}
				break;
			}
			int[] data = predTree.get(dp.getIRI().getFragment());
			if (data == null) {
				predTree.put(dp.getIRI().getFragment(), new int[] {predTree.size() + 1, ftype});
			}
		}
				
		for (LogicalRule rule : rules) {
			// Head predicates not yet known get a new id with INHEAD. A binary head whose second
			// argument starts with "?f" also gets EXPOS and counts as an object property.
			int[] data = predTree.get(rule.head.get(0).predicate.getFragment());
			if (data == null) {
				if (rule.head.get(0).arguments.length == 1) {
					predTree.put(rule.head.get(0).predicate.getFragment(), new int[] {predTree.size() + 1, QueryApproxUtils.FLAG_INHEAD});
				} else if (rule.head.get(0).arguments[1].startsWith("?f")) {
					predTree.put(rule.head.get(0).predicate.getFragment(), new int[] {predTree.size() + 1, QueryApproxUtils.FLAG_INHEAD | QueryApproxUtils.FLAG_EXPOS | QueryApproxUtils.FLAG_OBJECTP});
				} else {
					predTree.put(rule.head.get(0).predicate.getFragment(), new int[] {predTree.size() + 1, QueryApproxUtils.FLAG_INHEAD | QueryApproxUtils.FLAG_OBJECTP});
				}
				// predTree.size() after the put equals the id just assigned.
				rule.head.get(0).id = predTree.size();
			} else {
				// Known predicates gain INHEAD, and EXPOS when this head has a function term as
				// its second argument.
				data[1] |= QueryApproxUtils.FLAG_INHEAD;
				if (rule.head.get(0).arguments.length == 2 && rule.head.get(0).arguments[1].startsWith("?f")) {
					data[1] |= QueryApproxUtils.FLAG_EXPOS;
				}
				rule.head.get(0).id = data[0]; 
			}
		}
		
		for (LogicalRule rule : rules) {
			for (int i = 0; i < rule.body.size(); i++) {
				// Inequality literals get the fixed id 0 instead of a predicate entry.
				if (rule.body.get(i).predicate.equals(OWL2Datalog.NOT_EQUAL_IRI)) {
					rule.body.get(i).id = QueryApproxUtils.NOT_EQUAL_ID;
					continue;
				}
	
				int[] data = predTree.get(rule.body.get(i).predicate.getFragment());
				// Body predicates not yet known get a new id, typed as an object property when
				// they take two arguments.
				if (data == null) {
					if (rule.body.get(i).arguments.length == 2) {
						predTree.put(rule.body.get(i).predicate.getFragment(), new int[] {predTree.size() + 1, QueryApproxUtils.FLAG_OBJECTP});
					} else {
						predTree.put(rule.body.get(i).predicate.getFragment(), new int[] {predTree.size() + 1, 0});
					}
					rule.body.get(i).id = predTree.size();
				} else {
					rule.body.get(i).id = data[0]; 
				}
			}
		}
	}
}
