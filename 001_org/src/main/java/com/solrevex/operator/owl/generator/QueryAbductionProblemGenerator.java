/*
 * Turns conjunctive queries into Boolean conjunctive query test cases against an ontology held in
 * a database. Queries come from the parameter and from the lines of an optional document. Their
 * individual URIs and literals are first swapped for database ids. Each query is rewritten
 * together with the ontology clauses, and the rewriting is run as SQL to collect its answers.
 * Random tuples of individuals that are not answers are then drawn, optionally checked against the
 * rewritten constraints, and emitted as rows. idMap is filled by the constant-replacing methods
 * and read back by decodeAnswer, so replacement must happen before any row is decoded.
 */
package com.solrevex.operator.owl.generator;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.IntArrayDataRow;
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
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.oxford.comlab.requiem.rewriter.Term;
import org.oxford.comlab.requiem.rewriter.Variable;

/**
 * This class generates Boolean conjunctive query test cases from conjunctive queries
 * evaluated against an ontology stored in a database.
 *
 */

public class QueryAbductionProblemGenerator extends Operator {

	/**
	 * Query text whose head tokens of the form ?digits become output columns in the metadata rule.
	 */
	private static final String PARAMETER_QUERY = "conjunctive_query";
	private static final String PARAMETER_SIZE = "number_of_cases";
	private static final String PARAMETER_OLD_FORMAT = "output_with_old_format";
	/**
	 * Tries are counted only when constraints are present; once the limit is reached, the next
	 * sampled non-answer is accepted without being consistent.
	 */
	private static final String PARAMETER_MAX_TRIES = "max_number_of_tries";
	
	private InputPort clauseListInput = getInputPorts().createPort("clauses", ClauseList.class);
	/**
	 * Optional clauses whose SQL must return no rows after the missing atoms of a candidate are
	 * inserted.
	 */
	private InputPort constraintListInput = getInputPorts().createPort("rewritten constraints");
	private InputPort queryDocumentInput = getInputPorts().createPort("conjuntive queries");
	private OutputPort testCasesOutput = getOutputPorts().createPort("test cases");
	/**
	 * Carries the rewriting of the first query only, not of queries read later from the document.
	 */
	private OutputPort rewritingOutput = getOutputPorts().createPort("rewriting");
	private OutputPort originalOutput = getOutputPorts().createPort("original");
	/**
	 * Maps a database id back to its original text, "<uri>" or "'literal'", so decodeAnswer can
	 * print the names the user wrote instead of the numeric ids.
	 */
	private Map<Integer, String> idMap;
	/**
	 * Holds the statement most recently built, so it can be printed to stderr when a consistency
	 * check fails with an SQLException.
	 */
	private String lastSQL;
	/**
	 * The answer set uses this comparator instead of array identity, so contains() on the reused
	 * candidate array is decided by it.
	 */
	private IntArrayComparator comparator = new IntArrayComparator();
	
