/*
 * Answers a conjunctive query over an ontology whose facts are stored in a relational database,
 * and for answers that hold only if certain facts are added, it finds those facts as explanations.
 * doWork turns individual and literal names into numeric ids, rewrites the query together with the
 * input clauses, and runs the rewriting as SQL to collect direct answers with empty explanations.
 * When the cardinality threshold is positive, it merges unifiable body atoms into extra clauses
 * and tries sets of abducible atoms of growing size. Each candidate set is checked against the
 * optional constraints by temporarily inserting rows, and each answer keeps the explanation that
 * is a multiset subset of the one stored before. The answers go out as an example table with
 * decoded names, and idMap, lastSQL, extendedClauses and the configuration fields are state shared
 * across the private helpers.
 */
package com.solrevex.operator.owl.inference;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.ClauseList;
import com.solrevex.operator.owl.IntArrayComparator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.oxford.comlab.requiem.evaluator.Evaluator;
import org.oxford.comlab.requiem.parser.ELHIOParser;
import org.oxford.comlab.requiem.rewriter.Clause;
import org.oxford.comlab.requiem.rewriter.Rewriter;
import org.oxford.comlab.requiem.rewriter.Substitution;
import org.oxford.comlab.requiem.rewriter.Term;
import org.oxford.comlab.requiem.rewriter.Variable;

/**
 * This class implements the abduction-based conjunctive query answering operator.
 * 
 */
public class AbductionBasedCQAOperator extends Operator {

	private static final String PARAMETER_QUERY = "conjunctive_query";
	
	/**
	 * A value of 0 skips the abduction search entirely, so only direct answers, each with an empty
	 * explanation, are returned.
	 */
	private static final String PARAMETER_THRESHOLD = "cardinality_threshold";
	
	/**
	 * When true, only unary atoms may be abduced; atoms of higher arity must then be matched in
	 * the data.
	 */
	private static final String PARAMETER_CONCEPT_ONLY = "only_concepts_are_abducible";

	/**
	 * Shared explanation for answers found without abduction. isMSubset returns false whenever the
	 * candidate is longer, so a non-empty explanation can never replace this one.
	 */
	private static final Term[] EMPTY_TERMS = new Term[0];
	
	private InputPort clauseListInput = this.getInputPorts().createPort("clauses", ClauseList.class);
	
	/**
	 * Optional input: doWork reads it with getDataOrNull, and a missing or empty clause list means
	 * no consistency checks are done.
	 */
	private InputPort constraintListInput = this.getInputPorts().createPort("rewritten constraints");
	
	private OutputPort answerSetOutput = this.getOutputPorts().createPort("answer set");
	
	private OutputPort rewritingOutput = this.getOutputPorts().createPort("rewriting");
	
	/**
	 * Receives the input clause list unchanged, alongside the rewriting.
	 */
	private OutputPort originalOutput = this.getOutputPorts().createPort("original");
	
	/**
	 * Cache from numeric individual or literal id to its display form (<name> or 'literal').
	 * replaceConstant and replaceConstants fill it, the decode methods read it, and doWork resets
	 * it on each run.
	 */
	private Map<Integer,String> idMap;
	
	/**
	 * Holds the SQL text most recently built, so the error handlers can print the statement that
	 * failed.
	 */
	private String lastSQL = null;
	
	/**
	 * Rewritten clauses plus every variant made by merging unifiable body atoms. doWork sets it
	 * before expandClause is called, and isDuplicate scans it.
	 */
	private List<Clause> extendedClauses;
	
