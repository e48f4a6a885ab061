/*
 * Computes abductive explanations for a set of observed assertions: sets of facts that, added to a
 * database-backed ABox, would make the observation follow from the input clauses. doWork maps
 * individual and literal names to database ids, adds the observation as a query clause, rewrites
 * the clause set, and runs the rewriting as SQL to see whether the observation already holds. If
 * it does not, the rewriting is widened by unifying body atoms, and candidate fact sets are
 * searched by growing cardinality. Candidates are filtered by optional constraint clauses (checked
 * by temporarily inserting rows), by minimality and by dominance between clauses. Results are
 * decoded back to names through idMap and delivered as a nominal example set.
 */
package com.solrevex.operator.owl.inference;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.IntArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.BufferedExplanation;
import com.solrevex.operator.owl.ClauseList;
import com.solrevex.operator.owl.IntArrayComparator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public class QRWBasedAbductiveReasoningOperator extends Operator {

	// parameters
	private static final String PARAMETER_QUERY = "observed_assertions";
	/**
	 * When true, only arity-one atoms may be placed in an explanation, and every other non-ground
	 * atom must be matched by existing data.
	 */
	private static final String PARAMETER_CONCEPT_ONLY = "only_concepts_are_abducible";
	/**
	 * When true, the cardinality loop in doWork stops at the first size that has produced any
	 * explanation.
	 */
	private static final String PARAMETER_CARDINALITY_MIN = "only_cardinality_minimal";

	// ports
	private InputPort clauseListInput = getInputPorts().createPort("clauses", ClauseList.class);

	// rewritten constraints, if available
	private InputPort constraintListInput = getInputPorts().createPort("rewritten constraints");

	/**
	 * Receives either a one-row status table or one row per explanation with one nominal column
	 * per atom.
	 */
	private OutputPort explanationOutput = getOutputPorts().createPort("explanations");

	// rewriting output
	private OutputPort rewritingOutput = getOutputPorts().createPort("rewriting");

	// pass thru the original clauses
	private OutputPort originalOutput = getOutputPorts().createPort("original");

	// name map
	private Map<Integer, String> idMap;

	// last sql to be executed
	private String lastSQL = null;

	// extended clauses
	private List<Clause> extendedClauses;

	// comparator for int[]
	private IntArrayComparator comparator = new IntArrayComparator();

	// length for current config
	private int totalLength;

	// current configuration
	private int[] path;

	// generated configurations
	private List<boolean[]> configurations;

	public QRWBasedAbductiveReasoningOperator(OperatorDescription description) {
		super(description);

		// The constraint port is not mandatory, which is why doWork reads it with getDataOrNull
		// and handles a missing list.
		constraintListInput.addPrecondition(new SimplePrecondition(constraintListInput, new MetaData(ClauseList.class), false));
		getTransformer().addGenerationRule(explanationOutput, ExampleSet.class);
		getTransformer().addGenerationRule(rewritingOutput, ClauseList.class);
		// The input clause list is delivered unchanged on the original port, while the rewritten
		// set goes out on the rewriting port.
		getTransformer().addPassThroughRule(clauseListInput, originalOutput);
	}	
	
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_QUERY, "The list of observed assertions of the form P1(X1),P2(X2),...,Pn(Xn) to be explained, where X1,...,Xn are lists of individuals of the form &lt;uri&gt;, or literals of the form 'literal', or variables of the form ?digits.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_CONCEPT_ONLY, "Indicates whether only concept names are used as abducible predicates.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_CARDINALITY_MIN, "Indicates whether to compute cardinality-minimal explanations only.", false, false));
		
		// Connection settings follow the operator's own parameters;
		// DatabaseHandler.getConnectedDatabaseHandler reads them back in doWork.
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));

		return types;
	}


	/**
	 * Steps must run in this order: names are turned into quoted ids before parsing, rewriting and
	 * SQL generation, because every generated query compares quoted numeric ids. The outer finally
	 * disconnects the database handler on every path, including thrown OperatorExceptions.
	 */
	public void doWork() throws OperatorException {
		// Rebuilt on each run, so decodeAtom only sees names resolved during this run.
		idMap = new HashMap<Integer, String>();

		ELHIOParser parser = new ELHIOParser(Rewriter.m_termFactory);
		Clause query = null;

		DatabaseHandler databaseHandler = null;
		try {

		// obtain a database handler
		try {
			databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);

			// build query string and parse it
			String queryStr = new StringBuilder("Q(\"0\")<-").append(getParameterAsString(PARAMETER_QUERY).trim()).toString();
			// The observation becomes the body of a clause with head Q("0"), e.g. A(<x>) gives
			// Q("0")<-A(<x>). replaceConstant then rewrites the raw text before parsing, so the
			// parser only sees quoted ids; an unknown name becomes "0" and is logged rather than
			// rejected.
			queryStr = replaceConstant(queryStr, databaseHandler);
			getLog().log(queryStr);
			// A parse that yields no clause is reported as an invalid query just below.
			query = parser.getQuery(queryStr);
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		if (query == null)
			throw new OperatorException("Invalid query!");

		// get constraints if available
		List<Clause> constraints = null;
		// An empty constraint list is treated exactly like a missing one, so later steps only test
		// constraints for null.
		ClauseList constraintList = constraintListInput.getDataOrNull(ClauseList.class);
		if (constraintList != null && constraintList.getClauses().size() > 0)
			constraints = new ArrayList<Clause>(constraintList.getClauses());

		// get rewriting first
		ClauseList clauseList = clauseListInput.getData(ClauseList.class);
		// Copied so that replacing constants and adding the query leave the input ClauseList as it
		// is for the pass-through port.
		List<Clause> clauses = new ArrayList<Clause>(clauseList.getClauses());

		// rewrite clauses with query
		try {
			// Constraints get the same id substitution as the clauses, so both use the same quoted
			// ids.
			if (constraints != null)
				replaceConstants(constraints, databaseHandler);
			replaceConstants(clauses, databaseHandler);
			// The query clause is added last and the whole set is rewritten with "G" as the second
			// argument; from here on clauses holds the rewriting that every later step uses.
			clauses.add(query);

			Rewriter rewriter = new Rewriter();
			clauses = rewriter.rewrite(clauses, "G");
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}

		// output rewritings
		rewritingOutput.deliver(new ClauseList(clauses));

		// pass through the input
		originalOutput.deliver(clauseList);

		// list of explanations
		List<Term[]> expList = null;

		// has the query been entailed by considering full ABox?
		boolean isEntailed = false;

		// the facts that do not occur in ABox
		Set<String> absentFacts = new HashSet<String>();

		// the facts that occur in ABox
		Set<String> presentFacts = new HashSet<String>();

		// check entailment of query by considering full ABox
		try {
			// The rewriting becomes one boolean SQL query; any row means the observation already
			// follows from the ABox, and the search below is skipped.
			lastSQL = Evaluator.getSimpleSQL(clauses, true);
			Statement stmt = databaseHandler.createStatement(false);
			ResultSet rs = stmt.executeQuery(lastSQL);
			isEntailed = rs.next();
			getLog().log(isEntailed ? "Query is entailed." : "Query cannot be entailed.");
			rs.close();

			// headMap gives each distinct query variable a negative placeholder in order of first
			// appearance (id = -1 - size). For example, A(?a),R(?a,?b) becomes
			// A("-1"),R("-1","-2").
			Map<Integer, Integer> headMap = new HashMap<Integer, Integer>();
			Term[] bodyAtoms = new Term[query.getBody().length];
			int k = 0;

			// replace variables in query atoms by negative constants
			for (int i = 0; i < query.getBody().length; i++) {
				if (!isGroundAtom(query.getBody()[i])) {
					Term[] args = new Term[query.getBody()[i].getArity()];
					for (int j = 0; j < args.length; j++) {
						if (query.getBody()[i].getArgument(j) instanceof Variable) {
							int index = ((Variable) query.getBody()[i].getArgument(j)).getIndex();
							Integer id = headMap.get(index);
							if (id == null) {
								id = -1 - headMap.size();
								headMap.put(index, id);
							}
							args[j] = Rewriter.m_termFactory.getConstant("\"" + id.toString() + "\"");
						} else
							args[j] = query.getBody()[i].getArgument(j);
					}

					// add queryable atom
					bodyAtoms[k++] = Rewriter.m_termFactory.getFunctionalTerm(query.getBody()[i].getName(), args);
				} else {
					// check if the fact occurs
					String theFact = query.getBody()[i].toString();
					// Each distinct ground atom is looked up once. Present atoms are left out of
					// bodyAtoms because they need no explanation, and absent ones are kept. A
					// repeated ground atom is already in one of the sets, so it is not added
					// again.
					if (!absentFacts.contains(theFact) && !presentFacts.contains(theFact)) {
						lastSQL = Evaluator.getSimpleSQL(new Clause(new Term[] { query.getBody()[i] }, null), true);
						rs = stmt.executeQuery(lastSQL);
						if (rs.next()) {
							presentFacts.add(theFact);
						} else {
							absentFacts.add(theFact);
							// k counts the filled slots of bodyAtoms; slots past k stay null, and
							// k is passed to isConsistent.
							bodyAtoms[k++] = query.getBody()[i];
						}
						rs.close();
					}
				}
			}
			// If the observation is not entailed and its placeholder atoms contradict the
			// constraints, expList is set to an empty list, which skips the search and yields the
			// cannot_be_entailed row.
			stmt.close();

			// if query is not entailed, check consistency with constraints
			if (!isEntailed && constraints != null) {
				// check the consistency of observation with constraints
				if (!isConsistent(bodyAtoms, k, constraints, databaseHandler)) {
					// inconsistent observation, no explanation
					expList = new ArrayList<Term[]>();
				}
			}
		} catch (SQLException e) {
			// lastSQL is printed to help locate which generated statement failed.
			if (lastSQL != null)
				System.err.println(lastSQL);
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}

		// The search runs only when the observation is not entailed and was not already found
		// inconsistent.
		if (!isEntailed && expList == null) {
			// extend clause by unification only
			extendedClauses = new ArrayList<Clause>(clauses);
			// extendedClauses starts as a copy of the rewriting; expandClause appends unified
			// variants to it while this loop walks the separate clauses list.
			for (Clause clause : clauses)
				expandClause(clause);

			// if constraints are available, remove extended clauses that are
			// not satisfiable w.r.t full constraints
			if (constraints != null && constraints.size() > 0) {
				// Walks backwards so that removing index i does not shift clauses that are still
				// to be visited.
				for (int i = extendedClauses.size() - 1; i >= 0; i--) {
					// combine extended clause with a constraint
					Clause clause = new Clause(extendedClauses.get(i).getBody(), constraints.get(0).getHead());
					// The candidate body is given the head of the first constraint so that
					// subsumes compares clauses of the same form; a body subsumed by any
					// constraint is removed from the search.
					for (int j = 0; j < constraints.size(); j++) {
						if (constraints.get(j).subsumes(clause, false)) {
							extendedClauses.remove(i);
							break;
						}
					}
				}
			}

			// compute max cardinality of rules
			boolean conceptOnly = getParameterAsBoolean(PARAMETER_CONCEPT_ONLY);
			// maxCardinality is the largest count of abducible atoms in any clause and maxPresent
			// the largest count of the others; they size the scratch arrays. With conceptOnly,
			// A(x),R(x,y),B(y) counts 2 and 1.
			int maxCardinality = 0;
			int maxPresent = 0;
			for (Clause clause : extendedClauses) {
				// only allow specified abducible atoms in the explanation
				int cardinality = 0;
				for (int i = 0; i < clause.getBody().length; i++) {
					if (!conceptOnly || clause.getBody()[i].getArity() == 1)
						cardinality++;
				}
				if (cardinality > maxCardinality)
					maxCardinality = cardinality;
				if (clause.getBody().length - cardinality > maxPresent)
					maxPresent = clause.getBody().length - cardinality;

				// pre-compute facts that occur
				if (clause.hasGroundBody() && clause.getBody().length == 1) {
					// A clause whose whole body is one ground atom has it recorded as absent
					// without a query; this code runs only after the full rewriting returned no
					// row.
					absentFacts.add(clause.getBody()[0].toString());
				} else {
					// Every other ground body atom is looked up once and sorted into presentFacts
					// or absentFacts. The search loop treats any ground atom not in absentFacts as
					// already present.
					try {
						Statement stmt = databaseHandler.createStatement(false);
						for (int i = 0; i < clause.getBody().length; i++) {
							if (isGroundAtom(clause.getBody()[i])) {
								String theFact = clause.getBody()[i].toString();
								if (!absentFacts.contains(theFact) && !presentFacts.contains(theFact)) {
									lastSQL = Evaluator.getSimpleSQL(new Clause(new Term[] { clause.getBody()[i] }, null), true);
									ResultSet rs = stmt.executeQuery(lastSQL);
									if (rs.next()) {
										presentFacts.add(theFact);
									} else {
										absentFacts.add(theFact);
									}
									rs.close();
								}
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
			}

			// an explanation found so far
			Term[] explanation;

			// Explanations of cardinality c always have exactly c atoms, so expList grows in order
			// of size; the output code relies on the last entry being the longest.
			expList = new ArrayList<Term[]>();
			// Per clause: null means nothing is known, an empty list marks the clause as unusable
			// at every later cardinality, and a non-empty list holds sets of undetAtoms indices
			// found inconsistent together.
			List<int[]>[] cacheBadAtoms = new ArrayList[extendedClauses.size()];
			// absentAtoms first holds the clause's absent ground atoms and then, from index
			// nrOfAbsent on, the chosen atoms of a candidate. Its size covers every atom a single
			// body can place there.
			Term[] absentAtoms = new Term[maxCardinality + maxPresent];
			Term[] undetAtoms = new Term[maxCardinality];
			Term[] presentAtoms = new Term[maxPresent];
			// check cardinality from 1 to maxCardinality
			for (int cardinality = 1; cardinality <= maxCardinality; cardinality++) {
				// orgSize fixes how many explanations came from smaller cardinalities; minimality
				// is checked only against those and not against ones found in the current round.
				int orgSize = expList.size();
				// Stopping here is what makes cardinality-minimal mode return only the smallest
				// size found.
				if (orgSize > 0 && getParameterAsBoolean(PARAMETER_CARDINALITY_MIN)) {
					// no need to go on if explanations have been found and only minimal cardinality explanations are needed
					break;
				}

				// Per clause, holds explanations related to other clauses through
				// isSubsetOfInstance; the ones held back are settled after all clauses of this
				// cardinality are processed.
				List<BufferedExplanation>[] bufferedExplanations = new ArrayList[extendedClauses.size()];

				// for each extended clause
				for (int n = 0; n < extendedClauses.size(); n++) {
					// Clauses marked unusable with an empty list are skipped without further work.
					if (cacheBadAtoms[n] == null || cacheBadAtoms[n].size() > 0) {
						checkForStop();

						// get extended clause
						Clause clause = extendedClauses.get(n);

						// split atoms according to whether it is present in datasets, 
						// or it can never be present, or it depends on the selected explanation
						int nrOfPresent = 0;
						int nrOfUndet = 0;
						int nrOfAbsent = 0;
						// Atoms are split three ways. Ground absent atoms must all be in the
						// explanation. Non-ground abducible atoms (undetAtoms) may be chosen.
						// Non-ground non-abducible atoms (presentAtoms) must be matched by data.
						// Ground atoms that are present are dropped.
						atomLoop: for (int i = 0; i < clause.getBody().length; i++) {
							if (isGroundAtom(clause.getBody()[i])) {
								String theFact = clause.getBody()[i].toString();
								if (absentFacts.contains(theFact)) {
									absentAtoms[nrOfAbsent++] = clause.getBody()[i];
									// A ground absent atom is allowed only when it is abducible.
									if (!conceptOnly || clause.getBody()[i].getArity() <= 1)
										continue atomLoop;

									// atom is not allowed to be included in explanation, the clause is therefore unfeasible
									cacheBadAtoms[n] = new ArrayList<int[]>();
									// A non-abducible ground atom that is absent can neither be
									// added nor matched, so the clause is marked unusable for
									// good.
									break atomLoop;
								}
							} else {
								if (conceptOnly && clause.getBody()[i].getArity() != 1)
									presentAtoms[nrOfPresent++] = clause.getBody()[i];
								else
									undetAtoms[nrOfUndet++] = clause.getBody()[i];
							}
						}
						// Trace line: cardinality, clause, counts of absent, undetermined and
						// present atoms, number of bad sets (-1 when none are known) and
						// explanations so far.
						System.out.printf("[%d] %s [%d,%d,%d] [%d,%d]%n", cardinality, clause.toString(), nrOfAbsent, nrOfUndet, nrOfPresent, cacheBadAtoms[n] != null ? cacheBadAtoms[n].size() : -1, expList.size());

						// Catches a clause marked unusable a moment ago in the atom loop.
						if (cacheBadAtoms[n] != null && cacheBadAtoms[n].size() == 0)
							continue;

						try {
							// When the absent atoms alone reach the cardinality, they form the
							// only candidate, and the remaining atoms must be matched by the ABox
							// with one boolean query.
							if (nrOfAbsent == cardinality) {
								// no more atoms to be added if nrOfAbsent = cardinality
								if (constraints != null && !isConsistent(absentAtoms, nrOfAbsent, constraints, databaseHandler)) {
									// An inconsistent set of absent atoms marks the clause
									// unusable, but only if no bad sets were recorded for it yet.
									if (cacheBadAtoms[n] == null)
										cacheBadAtoms[n] = new ArrayList<int[]>();
									continue;
								}

								// create new explanation from distinguishing atoms
								explanation = new Term[nrOfAbsent];
								for (int i = 0; i < nrOfAbsent; i++)
									explanation[i] = absentAtoms[i];

								// check whether the remaining atoms are satisfied in the ABox
								boolean exists = true;
								// With no remaining atoms, exists stays true and no query is run.
								if (nrOfUndet + nrOfPresent > 0) {
									Term[] body = new Term[nrOfUndet + nrOfPresent];
									for (int i = 0; i < nrOfPresent; i++)
										body[i] = presentAtoms[i];
									for (int i = nrOfPresent; i < body.length; i++)
										body[i] = undetAtoms[i - nrOfPresent];

									// check if the query whose bodyAtoms are body[] is entailed 
									lastSQL = Evaluator.getSimpleSQL(new Clause(body, null), true);
									Statement stmt = databaseHandler.createStatement(false);
									ResultSet rs = stmt.executeQuery(lastSQL);
									exists = rs.next();
									rs.close();
									stmt.close();
								}

								// The candidate goes through the same minimality and dominance
								// steps as the general case below.
								if (exists) {
									// check for minimality
									boolean isMinimal = true;
									for (int i = 0; i < orgSize; i++) {
										// isMSubset(earlier, candidate) is true when a smaller
										// explanation embeds into this one, so this one is not
										// minimal.
										if (isMSubset(expList.get(i), explanation)) {
											// it has been covered
											isMinimal = false;
											break;
										}
									}
									if (isMinimal) {
										// check for dominance
										List<Integer> moreGeneralIndices = null;
										boolean isAdded = true;
										// Dominance: for each other extended clause,
										// isSubsetOfInstance gives 0 when unrelated, -1 when the
										// candidate fits an instance with every bound variable in
										// matched atoms (the candidate is held back), and 1
										// otherwise. Every related clause index is remembered.
										for (int i = 0; i < extendedClauses.size(); i++) {
											if (i == n)
												continue;

											int flag = isSubsetOfInstance(explanation, extendedClauses.get(i).getBody());
											if (flag != 0) {
												if (flag < 0)
													isAdded = false;
												if (moreGeneralIndices == null)
													moreGeneralIndices = new ArrayList<Integer>();
												moreGeneralIndices.add(i);
											}
										}

										// A candidate about to be added is dropped, and not
										// buffered, if a buffered explanation of a related clause
										// already embeds into it.
										if (isAdded && moreGeneralIndices != null) {
											for (int bufferedIndex : moreGeneralIndices) {
												if (bufferedExplanations[bufferedIndex] == null)
													continue;
												for (int j = 0; j < bufferedExplanations[bufferedIndex].size(); j++) {
													if (isMSubset(bufferedExplanations[bufferedIndex].get(j).getAtoms(), explanation)) {
														// dominated by a previous explanation
														isAdded = false;
														break;
													}
												}
												if (!isAdded)
													break;
											}

											if (!isAdded)
												moreGeneralIndices = null;
										}

										// Buffered entries keep their related indices and the
										// added flag, so the pass after this cardinality can
										// settle the ones held back.
										if (moreGeneralIndices != null) {
											if (bufferedExplanations[n] == null)
												bufferedExplanations[n] = new ArrayList<BufferedExplanation>();
											bufferedExplanations[n].add(new BufferedExplanation(explanation, moreGeneralIndices, isAdded));
										}
										if (isAdded)
											expList.add(explanation);
									}
								}
							} else if (nrOfAbsent < cardinality && cardinality - nrOfAbsent <= nrOfUndet && (nrOfAbsent + nrOfUndet != cardinality || cacheBadAtoms[n] == null)) {
								// from nrOfUndet atoms build combination of (cardinality - nrOfAbsent) undet atoms
								List<boolean[]> configs = getAllConfigs(cardinality - nrOfAbsent, nrOfUndet);

								// General case: cardinality - nrOfAbsent of the undetAtoms are
								// chosen. When that means all of them and bad sets exist, the
								// single all-true configuration includes every bad set, so the
								// guard above skips the clause. Choosing 1 of 3 yields [F,F,T],
								// [F,T,F], [T,F,F] in that order.
								for (boolean[] config : configs) {
									checkForStop();

									// A configuration that selects every index of some recorded
									// bad set is skipped without running a query.
									if (cacheBadAtoms[n] != null) {
										// check if the currently atom set "config" previously been found infeasible
										int k = cacheBadAtoms[n].size() - 1;
										for (; k >= 0; k--) {
											if (isCoveredBy(cacheBadAtoms[n].get(k), config))
												break;
										}
										if (k >= 0)
											continue;
									}

									// When smaller explanations exist, the chosen atoms are first
									// put in placeholder form, and the configuration is dropped if
									// an earlier explanation already embeds into it; this saves
									// running the SQL below.
									if (orgSize > 0) {
										// skip configurations already covered by a smaller explanation

										// now add this configuration to absentAtoms
										int k = nrOfAbsent;
										// Variables of the chosen atoms get -1, -2, ... in order
										// of first appearance, the same scheme used for the query
										// atoms.
										Map<Integer, Integer> headMap = new HashMap<Integer, Integer>();
										for (int i = 0; i < config.length; i++) {
											if (config[i]) {
												// add skolem constants starting from -1 downwards
												Term[] args = new Term[undetAtoms[i].getArity()];
												for (int j = 0; j < args.length; j++) {
													if (undetAtoms[i].getArgument(j) instanceof Variable) {
														int index = ((Variable) undetAtoms[i].getArgument(j)).getIndex();
														Integer id = headMap.get(index);
														if (id == null) {
															id = -1 - headMap.size();
															headMap.put(index, id);
														}
														args[j] = Rewriter.m_termFactory.getConstant("\"" + id.toString() + "\"");
													} else
														args[j] = undetAtoms[i].getArgument(j);
												}
												absentAtoms[k++] = Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[i].getName(), args);
											}
										}
										// create the new explanation from absentAtoms
										explanation = new Term[k];
										System.arraycopy(absentAtoms, 0, explanation, 0, k);

										boolean covered = false;
										for (int i = 0; i < orgSize; i++) {
											if (isMSubset(expList.get(i), explanation)) {
												// it has been covered
												covered = true;
												break;
											}
										}
										if (covered)
											continue;
									}

									// body holds the presentAtoms followed by the unchosen
									// undetAtoms, nrOfPresent + nrOfUndet - (cardinality -
									// nrOfAbsent) atoms in all: the part existing data must
									// satisfy.
									Term[] body = new Term[nrOfUndet + nrOfAbsent + nrOfPresent - cardinality];
									// set non-abducible atoms
									for (int i = 0; i < nrOfPresent; i++)
										body[i] = presentAtoms[i];
									int k = nrOfPresent;
									for (int i = 0; i < config.length; i++) {
										if (!config[i])
											body[k++] = undetAtoms[i];
									}
									// collect the variables of the body
									Set<Integer> bodyIndices = new HashSet<Integer>();
									// bodyIndices collects the variable indices of body, to tell
									// which variables of the chosen atoms the query can bind.
									for (int i = 0; i < body.length; i++) {
										for (int j = 0; j < body[i].getArity(); j++) {
											if (body[i].getArgument(j) instanceof Variable) {
												bodyIndices.add(((Variable) body[i].getArgument(j)).getIndex());
											}
										}
									}
									// find exceptions
									List<Term> exTerms = new ArrayList<Term>();
									// Variables of chosen atoms that occur in body become head
									// variables of Q. A chosen atom whose variables all occur in
									// body becomes an exception term.
									Set<Integer> headIndices = new HashSet<Integer>();
									for (int i = 0; i < config.length; i++) {
										if (config[i]) {
											boolean covered = true;
											for (int j = 0; j < undetAtoms[i].getArity(); j++) {
												if (undetAtoms[i].getArgument(j) instanceof Variable) {
													int index = ((Variable) undetAtoms[i].getArgument(j)).getIndex();
													if (bodyIndices.contains(index))
														headIndices.add(index);
													else
														covered = false;
												}
											}
											if (covered)
												exTerms.add(undetAtoms[i]);
										}
									}
									// The iteration order of the HashSet fixes the column order of
									// arguments, and the keys read from each result row follow
									// that same order.
									Variable[] arguments = new Variable[headIndices.size()];
									k = 0;
									for (int index : headIndices)
										arguments[k++] = Rewriter.m_termFactory.getVariable(index);
									// Q projects the bindings of the shared variables, which
									// supply the constants of the chosen atoms.
									Term head = Rewriter.m_termFactory.getFunctionalTerm("Q", arguments);

									// find exceptions
									Set<int[]> forbiddenSet = new TreeSet<int[]>(comparator);
									// For each exception term, body plus that term is queried. The
									// head bindings returned are those under which the chosen atom
									// already exists, and rows with these keys are skipped below.
									// The TreeSet uses IntArrayComparator, so keys are compared by
									// contents.
									if (exTerms.size() > 0) {
										Term[] exBody = new Term[body.length + 1];
										System.arraycopy(body, 0, exBody, 0, body.length);
										Statement stmt = databaseHandler.createStatement(false);
										for (k = 0; k < exTerms.size(); k++) {
											// add exception
											exBody[body.length] = exTerms.get(k);
											// false here produces a query that returns the head
											// bindings rather than an existence test.
											lastSQL = Evaluator.getSimpleSQL(new Clause(exBody, head), false);
											ResultSet rs = stmt.executeQuery(lastSQL);
											while (rs.next()) {
												int[] key = new int[arguments.length];
												for (int i = 0; i < arguments.length; i++)
													key[i] = rs.getInt(i + 1);
												forbiddenSet.add(key);
											}
											rs.close();
										}
										stmt.close();
									}

									// now execute query
									lastSQL = Evaluator.getSimpleSQL(new Clause(body, head), false);
									// Each row of this query is one binding of the head variables
									// under which the unchosen atoms are satisfied.
									Statement stmt = databaseHandler.createStatement(false);
									ResultSet rs = stmt.executeQuery(lastSQL);
									Map<Integer, Integer> headMap = null;
									while (rs.next()) {
										checkForStop();

										// Only before the first row, the configuration is tested
										// once in placeholder form; headMap is non-null after
										// that, so the test is not repeated. It is not run when a
										// single chosen atom has only variable arguments.
										if (headMap == null && constraints != null) {
											// check if this configuration is infeasible
											if (cardinality - nrOfAbsent > 1 || !isFreeSingleAtom(config, undetAtoms)) {
												k = nrOfAbsent;
												headMap = new HashMap<Integer, Integer>();
												for (int i = 0; i < config.length; i++) {
													if (config[i]) {
														Term[] args = new Term[undetAtoms[i].getArity()];
														for (int j = 0; j < args.length; j++) {
															if (undetAtoms[i].getArgument(j) instanceof Variable) {
																int index = ((Variable) undetAtoms[i].getArgument(j)).getIndex();
																Integer id = headMap.get(index);
																if (id == null) {
																	id = -1 - headMap.size();
																	headMap.put(index, id);
																}
																args[j] = Rewriter.m_termFactory.getConstant("\"" + id.toString() + "\"");
															} else
																args[j] = undetAtoms[i].getArgument(j);
														}
														absentAtoms[k++] = Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[i].getName(), args);
													}
												}
												// If the placeholder form is inconsistent, the
												// chosen undet indices are stored as a bad set and
												// the remaining rows are abandoned. For example,
												// choosing indices 0 and 2 of three stores {0,2}.
												if (!isConsistent(absentAtoms, k, constraints, databaseHandler)) {
													// this config is bad
													if (cacheBadAtoms[n] == null)
														cacheBadAtoms[n] = new ArrayList<int[]>();

													int[] badAtoms = new int[cardinality - nrOfAbsent];
													k = 0;
													for (int i = 0; i < nrOfUndet; i++) {
														if (config[i])
															badAtoms[k++] = i;
													}
													cacheBadAtoms[n].add(badAtoms);
													break;
												}
											}
										}
										// From here headMap maps each head variable index to the
										// id in the current row.
										headMap = new HashMap<Integer, Integer>();

										// check exceptions
										int[] key = new int[arguments.length];
										for (int i = 0; i < arguments.length; i++)
											key[i] = rs.getInt(i + 1);
										// A row whose key was returned by an exception query gives
										// a chosen atom that already exists, so it yields no
										// explanation.
										if (forbiddenSet.contains(key))
											continue;

										for (int i = 0; i < arguments.length; i++)
											headMap.put(arguments[i].getIndex(), key[i]);

										// now add this configuration to absentAtoms
										k = nrOfAbsent;
										for (int i = 0; i < config.length; i++) {
											if (config[i]) {
												Term[] args = new Term[undetAtoms[i].getArity()];
												for (int j = 0; j < args.length; j++) {
													if (undetAtoms[i].getArgument(j) instanceof Variable) {
														int index = ((Variable) undetAtoms[i].getArgument(j)).getIndex();
														Integer id = headMap.get(index);
														if (id == null) {
															// Variables not bound by the row get fresh
															// placeholders. With two head variables headMap
															// starts at size 2, so the first unbound variable
															// gets 2-1-2 = -1 and the next one -2.
															id = arguments.length - 1 - headMap.size();
															headMap.put(index, id);
														}
														args[j] = Rewriter.m_termFactory.getConstant("\"" + id.toString() + "\"");
													} else
														args[j] = undetAtoms[i].getArgument(j);
												}
												absentAtoms[k++] = Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[i].getName(), args);
											}
										}

										// create the new explanation from absentAtoms
										explanation = new Term[k];
										System.arraycopy(absentAtoms, 0, explanation, 0, k);

										// check for minimality
										boolean isMinimal = true;
										// Minimality is checked against earlier cardinalities
										// only. After that, each concrete instance is tested
										// against the constraints on its own, because the
										// placeholder test ran only once per configuration.
										for (int i = 0; i < orgSize; i++) {
											if (isMSubset(expList.get(i), explanation)) {
												// it has been covered
												isMinimal = false;
												break;
											}
										}
										if (!isMinimal)
											continue;

										// check consistency
										if (constraints != null && !isConsistent(absentAtoms, k, constraints, databaseHandler))
											continue;

										// check for dominance
										List<Integer> moreGeneralIndices = null;
										// Same dominance and buffering steps as in the case where
										// the absent atoms fill the cardinality.
										boolean isAdded = true;
										for (int i = 0; i < extendedClauses.size(); i++) {
											if (i == n)
												continue;

											int flag = isSubsetOfInstance(explanation, extendedClauses.get(i).getBody());
											if (flag != 0) {
												if (flag < 0)
													isAdded = false;
												if (moreGeneralIndices == null)
													moreGeneralIndices = new ArrayList<Integer>();
												moreGeneralIndices.add(i);
											}
										}

										if (isAdded && moreGeneralIndices != null) {
											for (int bufferedIndex : moreGeneralIndices) {
												if (bufferedExplanations[bufferedIndex] == null)
													continue;
												for (int j = 0; j < bufferedExplanations[bufferedIndex].size(); j++) {
													if (isMSubset(bufferedExplanations[bufferedIndex].get(j).getAtoms(), explanation)) {
														// dominated by a previous explanation
														isAdded = false;
														break;
													}
												}
												if (!isAdded)
													break;
											}

											if (!isAdded)
												moreGeneralIndices = null;
										}

										if (moreGeneralIndices != null) {
											if (bufferedExplanations[n] == null)
												bufferedExplanations[n] = new ArrayList<BufferedExplanation>();
											bufferedExplanations[n].add(new BufferedExplanation(explanation, moreGeneralIndices, isAdded));
										}
										if (isAdded)
											expList.add(explanation);
									}
									rs.close();
									stmt.close();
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

				// check dominance
				for (int n = 0; n < extendedClauses.size(); n++) {
					// After all clauses of this cardinality, each buffered explanation that was
					// held back is added unless a buffered explanation of one of its related
					// clauses embeds into it, in which case it is removed.
					if (bufferedExplanations[n] != null) {
						// Walks backwards because entries may be removed while iterating.
						for (int i = bufferedExplanations[n].size() - 1; i >= 0; i--) {
							if (!bufferedExplanations[n].get(i).isAdded()) {
								checkForStop();

								// check if it is dominated by more general
								List<Integer> moreGeneralIndices = bufferedExplanations[n].get(i).getMoreGeneralIndices();
								boolean covered = false;
								for (int k : moreGeneralIndices) {
									if (bufferedExplanations[k] == null)
										continue;
									for (int j = 0; j < bufferedExplanations[k].size(); j++) {
										if (isMSubset(bufferedExplanations[k].get(j).getAtoms(), bufferedExplanations[n].get(i).getAtoms())) {
											// dominated by a previous explanation
											covered = true;
											break;
										}
									}
									if (covered)
										break;
								}
								if (covered)
									bufferedExplanations[n].remove(i);
								else
									expList.add(bufferedExplanations[n].get(i).getAtoms());
							}
						}
					}
				}
			}
		}

		// output explanations
		try {
			// When the observation is entailed or nothing explains it, a single-column table with
			// one status value is delivered.
			if (isEntailed || expList.size() == 0) {
				Attribute attrExplanation = AttributeFactory.createAttribute("explanation", Ontology.NOMINAL);
				MemoryExampleTable table = new MemoryExampleTable(new Attribute[] { attrExplanation });
				int[] row = new int[1];
				if (isEntailed)
					row[0] = attrExplanation.getMapping().mapString("has_been_entailed");
				else
					row[0] = attrExplanation.getMapping().mapString("cannot_be_entailed");
				table.addDataRow(new IntArrayDataRow(row));
				explanationOutput.deliver(table.createExampleSet());
			} else {
				// The last explanation has the largest cardinality, so its length fixes how many
				// fact_ columns are created.
				int size = expList.get(expList.size() - 1).length;
				List<Attribute> attributes = new ArrayList<Attribute>(size);
				for (int i = 1; i <= size; i++)
					attributes.add(AttributeFactory.createAttribute("fact_" + i, Ontology.NOMINAL));

				// nullIndices caches, per column, the mapping index of the empty string; it is
				// created the first time a shorter explanation needs padding.
				int[] nullIndices = new int[attributes.size()];
				for (int i = 0; i < size; i++)
					nullIndices[i] = -1;

				MemoryExampleTable table = new MemoryExampleTable(attributes);
				for (int i = 0; i < expList.size(); i++) {
					Term[] explanation = expList.get(i);

					int[] row = new int[attributes.size()];
					// Each atom is turned back into readable text by decodeAtom, so output shows
					// names instead of ids.
					for (int j = 0; j < row.length; j++) {
						if (j < explanation.length)
							row[j] = attributes.get(j).getMapping().mapString(decodeAtom(explanation[j], databaseHandler));
						else {
							if (nullIndices[j] < 0)
								nullIndices[j] = attributes.get(j).getMapping().mapString("");
							row[j] = nullIndices[j];
						}
					}
					table.addDataRow(new IntArrayDataRow(row));
				}
				explanationOutput.deliver(table.createExampleSet());
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		} finally {
			// disconnect database connection
			if (databaseHandler != null) {
				// Errors while disconnecting are only printed, so they do not replace an exception
				// already leaving the try block.
				try {
					databaseHandler.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * For every pair i<j of body atoms with a most general unifier, builds a clause with the
	 * unifier applied and atom j dropped, adds it when no equivalent clause exists, and recurses
	 * on it. A(x),A(y),B(y) yields A(x),B(x) up to renaming. Each step removes one atom, so the
	 * recursion ends.
	 */
	private void expandClause(Clause clause) {
		for (int i = 0; i < clause.getBody().length; i++) {
			for (int j = i + 1; j < clause.getBody().length; j++) {
				// A null substitution means the two atoms do not unify and the pair adds nothing.
				Substitution substitution = Substitution.mostGeneralUnifier(clause.getBody()[i], clause.getBody()[j], Rewriter.m_termFactory);
				if (substitution != null) {
					// add the extended clause
					Term bodyAtoms[] = new Term[clause.getBody().length - 1];
					for (int k = 0; k < clause.getBody().length; k++) {
						if (k < j)
							bodyAtoms[k] = clause.getBody()[k].apply(substitution, Rewriter.m_termFactory);
						else if (k > j)
							bodyAtoms[k - 1] = clause.getBody()[k].apply(substitution, Rewriter.m_termFactory);
					}
					Clause extended = new Clause(bodyAtoms, clause.getHead());
					// The duplicate check also keeps the recursion from expanding the same clause
					// twice.
					if (!isDuplicate(extended)) {
						extendedClauses.add(extended);
						expandClause(extended);
					}
				}
			}
		}
	}

	/**
	 * Scans all extended clauses and compares up to variable renaming, so the cost grows with the
	 * list.
	 */
	private boolean isDuplicate(Clause extended) {
		for (Clause clause : extendedClauses)
			if (clause.isEquivalentUpToVariableRenaming(extended))
				return true;
		return false;
	}

	/**
	 * Returns true when every chosen undet atom has only variable arguments; doWork uses it only
	 * when exactly one atom is chosen.
	 */
	private boolean isFreeSingleAtom(boolean[] config, Term[] undetAtoms) {
		for (int i = 0; i < config.length; i++) {
			if (config[i]) {
				for (int j = 0; j < undetAtoms[i].getArity(); j++)
					if (!(undetAtoms[i].getArgument(j) instanceof Variable))
						return false;
			}
		}
		return true;
	}

	/**
	 * A bad set covers a configuration when every index in it is selected: {0,2} covers [T,F,T,F]
	 * but not [T,T,F,F].
	 */
	private boolean isCoveredBy(int[] badAtoms, boolean[] config) {
		for (int i = 0; i < badAtoms.length; i++) {
			if (!config[badAtoms[i]])
				return false;
		}
		return true;
	}

	/**
	 * Renders an atom for output. A placeholder "-k" becomes ?(k-1), so "-1" prints as ?0. Other
	 * arguments are quoted ids turned back into names from idMap or from the individual table,
	 * falling back to the quoted id when no row exists.
	 */
	private String decodeAtom(Term atom, DatabaseHandler databaseHandler) throws SQLException {
		Statement stmt = null;
		StringBuffer atomBuf = new StringBuffer();
		atomBuf.append(atom.getName());
		atomBuf.append('(');
		for (int i = 0; i < atom.getArity(); i++) {
			if (i > 0)
				atomBuf.append(',');

			int length = atom.getArgument(i).getName().length();
			// Argument names carry surrounding quotes, so substring(2, length-1) drops the quote
			// and the minus sign.
			if (atom.getArgument(i).getName().startsWith("\"-")) {
				// it is a variable
				int index = Integer.parseInt(atom.getArgument(i).getName().substring(2, length - 1)) - 1;
				atomBuf.append('?');
				atomBuf.append(index);
			} else {
				// A name found only through the query is used for this atom but not stored in
				// idMap.
				int id = Integer.parseInt(atom.getArgument(i).getName().substring(1, length - 1));
				String name = idMap.get(id);
				if (name == null) {
					// The statement is created only when an id is missing from idMap and is closed
					// once at the end.
					if (stmt == null)
						stmt = databaseHandler.createStatement(false);
					lastSQL = "select name from individual where id=" + id;
					ResultSet rs = stmt.executeQuery(lastSQL);
					if (rs.next()) {
						name = "<" + rs.getString(1) + ">";
					} else
						name = atom.getArgument(i).getName();
					rs.close();
				}

				atomBuf.append(name);
			}
		}
		atomBuf.append(')');
		if (stmt != null)
			stmt.close();
		return atomBuf.toString();
	}

	/**
	 * Each placeholder "-k" in subset maps to one placeholder or individual of set, and other names
	 * must be equal. An atom tries the free atoms of set, going back to an earlier choice when a
	 * later atom cannot be placed.
	 */
	private boolean isMSubset(Term[] subset, Term[] set) {
		// find the max variable id
		int maxNumber = 0;
		// Placeholder k is stored at varMap[k-1], so the map size is the largest k; a subset
		// without placeholders gets an empty map and only needs equal names.
		for (int i = 0; i < subset.length; i++) {
			for (int j = 0; j < subset[i].getArity(); j++) {
				if (subset[i].getArgument(j).getName().startsWith("\"-")) {
					int length = subset[i].getArgument(j).getName().length();
					int number = Integer.parseInt(subset[i].getArgument(j).getName().substring(2, length - 1));
					if (number > maxNumber)
						maxNumber = number;
				}
			}
		}

		// map initially has no bindings
		String[] varMap = new String[maxNumber];
		// mark places, in set, as unvisited
		boolean[] visited = new boolean[set.length];

		return mapFrom(0, subset, set, visited, varMap);
	}

	/**
	 * Places subset[i] on each unvisited set atom in turn, so every subset atom uses a distinct
	 * set atom. An empty subset maps trivially.
	 */
	private boolean mapFrom(int i, Term[] subset, Term[] set, boolean[] visited, String[] varMap) {
		if (i >= subset.length)
			return true;
		for (int j = 0; j < set.length; j++) {
			if (!visited[j]) {
				// varMap is copied before each attempt and restored if the rest fails, so bindings
				// from a failed branch do not leak into the next try.
				String[] saved = varMap.clone();
				if (canMapAtom(subset[i], set[j], varMap)) {
					visited[j] = true;
					if (mapFrom(i + 1, subset, set, visited, varMap))
						return true;
					visited[j] = false;
					System.arraycopy(saved, 0, varMap, 0, varMap.length);
				}
			}
		}
		return false;
	}

	/**
	 * Names and arity must match. A placeholder binds to the set atom's argument name or must
	 * equal its earlier binding, and other arguments must be equal.
	 */
	private boolean canMapAtom(Term atom1, Term atom2, String[] varMap) {
		if (atom1.getName().equals(atom2.getName()) && atom1.getArity() == atom2.getArity()) {
			// changed records the bindings made in this call, so a failure clears only those and
			// keeps the bindings of atoms placed earlier.
			boolean[] changed = new boolean[varMap.length];
			for (int i = 0; i < atom1.getArity(); i++) {
				if (atom1.getArgument(i).getName().startsWith("\"-")) {
						int length = atom1.getArgument(i).getName().length();
						int index = Integer.parseInt(atom1.getArgument(i).getName().substring(2, length - 1)) - 1;

						if (varMap[index] == null) {
							varMap[index] = atom2.getArgument(i).getName();
							changed[index] = true;
						} else if (!varMap[index].equals(atom2.getArgument(i).getName())) {
							// clear the mappings
							for (int j = 0; j < changed.length; j++) {
								if (changed[j])
									varMap[j] = null;
							}
							return false;
						}
				} else {
					if (!atom1.getArgument(i).getName().equals(atom2.getArgument(i).getName())) {
						for (int j = 0; j < changed.length; j++) {
							if (changed[j])
								varMap[j] = null;
						}
						return false;
					}
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * @return 0 if subset does not map into an instance of setWithVar, -1 if a variable bound by the mapping
	 *         occurs only in matched atoms, 1 otherwise
	 */
	private int isSubsetOfInstance(Term[] subset, Term[] setWithVar) {
		// find the max variable id
		int maxIndex = -1;
		// Variables are addressed by Variable.getIndex, so varMap is sized to the largest index in
		// setWithVar; with no variables it is empty.
		for (int i = 0; i < setWithVar.length; i++) {
			for (int j = 0; j < setWithVar[i].getArity(); j++) {
				if (setWithVar[i].getArgument(j) instanceof Variable) {
					int index = ((Variable) setWithVar[i].getArgument(j)).getIndex();
					if (index > maxIndex)
						maxIndex = index;
				}
			}
		}

		// map initially has no bindings
		String[] varMap = new String[maxIndex + 1];
		// mark places, in set, as unvisited
		boolean[] visited = new boolean[setWithVar.length];

		// Matching is greedy: each subset atom takes the first unvisited atom it is an instance
		// of, without trying other choices.
		for (int i = 0; i < subset.length; i++) {
			int j;
			for (j = 0; j < setWithVar.length; j++) {
				if (!visited[j] && isInstanceOf(subset[i], setWithVar[j], varMap)) {
					visited[j] = true;
					break;
				}
			}
			if (j >= setWithVar.length)
				return 0;
		}

		// Bindings of variables that also occur in unmatched atoms are cleared. Subset {A("5")}
		// against {A(X)} leaves X bound and gives -1; against {A(X),R(X,Y)} X is cleared and the
		// result is 1.
		for (int i = 0; i < setWithVar.length; i++) {
			if (!visited[i]) {
				for (int j = 0; j < setWithVar[i].getArity(); j++) {
					if (setWithVar[i].getArgument(j) instanceof Variable) {
						int index = ((Variable) setWithVar[i].getArgument(j)).getIndex();
						varMap[index] = null;
					}
				}
			}
		}

		for (int i = 0; i < varMap.length; i++) {
			if (varMap[i] != null)
				return -1;
		}

		return 1;
	}

	/**
	 * Works like canMapAtom with roles swapped: variables of atom2 bind to atom1's argument names,
	 * other arguments must be equal, and a failure undoes only this call's bindings.
	 */
	private boolean isInstanceOf(Term atom1, Term atom2, String[] varMap) {
		if (atom1.getName().equals(atom2.getName()) && atom1.getArity() == atom2.getArity()) {
			boolean[] changed = new boolean[varMap.length];
			for (int i = 0; i < atom2.getArity(); i++) {
				if (atom2.getArgument(i) instanceof Variable) {
					int index = ((Variable) atom2.getArgument(i)).getIndex();
					if (varMap[index] == null) {
						varMap[index] = atom1.getArgument(i).getName();
						changed[index] = true;
					} else if (!varMap[index].equals(atom1.getArgument(i).getName())) {
						// clear the mappings
						for (int j = 0; j < changed.length; j++) {
							if (changed[j])
								varMap[j] = null;
						}
						return false;
					}
				} else {
					if (!atom1.getArgument(i).getName().equals(atom2.getArgument(i).getName())) {
						for (int j = 0; j < changed.length; j++) {
							if (changed[j])
								varMap[j] = null;
						}
						return false;
					}
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * check if absentAtoms is consistent w.r.t. constraints
	 */
	private boolean isConsistent(Term[] absentAtoms, int nrOfAbsent, List<Clause> constraints, DatabaseHandler databaseHandler) throws SQLException {
		// Inserts the atoms as rows with ids -1, -2, ..., evaluates the constraints that touch
		// their predicates, and deletes the rows in finally, so the tables are restored even when
		// a query throws.
		boolean consistent = true;
		// add to ABox
		Set<String> predicates = new TreeSet<String>();
		// One statement serves the inserts, the check and the deletes, and is closed in the
		// innermost finally.
		Statement stmt = databaseHandler.createStatement(false);
		try {
		// Only the first nrOfAbsent entries are used, so callers can pass a larger scratch array.
		for (int i = 0; i < nrOfAbsent; i++) {
			StringBuffer sqlBuf = new StringBuffer("insert into `");
			sqlBuf.append(absentAtoms[i].getName());
			predicates.add(absentAtoms[i].getName());
			sqlBuf.append("`(id");
			for (int j = 0; j < absentAtoms[i].getArity(); j++) {
				sqlBuf.append(",C");
				sqlBuf.append(j);
			}
			sqlBuf.append(",is_new) values(");
			sqlBuf.append(-i - 1);
			for (int j = 0; j < absentAtoms[i].getArity(); j++) {
				sqlBuf.append(",");
				// Each predicate name is the table name with columns C0, C1, ..., and is_new set
				// to 0. Argument names lose their quotes, so placeholder ids like -1 are stored as
				// plain numbers.
				int len = absentAtoms[i].getArgument(j).getName().length();
				sqlBuf.append(absentAtoms[i].getArgument(j).getName().substring(1, len - 1));
			}
			sqlBuf.append(",0)");

			lastSQL = sqlBuf.toString();
			// A MySQL integrity violation on insert counts as inconsistency; other SQL errors
			// propagate to the caller.
			try {
				stmt.executeUpdate(lastSQL);
			} catch (MySQLIntegrityConstraintViolationException e) {
				consistent = false;
			}
		}

		// The constraint query runs only if every insert succeeded.
		if (consistent) {
			// check consistency
			List<Clause> related = new ArrayList<Clause>();
			// Only constraints whose body mentions an inserted predicate are kept, since they are
			// the only ones the new rows can affect.
			for (Clause clause : constraints) {
				Term[] body = clause.getBody();
				int k;
				for (k = body.length - 1; k >= 0; k--) {
					if (predicates.contains(body[k].getName()))
						break;
				}
				if (k >= 0)
					related.add(clause);
			}

			// execute the related clauses
			if (related.size() > 0) {
				// The related constraints are combined into one boolean query; any row makes the
				// result inconsistent.
				lastSQL = Evaluator.getSimpleSQL(related, true);
				ResultSet rs = stmt.executeQuery(lastSQL);
				consistent = !rs.next();
				rs.close();
			}
		}

		} finally {
		// remove from ABox
		try {
		// Deletes use the same ids, one per atom, including atoms whose insert failed.
		for (int i = 0; i < nrOfAbsent; i++) {
			StringBuffer sqlBuf = new StringBuffer("delete from `");
			sqlBuf.append(absentAtoms[i].getName());
			sqlBuf.append("` where id=");
			sqlBuf.append(-i - 1);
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
	 * get all configurations in which there are select 1's and total-select 0's
	 */
	private List<boolean[]> getAllConfigs(int select, int total) {
		// Keeps its state in the fields totalLength, path and configurations, so calls must not
		// overlap. Returns every vector with select ones among total positions; select 2 of 3
		// gives [F,T,T], [T,F,T], [T,T,F]. Select 0 gives one all-false vector, and select greater
		// than total gives none.
		totalLength = total;
		configurations = new ArrayList<boolean[]>();
		path = new int[select];
		setPath(0, 0);
		return configurations;
	}

	/**
	 * recursive method to set positions i to totalLength in the bit vector, currently count 1's already set
	 */
	private void setPath(int i, int count) {
		// A vector is emitted only when exactly path.length positions were set by the end.
		if (i == totalLength) {
			if (count == path.length) {
				boolean[] config = new boolean[totalLength];
				for (int j = 0; j < count; j++)
					config[path[j]] = true;
				configurations.add(config);
			}
			return;
		}

		// recursive call without setting position i
		if (totalLength - i + count > path.length)
			setPath(i + 1, count);
		// Position i may be skipped only while enough positions remain for the missing ones
		// (totalLength - i + count > path.length), and set only while ones are still missing.
		if (count < path.length) {
			// set position i to be 1
			path[count] = i;

			// recursive call with setting position i
			setPath(i + 1, count + 1);
		}
	}

	/**
	 * An atom with no arguments counts as ground.
	 */
	private boolean isGroundAtom(Term atom) {
		Term[] arguments = atom.getArguments();
		for (int i = 0; i < arguments.length; i++)
			if (arguments[i] instanceof Variable)
				return false;
		return true;
	}

	// replace names in clauses with identifiers
	private void replaceConstants(List<Clause> clauses, DatabaseHandler databaseHandler) throws SQLException {
		// Rebuilds each clause in place, with <name> arguments in head and body replaced by quoted
		// ids.
		Term[] arguments;

		for (int c = 0; c < clauses.size(); c++) {
			Clause clause = clauses.get(c);
			// handle head atom
			arguments = clause.getHead().getArguments().clone();
			// The argument array is cloned before editing, so the terms of the source clause are
			// not written to.
			replaceConstants(arguments, databaseHandler);
			Term head = Rewriter.m_termFactory.getFunctionalTerm(clause.getHead().getName(), arguments);

			Term[] body = new Term[clause.getBody().length];
			for (int i = 0; i < body.length; i++) {
				arguments = clause.getBody()[i].getArguments().clone();
				replaceConstants(arguments, databaseHandler);
				body[i] = Rewriter.m_termFactory.getFunctionalTerm(clause.getBody()[i].getName(), arguments);
			}
			clauses.set(c, new Clause(body, head));
		}
	}

	/**
	 * Looks up each <name> argument in the individual table with a prepared statement. A missing
	 * name becomes "0" and is logged, and a found one is recorded in idMap for decodeAtom.
	 */
	private void replaceConstants(Term[] arguments, DatabaseHandler databaseHandler) throws SQLException {
		int id;
		Statement stmt = null;

		for (int i = 0; i < arguments.length; i++) {
			// for constants
			if (arguments[i].getName().startsWith("<") && arguments[i].getName().endsWith(">")) {
				// The angle brackets are stripped, so only the bare name is used for the lookup.
				String individual = arguments[i].getName().substring(1, arguments[i].getName().length() - 1);
				if (stmt == null)
					stmt = databaseHandler.createStatement(false);
				id = 0;
				lastSQL = "select id from individual where name=?";
				PreparedStatement pstmt = stmt.getConnection().prepareStatement(lastSQL);
				pstmt.setString(1, individual);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next())
					id = rs.getInt(1);
				rs.close();
				pstmt.close();
				// The id is quoted so the argument looks like the constants built elsewhere, e.g.
				// "42".
				arguments[i] = Rewriter.m_termFactory.getConstant("\"" + id + "\"");

				if (id == 0) {
					getLog().logError("Cannot find individual <" + individual + "> in the ontology!");
				} else {
					idMap.put(id, "<" + individual + ">");
				}
			}
		}

		if (stmt != null)
			stmt.close();
	}

	// replace individuals with identifiers
	private String replaceConstant(String queryStr, DatabaseHandler databaseHandler) throws SQLException {
		// Replaces each <name>, then each 'literal', in the query text with its quoted id from the
		// individual or literal table.
		int id;
		Statement stmt = null;
		Pattern pattern = Pattern.compile("<[^<>]+>");

		// The matcher is rebuilt after every replaceFirst because the string has changed; each
		// pass removes one match, so the loop ends.
		for (Matcher m = pattern.matcher(queryStr); m.find(); m = pattern.matcher(queryStr)) {
			String individual = queryStr.substring(m.start() + 1, m.end() - 1);
			if (stmt == null)
				stmt = databaseHandler.createStatement(false);
			id = 0;
			lastSQL = "select id from individual where name=?";
			PreparedStatement pstmt = stmt.getConnection().prepareStatement(lastSQL);
			pstmt.setString(1, individual);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
				id = rs.getInt(1);
			rs.close();
			pstmt.close();

			// replaceFirst replaces the match just found, since a fresh matcher finds the leftmost
			// one first.
			queryStr = m.replaceFirst("\"" + id + "\"");

			if (id == 0) {
				getLog().logError("Cannot find individual <" + individual + "> in the ontology!");
			} else {
				idMap.put(id, "<" + individual + ">");
			}
		}

		// Literals are handled after individuals, so a quoted literal inside angle brackets is
		// never seen here; ids found are stored in idMap with single quotes.
		pattern = Pattern.compile("'[^']+'");
		for (Matcher m = pattern.matcher(queryStr); m.find(); m = pattern.matcher(queryStr)) {
			String literal = queryStr.substring(m.start() + 1, m.end() - 1);
			if (stmt == null)
				stmt = databaseHandler.createStatement(false);
			id = 0;
			lastSQL = "select id from literal where name=?";
			PreparedStatement pstmt = stmt.getConnection().prepareStatement(lastSQL);
			pstmt.setString(1, literal);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
				id = rs.getInt(1);
			rs.close();
			pstmt.close();

			queryStr = m.replaceFirst("\"" + id + "\"");

			if (id == 0) {
				getLog().logError("Cannot find literal '" + literal + "' in the ontology!%n");
			} else {
				idMap.put(id, "'" + literal + "'");
			}
		}

		if (stmt != null)
			stmt.close();

		return queryStr;
	}
}