	/**
	 * Constructor.
	 */
	public QueryAbductionProblemGenerator(OperatorDescription description) {
		super(description);

		constraintListInput.addPrecondition(new SimplePrecondition(constraintListInput, new MetaData(ClauseList.class), false));
		queryDocumentInput.addPrecondition(new SimplePrecondition(queryDocumentInput, new MetaData(Document.class), false));
		
		// Predicts the output: a BCQ column, one string column per ?digits token found before
		// "<-", and number_of_cases rows; for "Q(?0,?1)<-P(?0,?1)" it adds ?0 and ?1.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(testCasesOutput) {

			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				metaData.addAttribute(new AttributeMetaData("BCQ", Ontology.STRING));
				try {
					if (isParameterSet(PARAMETER_QUERY)) {
						String cq = getParameterAsString(PARAMETER_QUERY);
						if (cq != null && cq.indexOf("<-") >= 0) {
							String head = cq.substring(0, cq.indexOf("<-"));
							int ps = head.indexOf('?');
							while (ps >= 0) {
								int end = ps + 1;
								// Only the digits directly after '?' belong to the token; a bare
								// '?' adds no column.
								while (end < head.length() && Character.isDigit(head.charAt(end)))
									end++;
								if (end > ps + 1)
									metaData.addAttribute(new AttributeMetaData(head.substring(ps, end), Ontology.STRING));
								// The search resumes after the token, so each variable in the head
								// is visited once, including repeats.
								ps = head.indexOf('?', end);
							}
						}
					}
					
					metaData.setNumberOfExamples(getParameterAsInt(PARAMETER_SIZE));
				}
				catch (UndefinedParameterError e) {
					// A missing parameter is only printed; the partially filled metadata is still
					// returned.
					e.printStackTrace();
				}
				return metaData;
			}
		});

		getTransformer().addGenerationRule(rewritingOutput, ClauseList.class);
		getTransformer().addPassThroughRule(clauseListInput, originalOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_QUERY, "A conjunctive query of the form Q(X)<-P1(X1),P2(X2),...,Pn(Xn), where X is a list of variables of the form ?digits, and X1,...,Xn are lists of individuals of the form &lt;uri&gt;, or literals of the form 'literal', or variables of the form ?digits.", true, false));
		types.add(new ParameterTypeInt(PARAMETER_SIZE, "The number of test cases to be generated.", 1, Integer.MAX_VALUE, 50, false));
		types.add(new ParameterTypeBoolean(PARAMETER_OLD_FORMAT, "Indicates whether to represent generated Boolean conjunctive queries in the old format.", false, true));
		types.add(new ParameterTypeInt(PARAMETER_MAX_TRIES, "The maximum number of tries for generating a test case.", 1, Integer.MAX_VALUE, 500, true));
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}
	
	/**
	 * Runs in fixed phases: parse and id-replace queries, rewrite, load the individuals, then
	 * sample test cases per query. Each failure path disconnects the database before rethrowing.
	 */
	public void doWork() throws OperatorException {
		
		// Cleared per run so names from an earlier execution cannot leak into decoded queries.
		idMap = new HashMap<Integer, String>();
		ELHIOParser parser = new ELHIOParser(Rewriter.m_termFactory);
		List<Clause> queryList = new ArrayList<Clause>();
		DatabaseHandler databaseHandler = null;
		try {
			databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
			if (isParameterSet(PARAMETER_QUERY)) {
				// Constants are swapped for quoted ids before parsing, so the parsed query uses
				// the same constant form as the database-backed clauses.
				String queryStr = replaceConstant(getParameterAsString(PARAMETER_QUERY).trim(), databaseHandler);
				Clause query = parser.getQuery(queryStr);
				if (query != null) {
					queryList.add(query);
				}
				else {
					getLog().logError(queryStr);
				}
			}
			Document queryDoc = queryDocumentInput.getDataOrNull(Document.class);
			if (queryDoc != null) {
				BufferedReader in = new BufferedReader(new StringReader(queryDoc.getText()));
				String queryStr;
				// Each document line is one query; a line that fails to parse is logged and
				// skipped.
				while ((queryStr = in.readLine()) != null) {
					queryStr = queryStr.trim();
					if (queryStr.length() > 0) {
						queryStr = replaceConstant(queryStr, databaseHandler);
					}
					Clause query = parser.getQuery(queryStr);
					if (query != null) {
						queryList.add(query);
					}
					else {
						getLog().logError(queryStr);
					}
				}
				in.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			releaseDatabase(databaseHandler);
			throw new OperatorException(e.getMessage());
		}
		ClauseList clauseList = clauseListInput.getData(ClauseList.class);
		// A copy, so replacing constants below swaps clauses in this list while the delivered
		// clause list keeps its original clauses.
		List<Clause> orgClauses = new ArrayList<Clause>(clauseList.getClauses());
		List<Clause> rewriting = null;
		// Only the first query is rewritten here; the others are rewritten inside the sampling
		// loop.
		Clause query = queryList.size() > 0 ? queryList.get(0) : null;
		Rewriter rewriter = new Rewriter();
		List<Clause> constraints = null;
		ClauseList constraintList = constraintListInput.getDataOrNull(ClauseList.class);
		if (constraintList != null && constraintList.getClauses().size() > 0) {
			constraints = new ArrayList<Clause>(constraintList.getClauses());
		}
		try {
			// Ontology clauses and constraints get the same id replacement as the queries, so
			// constants match across all of them.
			replaceConstants(orgClauses, databaseHandler);
			if (constraints != null) {
				replaceConstants(constraints, databaseHandler);
			}
			if (query != null) {
				List<Clause> clausesWithQuery = new ArrayList<Clause>(orgClauses);
				clausesWithQuery.add(query);
				rewriting = rewriter.rewrite(clausesWithQuery, "G");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			releaseDatabase(databaseHandler);
			throw new OperatorException(e.getMessage());
		}
		// Delivered before the query check, so the original port is filled even when there is no
		// query.
		originalOutput.deliver(clauseList);
		if (query == null) {
			releaseDatabase(databaseHandler);
			return;
		}
		rewritingOutput.deliver(new ClauseList(rewriting));
		List<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(AttributeFactory.createAttribute("BCQ", Ontology.STRING));
		List<Integer> mapIndices = new ArrayList<Integer>();
		// Only variable head arguments become columns, and mapIndices keeps their head positions;
		// for Q(?0,"5",?1) it is [0,2].
		for (int i = 0; i < query.getHead().getArity(); i++) {
			if (query.getHead().getArgument(i) instanceof Variable) {
				Variable var = (Variable) query.getHead().getArgument(i);
				attributes.add(AttributeFactory.createAttribute(var.getName(), Ontology.STRING));
				mapIndices.add(i);
			}
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		// A query without head variables has no tuples to sample, so an empty table is delivered.
		if (mapIndices.size() == 0) {
			releaseDatabase(databaseHandler);
			testCasesOutput.deliver(table.createExampleSet());
			return;
		}
		// Indexed by id - 1, with null where an id is unused; ids 1 and 3 give [n1, null, n3].
		List<String> individuals = new ArrayList<String>();
		try {
			Statement stmt = databaseHandler.createStatement(false);
			ResultSet rs = stmt.executeQuery("select id,name from individual");
			while (rs.next()) {
				int id = rs.getInt(1);
				while (individuals.size() < id) {
					individuals.add(null);
				}
				individuals.set(id - 1, rs.getString(2));
			}
			rs.close();
			stmt.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			releaseDatabase(databaseHandler);
			throw new OperatorException(e.getMessage());
		}
		RandomGenerator random = RandomGenerator.getRandomGenerator(this);
		int numberOfCases = getParameterAsInt(PARAMETER_SIZE);
		boolean useOldFormat = getParameterAsBoolean(PARAMETER_OLD_FORMAT);
		int maxNumberOfTries = getParameterAsInt(PARAMETER_MAX_TRIES);
		for (int q = 0; q < queryList.size(); q++) {
			checkForStop();
			// The first query reuses the rewriting computed before the ports were delivered.
			if (q > 0) {
				query = queryList.get(q);
				List<Clause> clausesWithQuery = new ArrayList<Clause>(orgClauses);
				clausesWithQuery.add(query);
				try {
					rewriting = rewriter.rewrite(clausesWithQuery, "G");
				}
				catch (Exception e) {
					e.printStackTrace();
					releaseDatabase(databaseHandler);
					throw new OperatorException(e.getMessage());
				}
			}
			System.out.println(query);
			Set<int[]> answers = new TreeSet<int[]>(comparator);
			try {
				String sql = Evaluator.getSimpleSQL(rewriting, false);
				Statement stmt = databaseHandler.createStatement(false);
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next()) {
					int[] answer = new int[mapIndices.size()];
					for (int i = 0; i < answer.length; i++) {
						// JDBC columns are 1-based, so the column at head position p is read as p
						// + 1.
						answer[i] = rs.getInt(mapIndices.get(i) + 1);
					}
					answers.add(answer);
				}
				rs.close();
				stmt.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				releaseDatabase(databaseHandler);
				throw new OperatorException(e.getMessage());
			}
			int individualCount = 0;
			for (String individual: individuals) {
				if (individual != null) {
					individualCount++;
				}
			}
			// Computes individualCount to the power of the variable count, but stops once it
			// exceeds the answer count, which keeps the long from overflowing. With 10
			// individuals, 2 variables and 30 answers it stops at 100. With 5 individuals, 1
			// variable and 5 answers it stays at 5, and the warning branch runs.
			long candidateSize = 1;
			for (int i = 0; i < mapIndices.size(); i++) {
				candidateSize *= individualCount;
				if (candidateSize > answers.size()) break;
			}
			// Sampling only starts when at least one tuple is not an answer, so the loop below has
			// a non-answer to find.
			if (answers.size() < candidateSize) {
				int[] answer = new int[mapIndices.size()];
				Map<Integer, String> answerMap = new TreeMap<Integer, String>();
				System.out.print("Looking for #1 BCQ...");
				int tries = 0;
				// i advances only when a row is added; rejected candidates loop again.
				for (int i = 0; i < numberOfCases; ) {
					checkForStop();
					for (int j = 0; j < answer.length; j++) {
						// Draws until a non-null slot is hit, so only existing individuals are
						// chosen; the stored value is the id, index + 1.
						int index = random.nextInt(individuals.size());
						while (individuals.get(index) == null)
							index = random.nextInt(individuals.size());
						answer[j] = index + 1;
					}
					// Known answers are skipped without counting a try.
					if (answers.contains(answer)) continue;
					boolean consistent = true;
					if (constraints != null) {
						tries++;
						// Binds each head variable index to its sampled id, so body atoms can be
						// grounded.
						Map<Integer, Integer> headMap = new HashMap<Integer, Integer>();
						for (int j = 0; j < answer.length; j++) {
							Variable var = (Variable) query.getHead().getArgument(mapIndices.get(j));
							headMap.put(var.getIndex(), answer[j]);
						}
						Statement stmt = null;
						try {
							// Builds a ground copy of every body atom and keeps in bodyAtoms only
							// those missing from the database, which are what a consistency check
							// would have to add.
							Term[] bodyAtoms = new Term[query.getBody().length];
							int k = 0;
							for (int j = 0; j < query.getBody().length; j++) {
								boolean absent = false;
								Term[] args = new Term[query.getBody()[j].getArity()];
								for (int m = 0; m < args.length; m++) {
									if (query.getBody()[j].getArgument(m) instanceof Variable) {
										int index = ((Variable) query.getBody()[j].getArgument(m)).getIndex();
										Integer id = headMap.get(index);
										if (id == null) {
											// A variable not bound by the head gets a fresh
											// negative id; with two head bindings, the first new
											// variable gets -3 and the next -4.
											id = -1 - headMap.size();
											headMap.put(index, id);
										}
										// Ids are wrapped in double quotes, the same constant form
										// replaceConstant produces.
										args[m] = Rewriter.m_termFactory.getConstant("\"" + id.toString() + "\"");
										// absent is reset by each variable argument in turn, so
										// the last variable argument of the atom decides it.
										absent = id < 0;
									}
									else {
										args[m] = query.getBody()[j].getArgument(m);
									}
								}
								Term atom = Rewriter.m_termFactory.getFunctionalTerm(query.getBody()[j].getName(), args);
								// Atoms made only of real ids are looked up; an empty result also
								// marks the atom as absent.
								if (!absent) {
									if (stmt == null) {
										stmt = databaseHandler.createStatement(false);
									}
									lastSQL = Evaluator.getSimpleSQL(new Clause(new Term[] { atom }, null), true);
									ResultSet rs = stmt.executeQuery(lastSQL);
									absent = !rs.next();
									rs.close();
								}
								if (absent) {
									bodyAtoms[k++] = atom;
								}
							}
							if (stmt != null) {
								stmt.close();
							}
							consistent = isConsistent(bodyAtoms, k, constraints, databaseHandler);
						}
						catch (SQLException e) {
							closeStatement(stmt);
							if (lastSQL != null) {
								System.err.println(lastSQL);
							}
							e.printStackTrace();
							consistent = false;
						}
					}
					if (consistent || tries >= maxNumberOfTries) {
						int k = 0;
						for (int j = 0; j < query.getHead().getArity(); j++) {
							if (query.getHead().getArgument(j) instanceof Variable) {
								Variable var = (Variable) query.getHead().getArgument(j);
								// answerMap is reused across candidates; every head variable is
								// rewritten each time, so no stale binding survives.
								answerMap.put(var.getIndex(), individuals.get(answer[k++] - 1));
							}
						}
						int[] row = new int[answer.length + 1];
						// Column 0 holds the instantiated query body as text; the other columns
						// hold the sampled individuals' names, in head order.
						row[0] = attributes.get(0).getMapping().mapString(decodeAnswer(query.getBody(), answerMap, useOldFormat));
						for (int j = 0; j < answer.length; j++) {
							row[j + 1] = attributes.get(j + 1).getMapping().mapString(individuals.get(answer[j] - 1));
						}
						table.addDataRow(new IntArrayDataRow(row));
						i++;
						// The try budget applies to each test case separately.
						tries = 0;
						System.out.println("done.");
						if (i < numberOfCases) {
							System.out.printf("Looking for #%d BCQ...", i + 1);
						}
					}
				}
			}
			else {
				getLog().logWarning("Cannot generate test cases for " + query);
			}
		}
		try {
			databaseHandler.disconnect();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		testCasesOutput.deliver(table.createExampleSet());
	}

	/**
	 * Temporarily inserts each absent atom as a row of its predicate's table, with id -(j+1),
	 * columns C0..Cn and is_new 0. It then runs every constraint whose body mentions an inserted
	 * predicate. A uniqueness violation on insert, or any row from the constraint SQL, makes the
	 * result false. The finally block deletes the inserted ids, even when a statement fails.
	 */
	private boolean isConsistent(Term[] absentAtoms, int nrOfAbsent, List<Clause> constraints, DatabaseHandler databaseHandler) throws SQLException {
		boolean consistent = true;
		Set<String> predicates = new TreeSet<String>();
		Statement stmt = databaseHandler.createStatement(false);
		try {
			for (int j = 0; j < nrOfAbsent; j++) {
				StringBuffer sqlBuf = new StringBuffer("insert into ");
				sqlBuf.append(quoteIdentifier(absentAtoms[j].getName()));
				predicates.add(absentAtoms[j].getName());
				sqlBuf.append("(id");
				for (int m = 0; m < absentAtoms[j].getArity(); m++) {
					sqlBuf.append(",C");
					sqlBuf.append(m);
				}
				sqlBuf.append(",is_new) values(");
				sqlBuf.append(-j - 1);
				for (int m = 0; m < absentAtoms[j].getArity(); m++) {
					sqlBuf.append(",");
					int len = absentAtoms[j].getArgument(m).getName().length();
					// Strips the surrounding double quotes, so "\"12\"" is written as 12 and a
					// placeholder as its negative number.
					sqlBuf.append(absentAtoms[j].getArgument(m).getName().substring(1, len - 1));
				}
				sqlBuf.append(",0)");
				lastSQL = sqlBuf.toString();
				try {
					stmt.executeUpdate(lastSQL);
				}
				catch (MySQLIntegrityConstraintViolationException e) {
					consistent = false;
				}
			}
			if (consistent) {
				List<Clause> related = new ArrayList<Clause>();
				for (Clause clause: constraints) {
					Term[] body = clause.getBody();
					int k = body.length - 1;
					// Scans the body from the end for any predicate that received an inserted row.
					while (k >= 0 && !predicates.contains(body[k].getName())) {
						k--;
					}
					if (k >= 0) {
						related.add(clause);
					}
				}
				if (related.size() > 0) {
					// Unrelated constraints are left out, since rows that were not inserted cannot
					// violate them.
					lastSQL = Evaluator.getSimpleSQL(related, true);
					ResultSet rs = stmt.executeQuery(lastSQL);
					consistent = !rs.next();
					rs.close();
				}
			}
		}
		finally {
			try {
				// Uses the same -(j+1) ids as the insert, so only the rows added here are deleted.
				for (int j = 0; j < nrOfAbsent; j++) {
					StringBuffer sqlBuf = new StringBuffer("delete from ");
					sqlBuf.append(quoteIdentifier(absentAtoms[j].getName()));
					sqlBuf.append(" where id=");
					sqlBuf.append(-j - 1);
					lastSQL = sqlBuf.toString();
					stmt.executeUpdate(lastSQL);
				}
			}
			finally {
				stmt.close();
			}
		}
		return consistent;
	}

	private static String quoteIdentifier(String name) {
		// Wraps the name in backticks and doubles any backtick inside it; a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * Accepts null, so error paths that run before a connection exists can call it too.
	 */
	private static void releaseDatabase(DatabaseHandler databaseHandler) {
		if (databaseHandler != null) {
			try {
				databaseHandler.disconnect();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private static void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Renders body atoms as text. Variables bound by the head become individual names, and quoted
	 * ids become the names stored in idMap. The new format separates atoms with commas and wraps
	 * individuals in <>; the old format uses spaces and no brackets around URIs. For P(?0,"7")
	 * with ?0 bound to a and 7 mapped to <b>: new gives P(<a>,<b>), old gives P(a,b).
	 */
	private String decodeAnswer(Term[] body, Map<Integer, String> answerMap, boolean useOldFormat) {
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < body.length; i++) {
			if (i > 0)
				strbuf.append(useOldFormat ? ' ' : ',');
			strbuf.append(body[i].getName());
			strbuf.append('(');
			for (int j = 0; j < body[i].getArity(); j++) {
				if (j > 0)
					strbuf.append(',');
				if (body[i].getArgument(j) instanceof Variable) {
					Variable var = (Variable) body[i].getArgument(j);
					String name = answerMap.get(var.getIndex());
					if (name != null) {
						if (!useOldFormat) strbuf.append('<');
						strbuf.append(name);
						if (!useOldFormat) strbuf.append('>');
					}
					else {
						// Variables not bound by the head keep their own name.
						strbuf.append(var.getName());
					}
				}
				else {
					int length = body[i].getArgument(j).getName().length();
					// Non-variable arguments are expected to be quoted integers as produced by the
					// constant replacement; any other form makes parseInt throw.
					int id = Integer.parseInt(body[i].getArgument(j).getName().substring(1, length - 1));
					String name = idMap.get(id);
					if (name == null) {
						strbuf.append(body[i].getArgument(j).getName());
					}
					else if (useOldFormat && name.startsWith("<")) {
						strbuf.append(name.substring(1, name.length() - 1));
					}
					else {
						strbuf.append(name); 
					}
				}
			}
			strbuf.append(')');
		}
		return strbuf.toString();
	}
	
	/**
	 * Rebuilds every clause from cloned argument arrays and stores the new clause in the list, so
	 * the original term arrays are not altered.
	 */
	private void replaceConstants(List<Clause> clauses, DatabaseHandler databaseHandler) throws SQLException {
		for (int c = 0; c < clauses.size(); c++) {
			Clause clause = clauses.get(c);
			Term[] arguments = clause.getHead().getArguments().clone();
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
	 * Replaces each top-level argument written as <name> with the quoted id of that individual. An
	 * unknown individual gets id 0 and an error log, and is not added to idMap. The prepared
	 * statement is created only on the first URI and is closed at the end.
	 */
	private void replaceConstants(Term[] arguments, DatabaseHandler databaseHandler) throws SQLException {
		PreparedStatement stmt = null;
		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i].getName().startsWith("<") && arguments[i].getName().endsWith(">")) {
				String individual = arguments[i].getName().substring(1, arguments[i].getName().length() - 1);
				if (stmt == null) {
					stmt = databaseHandler.getConnection().prepareStatement("select id from individual where name=?");
				}
				int id = 0;
				stmt.setString(1, individual);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					id = rs.getInt(1);
				}
				rs.close();
				arguments[i] = Rewriter.m_termFactory.getConstant("\"" + id + "\"");
				if (id == 0) {
					getLog().logError("Cannot find individual <" + individual + "> in the ontology!");
				}
				else {
					idMap.put(id, "<" + individual + ">");
				}
			}
		}
		if (stmt != null) {
			stmt.close();
		}
	}

	/**
	 * Replaces URIs in <...> and then literals in '...' with quoted ids from the individual and
	 * literal tables. For example, "Q(?0)<-P(?0,<a>),R(?0,'x')" with ids 12 and 4 becomes
	 * "Q(?0)<-P(?0,\"12\"),R(?0,\"4\")". A name that is not found becomes 0 and is logged.
	 */
	private String replaceConstant(String queryStr, DatabaseHandler databaseHandler) throws SQLException {
		PreparedStatement stmt = null;
		PreparedStatement literalStmt = null;
		// The brackets are excluded from the body, so the "<" of "<-" cannot start a match that
		// runs into a URI.
		Pattern pattern = Pattern.compile("<[^<>]+>");
		Matcher m = pattern.matcher(queryStr);
		while (m.find()) {
			String individual = queryStr.substring(m.start() + 1, m.end() - 1);
			if (stmt == null) {
				stmt = databaseHandler.getConnection().prepareStatement("select id from individual where name=?");
			}
			int id = 0;
			stmt.setString(1, individual);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getInt(1);
			}
			rs.close();
			// replaceFirst rewrites the first match in the whole string, which is the one just
			// found, because each search starts from a fresh matcher.
			queryStr = m.replaceFirst("\"" + id + "\"");
			if (id == 0) {
				getLog().logError("Cannot find individual <" + individual + "> in the ontology!");
			}
			else {
				idMap.put(id, "<" + individual + ">");
			}
			// The string has changed, so a new matcher is needed; the old one would still scan the
			// previous text.
			m = pattern.matcher(queryStr);
		}
		pattern = Pattern.compile("'[^']+'");
		m = pattern.matcher(queryStr);
		while (m.find()) {
			String literal = queryStr.substring(m.start() + 1, m.end() - 1);
			if (literalStmt == null) {
				literalStmt = databaseHandler.getConnection().prepareStatement("select id from literal where name=?");
			}
			int id = 0;
			literalStmt.setString(1, literal);
			ResultSet rs = literalStmt.executeQuery();
			if (rs.next()) {
				id = rs.getInt(1);
			}
			rs.close();
			queryStr = m.replaceFirst("\"" + id + "\"");
			if (id == 0) {
				getLog().logError("Cannot find literal '" + literal + "' in the ontology!");
			}
			else {
				idMap.put(id, "'" + literal + "'");
			}
			m = pattern.matcher(queryStr);
		}
		if (stmt != null) {
			stmt.close();
		}
		if (literalStmt != null) {
			literalStmt.close();
		}
		return queryStr;
	}
}