	public AbductionBasedCQAOperator(OperatorDescription description) {
		super(description);
		// The precondition only declares the expected ClauseList type; doWork still tolerates a
		// missing input.
		constraintListInput.addPrecondition(new SimplePrecondition(constraintListInput, new MetaData(ClauseList.class), false));
		// The answer set metadata gets the string attribute explanation, which matches the last
		// column doWork builds.
		this.getTransformer().addRule(new GenerateNewExampleSetMDRule(answerSetOutput) {
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				metaData.addAttribute(new AttributeMetaData("explanation", Ontology.STRING));
				return metaData;
			}
		});
		this.getTransformer().addGenerationRule(rewritingOutput, ClauseList.class); 
		this.getTransformer().addPassThroughRule(clauseListInput, originalOutput);
	}
	
	/* This method decides the parameters of the operator.
	 */
	public List<ParameterType> getParameterTypes() {
		 List<ParameterType> types = super.getParameterTypes();
		 types.add(new ParameterTypeString(PARAMETER_QUERY, "The conjunctive query of the form " +
		 		"Q(X)&lt;-P1(X1),P2(X2),...,Pn(Xn) to be answered, where X is either \"0\" (for " +
		 		"Boolean query) or a list of variables of the form ?number which are contained in " +
		 		"X1,X2,...,Xn (for non-Boolean query), and X1,...,Xn are lists of variables of " +
		 		"the form ?number or individuals of the form &lt;uri&gt; or literals of the form " +
		 		"\'literal\'.", false, false));
		 // Default 1, allowed range 0 to Integer.MAX_VALUE; the search loop also caps it at the
		 // largest number of abducible atoms in any clause.
		 types.add(new ParameterTypeInt(PARAMETER_THRESHOLD, "The upper bound of the cardinality " +
		 		"of an admissible multi-set based representive explanation has.", 0, Integer.MAX_VALUE, 1, false));
		 types.add(new ParameterTypeBoolean(PARAMETER_CONCEPT_ONLY, "Indicates whether only " +
		 		"concept names are used as abducible predicates.", false, false));
		 // Connection parameters are needed because all answering, probing and consistency checks
		 // run as SQL on one database connection.
		 types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		 return types;
	}

	public void doWork() throws OperatorException {
		// Reset per run so that names cached by an earlier execution do not leak into this one.
		idMap = new HashMap<Integer,String>();
		ELHIOParser parser = new ELHIOParser(Rewriter.m_termFactory);
		Clause query = null;
		DatabaseHandler databaseHandler = null;
		try {
		// The outer try exists only so the finally block at the end always disconnects the
		// database, whatever fails in between.
		try {
			databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
			// Names are replaced by quoted numeric ids before parsing, so the parsed query uses
			// the same encoding as the database tables.
			String queryStr = replaceConstant(getParameterAsString(PARAMETER_QUERY).trim(),
												databaseHandler);
			getLog().log(queryStr);
			query = parser.getQuery(queryStr);
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		if (query == null)
			throw new OperatorException("Invalid query!");
		List<Clause> constraints = null;
		// An empty constraint list is treated like a missing one, leaving constraints null, which
		// switches off every isConsistent call.
		ClauseList constraintList = constraintListInput.getDataOrNull(ClauseList.class);
		if (constraintList != null && constraintList.getClauses().size()>0)
			constraints = new ArrayList<Clause>(constraintList.getClauses());
		ClauseList clauseList = clauseListInput.getData(ClauseList.class);
		// Copied because replaceConstants overwrites entries and the query is appended, while the
		// untouched input list is delivered on the original port.
		List<Clause> clauses = new ArrayList<Clause>(clauseList.getClauses());
		try {
			if (constraints != null)
				replaceConstants(constraints,databaseHandler);
			replaceConstants(clauses,databaseHandler);
			clauses.add(query); // add the query to be rewritten
			Rewriter rewriter = new Rewriter();
			clauses = rewriter.rewrite(clauses,"G");
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		rewritingOutput.deliver(new ClauseList(clauses));
		originalOutput.deliver(clauseList);
		// In map from each answer to its explanation, the integer array is the integer encoding
		// of the answer and Term[] is the corresponding explanation encoded as variables
		IntArrayComparator comparator = new IntArrayComparator();
		// Keys are int arrays, which have identity equality, so a TreeMap with an element-wise
		// comparator is needed to merge equal answers.
		Map<int[],Term[]> answerMap = new TreeMap<int[],Term[]>(comparator);
		// for each answer (encoded as an integer) this map gives its explanation encoded as variables
		lastSQL = Evaluator.getSimpleSQL(clauses,false);
		try {
			Statement stmt = databaseHandler.createStatement(false);
			ResultSet rs = stmt.executeQuery(lastSQL);
			while (rs.next()) {
				// Columns are read by position 1..arity. Duplicate rows produce equal keys and
				// collapse into one map entry.
				int[] key = new int[query.getHead().getArity()];
				for (int i=0; i<key.length; i++)
					key[i] = rs.getInt(i+1);
				// initially, all answers have empty explanations
				answerMap.put(key, EMPTY_TERMS);
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			if (lastSQL != null)
				System.err.println(lastSQL);
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		int threshold = getParameterAsInt(PARAMETER_THRESHOLD);
		if (threshold > 0) {
			// Starts from the rewriting itself, and expandClause appends merged variants, so later
			// loops see both.
			extendedClauses = new ArrayList<Clause>(clauses);
			for (Clause clause : clauses)
				expandClause(clause);
			boolean conceptOnly = getParameterAsBoolean(PARAMETER_CONCEPT_ONLY);
			int maxCardinality = 0;
			int maxPresent = 0;
			Set<String> absentFacts = new HashSet<String>();
			Set<String> presentFacts = new HashSet<String>();
			// First pass: finds the largest count of abducible atoms and of non-abducible atoms in
			// any clause to size scratch arrays, and probes every ground body atom once against
			// the data.
			for (Clause clause : extendedClauses) {
				int cardinality = 0;
				for (int i=0; i<clause.getBody().length; i++)
					if (!conceptOnly || clause.getBody()[i].getArity()==1)
						cardinality++;
				if (cardinality > maxCardinality)
					maxCardinality = cardinality;
				// Body length minus cardinality is the number of atoms that may not be abduced,
				// which are non-unary ones when conceptOnly is set.
				if (clause.getBody().length - cardinality > maxPresent)
					maxPresent = clause.getBody().length - cardinality;
				try {
					Statement stmt = databaseHandler.createStatement(false);
					for (int i=0; i<clause.getBody().length; i++)
						if (isGroundAtom(clause.getBody()[i])) {
							String theFact = clause.getBody()[i].toString();
							if (!absentFacts.contains(theFact) && !presentFacts.contains(theFact)) {
								// A one-atom clause with no head works as an existence test: any
								// returned row counts the fact as present.
								lastSQL = Evaluator.getSimpleSQL(new Clause(new Term[]{clause.getBody()[i]},null),true);
								ResultSet rs = stmt.executeQuery(lastSQL);
								if (rs.next())
									presentFacts.add(theFact);
								else
									absentFacts.add(theFact);
								rs.close();
							}
						}
					stmt.close();
				} catch (SQLException e) {
					if (lastSQL != null)
						System.err.println(lastSQL);
					e.printStackTrace();
					throw new OperatorException(e.getMessage());
				}
			}
			// cacheBadAtoms[i] is a list of bad explanations for clause i
			Term[] absentAtoms = new Term[maxCardinality + maxPresent]; // temporary array
			Term[] undetAtoms = new Term[maxCardinality];
			Term[] presentAtoms = new Term[maxPresent];
			// Per clause: null means nothing is known yet; an empty list means the clause can give
			// no further explanation; a non-empty list holds index sets of undetermined atoms that
			// were found inconsistent together.
			List<int[]>[] cacheBadAtoms =  new List[extendedClauses.size()];
			// Capped only after the arrays are sized, so the arrays still fit every clause.
			if (maxCardinality > threshold)
				maxCardinality = threshold;
			// All clauses are tried at cardinality 1 before any at cardinality 2, so smaller
			// explanations reach answerMap first and larger ones only replace them when they are
			// multiset subsets.
			for (int cardinality=1; cardinality<=maxCardinality; cardinality++)
				for (int n=0; n<extendedClauses.size(); n++) {
					if (cacheBadAtoms[n] == null || cacheBadAtoms[n].size()>0) {
						checkForStop();
						Clause clause = extendedClauses.get(n);
						int nrOfPresent = 0;
						int nrOfUndet = 0;
						int nrOfAbsent = 0;
						// Non-ground atoms become undetermined (abducible) or present (must match
						// data); ground atoms found in the data are dropped because they already
						// hold, and absent ground ones must be abduced.
						for (int i=0; i<clause.getBody().length; i++)
							if (!isGroundAtom(clause.getBody()[i])) { // not a ground atom
								if (conceptOnly && clause.getBody()[i].getArity()!=1)
									presentAtoms[nrOfPresent++] = clause.getBody()[i];
								else
									undetAtoms[nrOfUndet++] = clause.getBody()[i];
							} else {
								String theFact = clause.getBody()[i].toString();
								if (absentFacts.contains(theFact)) {
									absentAtoms[nrOfAbsent++] = clause.getBody()[i];
									// The break leaves the counts partial, but the empty cache
									// list makes the check right below skip this clause now and in
									// later rounds.
									if (conceptOnly && clause.getBody()[i].getArity()>1) {
										// an absent non-concept fact cannot be abduced
										cacheBadAtoms[n] = new ArrayList<int[]>();
										break;
									}
								}
							}
						// Diagnostic line: counts of absent, undetermined and present atoms,
						// answers so far, and cached bad sets (-1 when none).
						System.out.printf("[%d] %s [A%d,U%d,P%d,R%d,B%d]%n",cardinality,
											clause.toString(),nrOfAbsent,nrOfUndet,nrOfPresent,
											answerMap.size(),
											cacheBadAtoms[n]!=null?cacheBadAtoms[n].size():-1);
						if (cacheBadAtoms[n]!=null && cacheBadAtoms[n].size() == 0)
							continue; // no more explanation is possible (added to cache before)
						try {
							// Every abduced atom is an absent ground fact, so the explanation is
							// fixed and only the remaining atoms must be matched in the data.
							if (nrOfAbsent == cardinality) {
								// If the absent facts alone clash with the constraints, the clause
								// is marked hopeless; a list that already exists is left as is.
								if (constraints != null 
										&& !isConsistent(absentAtoms,nrOfAbsent,constraints,databaseHandler)) {
									if (cacheBadAtoms[n]==null)
										cacheBadAtoms[n] = new ArrayList<int[]>();
									continue;
								}
								// With no non-ground atoms left there is nothing to query, so
								// nothing is added for this clause.
								if (nrOfUndet + nrOfPresent > 0) {
									Term[] explanation = new Term[nrOfAbsent];
									for (int t=0; t<nrOfAbsent; t++)
										explanation[t] = absentAtoms[t];
									Term[] body = new Term[nrOfUndet + nrOfPresent];
									for (int t=0; t<nrOfPresent; t++)
										body[t] = presentAtoms[t];
									for (int t=nrOfPresent; t<body.length; t++)
										body[t] = undetAtoms[t - nrOfPresent];
									Set<Integer> bodyIndices = new HashSet<Integer>();
									for (int t=0; t<body.length; t++)
										for (int j=0; j<body[t].getArity(); j++)
											if (body[t].getArgument(j) instanceof Variable)
												bodyIndices.add(((Variable) body[t].getArgument(j)).getIndex());
									// ensure each headIndex appears in bodyIndices
									// replace each headIndex not bodyIndices by a constant of form "-number"
									Map<Integer,Integer> headMap = new HashMap<Integer,Integer>();
									// Head variables missing from the remaining body cannot be
									// bound by SQL. Example: head Q(?1,?2) with only ?1 in the
									// body gives Q(?1,"-1"), so that column returns -1 and decodes
									// as ?0.
									Term[] args = new Term[clause.getHead().getArity()];
									for (int t=0; t<args.length; t++)
										if (clause.getHead().getArgument(t) instanceof Variable) {
											int index = ((Variable) clause.getHead().getArgument(t)).getIndex();
											if (bodyIndices.contains(index))
												args[t] = clause.getHead().getArgument(t);
											else {
												Integer id = headMap.get(index);
												if (id == null) {
													// Yields -1, -2, … for distinct unbound variables,
													// and a repeated variable reuses its id through
													// headMap.
													id = -1 - headMap.size();
													headMap.put(index,id);
												}
												args[t] = Rewriter.m_termFactory.getConstant("\"" + id.toString() + "\"");
											}
										} else
											args[t] = clause.getHead().getArgument(t);
									Term head = Rewriter.m_termFactory.getFunctionalTerm(clause.getHead().getName(),args);
									lastSQL = Evaluator.getSimpleSQL(new Clause(body,head),false);
									Statement stmt = databaseHandler.createStatement(false);
									ResultSet rs = stmt.executeQuery(lastSQL);
									// We have found an equal or smaller explanation
									while (rs.next()) {
										checkForStop();
										int[] key = new int[args.length];
										for (int t=0; t<key.length; t++)
											key[t] = rs.getInt(t+1);
										Term[] orgExplanation = answerMap.get(key);
										// either orgExplanation==null or explanation subsumes orgExplanation
										if (orgExplanation==null || isMSubset(explanation,orgExplanation))
											answerMap.put(key, explanation);
									}
									rs.close();
									stmt.close();
								}
								// Continue stops the else branch from also running for this
								// clause.
								continue;
							} else 
								if (nrOfAbsent < cardinality && cardinality - nrOfAbsent <= nrOfUndet) {
									// When every undetermined atom must be selected there is one
									// configuration, and it covers any cached bad set, so with a
									// non-empty cache it would be skipped anyway.
									if (nrOfAbsent + nrOfUndet != cardinality || cacheBadAtoms[n]==null) {
										// Each configuration marks which undetermined atoms are
										// abduced. Example: 2 to choose of 3 gives FTT, TFT and
										// TTF.
										for (boolean[] config : getAllConfigs(cardinality - nrOfAbsent,nrOfUndet)) {
											checkForStop();
											// A configuration that selects all indices of a known
											// bad set would reuse that inconsistent combination,
											// so it is skipped.
											if (cacheBadAtoms[n]!=null) {
												int k = cacheBadAtoms[n].size() - 1;
												while (k>=0 && !isCoveredBy(cacheBadAtoms[n].get(k),config))
													k--;
												if (k>=0)
													continue; // continue with the next configuration
											}
											// Present atoms plus the unselected undetermined ones.
											// Example: 1 present, 3 undetermined, 0 absent,
											// cardinality 2 gives 1+3+0-2 = 2 atoms.
											Term[] body = new Term[nrOfUndet+nrOfAbsent+nrOfPresent-cardinality];
											for (int t=0; t<nrOfPresent; t++)
												body[t] = presentAtoms[t];
											int k = nrOfPresent;
											for (int t=0; t<config.length; t++)
												if (!config[t])
													body[k++] = undetAtoms[t];
											// find bodyIndices
											Set<Integer> bodyIndices = new HashSet<Integer>();
											for (int t=0; t<body.length; t++)
												for (int j=0; j<body[t].getArity(); j++)
													if (body[t].getArgument(j) instanceof Variable)
														bodyIndices.add(((Variable)body[t].getArgument(j)).getIndex());
											// get all future extension components and all headIndices
											List<Term> exTerms = new ArrayList<Term>();
											Set<Integer> headIndices = new HashSet<Integer>();
											for (int t=0; t<config.length; t++)
												if (config[t]) {
													// check whether each variable is in bodyIndices
													boolean covered = true;
													for (int j=0; j<undetAtoms[t].getArity(); j++)
														if (undetAtoms[t].getArgument(j) instanceof Variable) {
															int index = ((Variable) undetAtoms[t].getArgument(j)).getIndex();
															if (bodyIndices.contains(index))
																headIndices.add(index);
															else
																covered = false;
														}
													if (covered) // covered if no variable is isolated
														exTerms.add(undetAtoms[t]);
												}
											// The order comes from HashSet iteration, but
											// arguments fixes it, so column t of each row belongs
											// to arguments[t].
											Variable[] arguments = new Variable[headIndices.size()];
											k = 0;
											for (int index : headIndices)
												arguments[k++] = Rewriter.m_termFactory.getVariable(index);
											Term head = Rewriter.m_termFactory.getFunctionalTerm("Q",arguments);
											// find all forbidden extensions and store them in forbiddenSet
											Set<int[]> forbiddenSet = new TreeSet<int[]>(comparator);
											if (exTerms.size() > 0) {
												Term[] exBody = new Term[body.length + 1];
												System.arraycopy(body,0,exBody,0,body.length);
												Statement stmt = databaseHandler.createStatement(false);
												for (k=0; k<exTerms.size(); k++) {
													exBody[body.length] = exTerms.get(k);
													lastSQL = Evaluator.getSimpleSQL(new Clause(exBody,head),false);
													ResultSet rs = stmt.executeQuery(lastSQL);
													while (rs.next()) {
														int[] key1 = new int[arguments.length];
														for (int t=0; t<arguments.length; t++)
															key1[t] = rs.getInt(t+1);
														forbiddenSet.add(key1);
													}
													rs.close();
												}
												stmt.close();
											}
											lastSQL = Evaluator.getSimpleSQL(new Clause(body,head),false);
											Statement stmt = databaseHandler.createStatement(false);
											try {
											ResultSet rs = stmt.executeQuery(lastSQL);
											// Null only before the first row, and reset to a map
											// after it, so the generic consistency check below
											// runs at most once per configuration.
											Map<Integer,Integer> headMap = null;
											while (rs.next()) {
												checkForStop();
												// ensure that future extensions don't violate constraints
												// don't check this if the following condition is true:
												// single atom with all free variables
												if (headMap==null && constraints!=null 
													&& (cardinality - nrOfAbsent>1 
														|| !isFreeSingleAtom(config,undetAtoms))) {
													// Builds the selected atoms with every variable
													// turned into a fresh negative constant, giving a
													// generic instance to test against the constraints.
													k = nrOfAbsent;
													headMap = new HashMap<Integer,Integer>();
													for (int t=0; t<config.length; t++)
														if (config[t]) {
															Term[] args = new Term[undetAtoms[t].getArity()];
															for (int j=0; j<args.length; j++)
																if (undetAtoms[t].getArgument(j) instanceof Variable) {
																	int index = ((Variable) undetAtoms[t].getArgument(j)).getIndex();
																	Integer id = headMap.get(index);
																	if (id == null) {
																		id = -1 - headMap.size();
																		headMap.put(index,id);
																	}
																	args[j] = Rewriter.m_termFactory.getConstant("\"" + id.toString() + "\"");
																} else
																	args[j] = undetAtoms[t].getArgument(j);
															absentAtoms[k++] = Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[t].getName(),args);
														}
													// If even the generic instance is inconsistent, no
													// row can help, so the index set is cached as bad
													// and the loop over rows ends.
													if (!isConsistent(absentAtoms,k,constraints,databaseHandler)) {
														// add to cache future inconsistent extensions
														if (cacheBadAtoms[n]==null)
															cacheBadAtoms[n] = new ArrayList<int[]>();
														// Holds the positions among the undetermined atoms,
														// which stay in the same order on every pass, so the
														// cached set stays valid for later cardinalities.
														int[] badAtoms = new int[cardinality - nrOfAbsent];
														k = 0;
														for (int t=0; t<nrOfUndet; t++)
															if (config[t])
																badAtoms[k++] = t;
														cacheBadAtoms[n].add(badAtoms);
														break; // any extension is forbidden in the future
													}
												}
												// Each row starts with a fresh binding map, which
												// also keeps the generic check from running again.
												headMap = new HashMap<Integer,Integer>();
												int[] key = new int[arguments.length];
												for (int t=0; t<arguments.length; t++)
													key[t] = rs.getInt(t+1);
												// check the future extensions
												if (!forbiddenSet.contains(key)) {
													for (int t=0; t<arguments.length; t++)
														headMap.put(arguments[t].getIndex(), key[t]);
													k = nrOfAbsent;
													for (int t=0; t<config.length; t++)
														if (config[t]) {
															Term[] args = new Term[undetAtoms[t].getArity()];
															for (int j=0; j<args.length; j++)
																if (undetAtoms[t].getArgument(j) instanceof Variable) {
																	int index = ((Variable) undetAtoms[t].getArgument(j)).getIndex();
																	Integer id = headMap.get(index);
																	if (id == null) {
																		// headMap already holds one entry per head variable,
																		// so the first unbound variable gets
																		// arguments.length-1-arguments.length = -1, the next
																		// -2, and so on.
																		id = arguments.length - 1 - headMap.size();
																		headMap.put(index,id);
																	}
																	args[j] = Rewriter.m_termFactory.getConstant("\"" + id.toString() + "\"");
																} else
																	args[j] = undetAtoms[t].getArgument(j);
															absentAtoms[k++] = Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[t].getName(),args);
														}
													// negative integers indicate variables
													// positive integers indicate individuals
													Map<Integer,Integer> varMap = new TreeMap<Integer,Integer>();
													// The answer key follows the original clause head:
													// positive ids for individuals, and -1-n for the
													// n-th variable.
													key = new int[clause.getHead().getArity()];
													for (int t=0; t<key.length; t++) {
														if (clause.getHead().getArgument(t) instanceof Variable) {
															int index = ((Variable) clause.getHead().getArgument(t)).getIndex();
															Integer id = headMap.get(index);
															if (id == null) {
																id = varMap.get(index);
																if (id == null) {
																	id = varMap.size();
																	varMap.put(index,id);
																}
																key[t] = -1 - id;
															} else if (id < 0) {
																int originalId = id;
																id = varMap.get(originalId);
																if (id == null) {
																	id = varMap.size();
																	varMap.put(originalId,id);
																}
																key[t] = -1 - id;
															} else
																key[t] = id;
														} else {
															String number = clause.getHead().getArgument(t).getName();
															// Constant head arguments look like "123"; stripping
															// the quotes gives the id.
															key[t] = Integer.parseInt(number.substring(1,number.length()-1));
														}
													}
													// Copies the atoms and renames their "-n" constants
													// with varMap so they match the numbering used in
													// the key; the ground absent atoms have positive ids
													// and stay as they are.
													Term[] explanation = new Term[k];
													for (int t=0; t<k; t++) {
														explanation[t] = absentAtoms[t];
														Term[] args = explanation[t].getArguments();
														for (int j=0; j<args.length; j++)
															if (args[j].getName().startsWith("\"-")) {
																int len = args[j].getName().length();
																int originalId = Integer.parseInt(args[j].getName().substring(1,len-1));
																Integer id = varMap.get(originalId);
																if (id == null) {
																	id = varMap.size();
																	varMap.put(originalId,id);
																}
																args[j] = Rewriter.m_termFactory.getConstant("\"" + (-1-id) + "\"");
															}
													}
													Term[] orgExplanation = answerMap.get(key);
													// A first explanation is stored only if its concrete
													// atoms are consistent; a later one only replaces
													// the stored one when it is a multiset subset of it.
													if (orgExplanation == null) {
														// check whether the new explanation is consistent
														if (constraints==null 
															|| isConsistent(absentAtoms,k,constraints,databaseHandler))
															answerMap.put(key, explanation);
													} else {
														// explanation must subsume orgExplanation
														if (isMSubset(explanation,orgExplanation))
															answerMap.put(key, explanation);
													}
												}
											}
											rs.close();
											} finally {
												stmt.close();
											}
										}
									}
								}
						} catch (SQLException e) {
							if (lastSQL != null)
								System.err.println(lastSQL);
							e.printStackTrace();
							throw new OperatorException(e.getMessage());
						}
					}
				}
		}
		List<Attribute> attributes = new ArrayList<Attribute>();
		List<Integer> mapIndices = new ArrayList<Integer>();
		// One nominal attribute per variable in the query head; mapIndices records which head
		// position each attribute reads.
		for (int i=0; i<query.getHead().getArity(); i++)
			if (query.getHead().getArgument(i) instanceof Variable) {
				Variable var = (Variable) query.getHead().getArgument(i);
				attributes.add(AttributeFactory.createAttribute(var.getName(), Ontology.NOMINAL));
				mapIndices.add(i);
			}
		// A Boolean query has no variable columns, so one integer column marks entailment, set to
		// 1 for each entry.
		if (attributes.size() == 0) // query with true or false
			attributes.add(AttributeFactory.createAttribute("entailed?", Ontology.INTEGER));
		Attribute attrExplanation = AttributeFactory.createAttribute("explanation", Ontology.STRING);
		attributes.add(attrExplanation); // explanation attribute
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		try {
			for (Map.Entry<int[], Term[]> entry : answerMap.entrySet()) {
				double[] row = new double[attributes.size()];
				if (mapIndices.size()!=0) {
					for (int i=0; i<mapIndices.size(); i++)
						row[i] = attributes.get(i).getMapping().mapString(
													decodeArgument(entry.getKey()[mapIndices.get(i)],
																	databaseHandler));
				} else
					row[0] = 1; // the query is entailed
				// Renders the explanation as a set, for example {A(<x>),R(?0,<y>)}, decoding every
				// id through decodeAtom.
				StringBuffer explBuffer = new StringBuffer();
				explBuffer.append('{');
				for (int i=0; i<entry.getValue().length; i++) {
					if (i>0)
						explBuffer.append(',');
					explBuffer.append(decodeAtom(entry.getValue()[i],databaseHandler));
				}
				explBuffer.append('}');
				row[row.length-1] = attrExplanation.getMapping().mapString(explBuffer.toString());
				table.addDataRow(new DoubleArrayDataRow(row));
			}
		} catch (SQLException e) {
			if (lastSQL != null)
				System.err.println(lastSQL);
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		answerSetOutput.deliver(table.createExampleSet());
		} finally {
			// disconnect database connection
			if (databaseHandler != null) {
				try {
					databaseHandler.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * True when every selected undetermined atom has only variables as arguments.
	 */
	private boolean isFreeSingleAtom(boolean[] config, Term[] undetAtoms) {
		for (int i=0; i<config.length; i++)
			if (config[i])
				for (int j=0; j<undetAtoms[i].getArity(); j++)
					if (!(undetAtoms[i].getArgument(j) instanceof Variable))
						return false;
		return true;
	}

	/**
	 * True when every index in the bad set is selected. Example: bad {0,2} with config TFT is
	 * covered, with FTT it is not.
	 */
	private boolean isCoveredBy(int[] badAtoms, boolean[] config) {
		for (int i=0; i<badAtoms.length; i++)
			if (!config[badAtoms[i]])
				return false;
		return true;
	}

	/**
	 * Builds a readable form of the atom: "-n" constants become ?(n-1), and ids are looked up in
	 * idMap and then in the individual table, with one statement opened lazily and closed at the
	 * end.
	 */
	private String decodeAtom(Term atom, DatabaseHandler databaseHandler) throws SQLException {
		Statement stmt = null;
		StringBuffer atomBuf = new StringBuffer();
		atomBuf.append(atom.getName());
		atomBuf.append('(');
		for (int i=0; i<atom.getArity(); i++) {
			if (i >0)
				atomBuf.append(',');
			int length = atom.getArgument(i).getName().length();
			if (atom.getArgument(i).getName().startsWith("\"-")) {
				// Example: "-2" gives index 1, printed as ?1, which agrees with decodeArgument
				// turning -2 into ?1.
				int index = Integer.parseInt(atom.getArgument(i).getName().substring(2,length - 1)) - 1;
				atomBuf.append('?');
				atomBuf.append(index);
			} else {
				// An id found in neither idMap nor the individual table is printed as its raw
				// quoted number.
				int id = Integer.parseInt(atom.getArgument(i).getName().substring(1,length - 1));
				String name = idMap.get(id);
				if (name == null) {
					if (stmt == null)
						stmt = databaseHandler.createStatement(false);
					lastSQL = "select name from individual where id=" + id;
					ResultSet rs = stmt.executeQuery(lastSQL);
					if (rs.next()) {
						name = "<" + rs.getString(1) + ">";
						idMap.put(id, name);
					} else
						name = atom.getArgument(i).getName();
					rs.close();
				}
				atomBuf.append(name);
			}
		}
		atomBuf.append(')');
		if (stmt!=null)
			stmt.close();
		return atomBuf.toString();
	}

	/**
	 * Negative ids are variables: -1 gives ?0 and -3 gives ?2. Positive ids use idMap or the
	 * individual table, or fall back to the quoted number.
	 */
	private String decodeArgument(int id, DatabaseHandler databaseHandler) throws SQLException {
		if (id<0)
			return "?" + String.valueOf(-id - 1);
		String name = idMap.get(id);
		if (name == null) {
			Statement stmt = databaseHandler.createStatement(false);
			lastSQL = "select name from individual where id=" + id;
			ResultSet rs = stmt.executeQuery(lastSQL);
			if (rs.next()) {
				name = "<" + rs.getString(1) + ">";
				idMap.put(id, name);
			} else
				name = "'" + String.valueOf(id) + "'";
			rs.close();
			stmt.close();
		}
		return name;
	}

	/**
	 * Decides whether every atom of subset can be matched to its own atom of set, with each "-n"
	 * abduction variable of subset bound to one consistent argument. Example: {R("-1","-2")} maps
	 * into {R("7","7")}, since two variables may map to the same value.
	 */
	private boolean isMSubset(Term[] subset, Term[] set) {
		if (subset.length > set.length)
			return false;
		// Recognizing the multiset inclusion is like to find a bipartite-graph matching
		// firstly, find the maximum abduction variable number in subset
		int maxNumber = 0;
		for (int i=0; i<subset.length; i++)
			for (int j=0; j<subset[i].getArity(); j++)
				if (subset[i].getArgument(j).getName().startsWith("\"-")) {
					int length = subset[i].getArgument(j).getName().length();
					int number = 
						Integer.parseInt(subset[i].getArgument(j).getName().substring(2,length-1));
					if (number > maxNumber)
						maxNumber = number;
				}
		String[] varMap = new String[maxNumber];
		boolean[] visited = new boolean[set.length];
		// Each subset atom tries the unused set atoms it maps to, going back to an earlier choice
		// when a later atom cannot be placed, and varMap is shared so an abduction variable keeps
		// one image across all atoms.
		return mapFrom(0, subset, set, visited, varMap);
	}

	/**
	 * Places subset[i] on each unused set atom in turn and recurses. On failure it frees that atom
	 * and restores varMap from the snapshot, so bindings from the failed branch do not stay.
	 */
	private boolean mapFrom(int i, Term[] subset, Term[] set, boolean[] visited, String[] varMap) {
		if (i >= subset.length)
			return true;
		for (int j=0; j<set.length; j++)
			if (!visited[j]) {
				String[] saved = varMap.clone();
				if (canMapAtom(subset[i],set[j],varMap)) {
					visited[j] = true;
					if (mapFrom(i+1,subset,set,visited,varMap))
						return true;
					visited[j] = false;
					System.arraycopy(saved,0,varMap,0,varMap.length);
				}
			}
		return false;
	}

	/**
	 * Compares two atoms with the same name and arity position by position: abduction variables
	 * bind or must agree with their earlier binding, and all other arguments must have equal
	 * names.
	 */
	private boolean canMapAtom(Term atom1, Term atom2, String[] varMap) {
		if (!atom1.getName().equals(atom2.getName()) || atom1.getArity()!=atom2.getArity())
			return false;
		// Tracks the bindings made in this call, so a failure clears only those and keeps bindings
		// from earlier atoms.
		boolean[] changed = new boolean[varMap.length];
		for (int i=0; i<atom1.getArity(); i++) {
			if (atom1.getArgument(i).getName().startsWith("\"-")) {
				// A subset variable binds to the variable or individual it faces.
					int length = atom1.getArgument(i).getName().length();
					int index = Integer.parseInt(atom1.getArgument(i).getName().substring(2,length-1)) - 1;
					if (varMap[index] == null) {
						varMap[index] = atom2.getArgument(i).getName();
						changed[index] = true; // changed from unassigned->assigned
					} else 
						if (!varMap[index].equals(atom2.getArgument(i).getName())) {
							// undo the changes
							for (int j=0; j<changed.length; j++)
								if (changed[j])
									varMap[j] = null;
							return false;
						}
			} else {
				if (!atom1.getArgument(i).getName().equals(atom2.getArgument(i).getName())) {
					// undo the changes
					for (int j=0; j<changed.length; j++)
						if (changed[j])
							varMap[j] = null;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Tests the first nrOfAbsent atoms by inserting them as rows, then asks whether any constraint
	 * related to them finds a match; the finally block deletes the rows again on every path.
	 */
	private boolean isConsistent(Term[] absentAtoms, int nrOfAbsent, 
								List<Clause> constraints, DatabaseHandler databaseHandler)
	throws SQLException {
		boolean consistent = true;
		Set<String> predicates = new TreeSet<String>();
		Statement stmt = databaseHandler.createStatement(false);
		try {
		for (int i=0; i<nrOfAbsent; i++) {
			// Example: atom A("5","-1") at position 0 gives insert into `A`(id,C0,C1,is_new)
			// values(-1,5,-1,0).
			StringBuffer sqlBuf = new StringBuffer("insert into `");
			sqlBuf.append(absentAtoms[i].getName());
			predicates.add(absentAtoms[i].getName());
			sqlBuf.append("`(id");
			for (int j=0; j<absentAtoms[i].getArity(); j++) {
				sqlBuf.append(",C");
				sqlBuf.append(j);
			}
			sqlBuf.append(",is_new) values(");
			// Row ids -1, -2, … mark the temporary rows, and the cleanup deletes by exactly these
			// ids.
			sqlBuf.append(-i-1);
			for (int j=0; j<absentAtoms[i].getArity(); j++) {
				sqlBuf.append(",");
				int len = absentAtoms[i].getArgument(j).getName().length();
				sqlBuf.append(absentAtoms[i].getArgument(j).getName().substring(1,len-1));
			}
			sqlBuf.append(",0)");
			lastSQL = sqlBuf.toString();
			try {
				stmt.executeUpdate(lastSQL);
			} catch (MySQLIntegrityConstraintViolationException e) {
				consistent = false;
			}
		}
		if (consistent) {
			// find constraints which are related to absent atoms
			List<Clause> related = new ArrayList<Clause>();
			// Only constraints with at least one body predicate among the inserted ones are
			// evaluated.
			for (Clause clause : constraints) {
				Term[] body = clause.getBody();
				int k = body.length-1;
				while (k >= 0 && !predicates.contains(body[k].getName()))
					k--;
				if (k >= 0)
					related.add(clause);
			}
			if (related.size() > 0) {
				// Any row returned means some related constraint body is satisfied, which makes
				// the set inconsistent.
				lastSQL = Evaluator.getSimpleSQL(related, true);
				ResultSet rs = stmt.executeQuery(lastSQL);
				consistent = !rs.next();
				rs.close();
			}
		}
		} finally {
		try {
		for (int i=0; i<nrOfAbsent; i++) {
			StringBuffer sqlBuf = new StringBuffer("delete from `");
			sqlBuf.append(absentAtoms[i].getName());
			sqlBuf.append("` where id=");
			sqlBuf.append(-i-1);
			lastSQL = sqlBuf.toString();
			stmt.executeUpdate(lastSQL);
		}
		} finally {
			stmt.close();
		}
		}
		return consistent;
	}

	/**
	 * True for an atom with no Variable argument, which includes an atom with no arguments.
	 */
	private boolean isGroundAtom(Term atom) {
		Term[] arguments = atom.getArguments();
		for (int i=0; i<arguments.length; i++)
			if (arguments[i] instanceof Variable)
				return false; // contains a variable, so not a ground atom
		return true;
	}
	
	/* This function replaces the constants of the form <individual> with their coding ids  
	 */
	private void replaceConstants(List<Clause> clauses, DatabaseHandler databaseHandler) throws SQLException {
		// Rebuilds each clause with head and body constants replaced, writing into cloned argument
		// arrays so the arrays returned by the input terms stay unchanged.
		for (int c=0; c<clauses.size(); c++) {
			Clause clause = clauses.get(c);
			Term[] arguments = clause.getHead().getArguments().clone();
			replaceConstants(arguments,databaseHandler);
			Term head = Rewriter.m_termFactory.getFunctionalTerm(clause.getHead().getName(),arguments);
			Term[] body = new Term[clause.getBody().length];
			for (int i=0; i<body.length; i++) {
				arguments = clause.getBody()[i].getArguments().clone();
				replaceConstants(arguments,databaseHandler);
				body[i] = Rewriter.m_termFactory.getFunctionalTerm(clause.getBody()[i].getName(),arguments);
			}
			clauses.set(c, new Clause(body,head));
		}
	}
	
	/**
	 * Recursively adds clauses made by unifying two body atoms: atom j is dropped and the unifier
	 * is applied to the rest. Each step removes one atom, so the recursion ends.
	 */
	private void expandClause(Clause clause) {
		for (int i=0; i<clause.getBody().length; i++)
			for (int j=i+1; j<clause.getBody().length; j++) {
				Substitution substitution =
					Substitution.mostGeneralUnifier(clause.getBody()[i], clause.getBody()[j],
												Rewriter.m_termFactory);
				if (substitution != null) {
					Term[] bodyAtoms = new Term[clause.getBody().length - 1];
					for (int k=0; k<clause.getBody().length; k++)
						if (k < j)
							bodyAtoms[k] = clause.getBody()[k].apply(substitution, Rewriter.m_termFactory);
						else 
							if (k > j)
								bodyAtoms[k-1] = clause.getBody()[k].apply(substitution, Rewriter.m_termFactory);
					Clause extended = new Clause(bodyAtoms,clause.getHead());
					// Variants equal up to variable renaming are added only once, which also keeps
					// the recursion from repeating work.
					if (!isDuplicate(extended)) {
						extendedClauses.add(extended);
						expandClause(extended);
					}
				}
			}
	}
	
	/* This function checks whether extended is equivalent up to variable renaming
	 * to a clause which is in extendedClauses
	 */
	private boolean isDuplicate(Clause extended) {
		// Linear scan; its cost grows with the number of variants already collected.
		for (Clause clause : extendedClauses)
			if (clause.isEquivalentUpToVariableRenaming(extended))
				return true;
		return false;
	}
	
	/* This function replaces the constants of the form <individual> with their coding ids  
	 */
	private void replaceConstants(Term[] arguments, DatabaseHandler databaseHandler) throws SQLException {
		// Turns each <name> argument into its quoted id, opening one statement lazily and only
		// when such an argument exists.
		Statement stmt = null;
		for (int i=0; i<arguments.length; i++) {
			if (arguments[i].getName().startsWith("<") && arguments[i].getName().endsWith(">")) {
				String individual = arguments[i].getName().substring(1,
						arguments[i].getName().length() - 1);
				if (stmt == null)
					stmt = databaseHandler.createStatement(false);
				// A name that is not in the table keeps id 0; the error is logged but the argument
				// is still replaced.
				int id = 0;
				lastSQL = "select id from individual where name='" + escapeSQLString(individual) + "'";
				ResultSet rs = stmt.executeQuery(lastSQL);
				if (rs.next())
					id = rs.getInt(1);
				rs.close();
				arguments[i] = Rewriter.m_termFactory.getConstant("\"" + id + "\"");
				if (id == 0)
					getLog().logError("Cannot find individual <" 
										+ individual
										+ "> in the ontology!");
				else
					idMap.put(id,"<" + individual + ">");
			}
		}
		if (stmt != null)
			stmt.close();
	}
	
	/* This function replaces the constants of the form <individual> and 'literal' with their 
	 * coding ids  
	 */
	private String replaceConstant(String queryStr, DatabaseHandler databaseHandler) 
			throws SQLException {
		// Works on the raw query text: first every <name>, then every 'literal', each replaced by
		// its quoted id.
		Statement stmt = null;
		Pattern pattern = Pattern.compile("<[^<>]+>");
		Matcher m = pattern.matcher(queryStr);
		while (m.find()) {
			String individual = queryStr.substring(m.start() + 1,
															m.end() - 1);
			if (stmt == null)
				stmt = databaseHandler.createStatement(false);
			int id = 0;
			lastSQL = "select id from individual where name='" + escapeSQLString(individual) + "'" ;
			ResultSet rs = stmt.executeQuery(lastSQL);
			if (rs.next())
				id = rs.getInt(1);
			rs.close();
			// The matcher is fresh, so find located the first match, which is exactly what
			// replaceFirst rewrites; the replacement has no $ or backslash.
			queryStr = m.replaceFirst("\"" + id + "\"");
			if (id == 0)
				getLog().logError("Cannot find individual <" 
									+ individual
									+ "> in the ontology!");
			else
				idMap.put(id,"<" + individual + ">");
			// The text changed, so a new matcher is needed to keep scanning.
			m = pattern.matcher(queryStr);
		}
		// This runs after the individuals are replaced, whose ids use double quotes and do not
		// match this pattern.
		pattern = Pattern.compile("'[^']+'");
		m = pattern.matcher(queryStr);
		while (m.find()) {
			String literal = queryStr.substring(m.start() + 1,
												m.end() - 1);
			if (stmt == null)
				stmt = databaseHandler.createStatement(false);
			int id = 0;
			lastSQL = "select id from literal where name='" + escapeSQLString(literal) + "'" ;
			ResultSet rs = stmt.executeQuery(lastSQL);
			if (rs.next())
				id = rs.getInt(1);
			rs.close();
			queryStr = m.replaceFirst("\"" + id + "\"");
			if (id == 0)
				getLog().logError("Cannot find literal '" 
									+ literal
									+ "' in the ontology!%n");
			else
				idMap.put(id,"'" + literal + "'");
			m = pattern.matcher(queryStr);
		}
		if (stmt != null)
			stmt.close();
		return queryStr;
	}

	// escapes a value for use inside a single-quoted SQL string literal
	private static String escapeSQLString(String value) {
		// Backslashes are doubled before quotes, so the added escapes are not touched; for example
		// it's becomes it''s.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Scratch state for getAllConfigs and setPath, overwritten on every call, so only one
	 * enumeration can run at a time.
	 */
	private int[] path;
	private int totalLength;
	private List<boolean[]> configurations;
	
	/**
	 * Lists every boolean array of length total with exactly select true entries, in the order
	 * built by setPath.
	 */
	private List<boolean[]> getAllConfigs(int select, int total) {
		totalLength = total;
		configurations = new ArrayList<boolean[]>();
		path = new int[select];
		setPath(0,0);
		return configurations;
	}

	/**
	 * Index i is either skipped or selected, and path[count] records the selected positions; once
	 * i reaches totalLength, only full selections are emitted.
	 */
	private void setPath(int i, int count) {
		if (i == totalLength) {
			if (count == path.length) {
				boolean[] config = new boolean[totalLength];
				for (int j=0; j<count; j++)
					config[path[j]] = true;
				configurations.add(config);
			}
		} else {
			// Skipping i is allowed only if enough positions remain; with 2 of 3 the order is FTT,
			// TFT, TTF.
			if (totalLength - i + count > path.length)
				setPath(i+1,count);
			if (count < path.length) { // select i
				path[count] = i;
				setPath(i+1,count+1);
			}
		}
	}
}
