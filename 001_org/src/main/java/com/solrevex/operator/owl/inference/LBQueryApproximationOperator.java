/*
 * Answers conjunctive queries approximately by abduction: it compiles definite rules into a Prolog
 * program, runs XSB Prolog on it, and evaluates the rewritten queries the engine reports as SQL
 * against a fact database. doWork prepares predicate ids, constant ids and the program file, then
 * drives the engine through a line protocol (QUERY?, INIT?, BOUND?, DONE, ENCODE, EXP, DEL). For
 * each input query line, handleQuery parses it and sets the shared fields queryVariables and
 * prologQuery, which the protocol loop and createAnswerTable read later. Each explanation is
 * parsed by readRewrittenQuery, reordered by sortLiterals, turned into SQL by composeSQL and run
 * by computeAnswers; the answers of one query form one example set. ontologyBase must be set in
 * doWork before handleQuery or readRewrittenQuery runs.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.IntArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.owl.ErrPipeThread;
import com.solrevex.operator.owl.IntArrayComparator;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.LogicalRule;
import com.solrevex.operator.owl.LogicalRuleList;
import com.solrevex.operator.owl.QueryApproxUtils;
import com.solrevex.operator.owl.TimeoutThread;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;

/**
 * <p>
 * This operator approximately answers conjunctive queries (with closed predicates) by a rule-based
 * reasoner with respect to a set of logical rules.
 * </p>
 *
 * <p>
 * The operator receives a rule set and performs query answering via abduction.
 * </p>
 *
 * Note: XSB Prolog should be installed before using this operator.
 *
 */
public class LBQueryApproximationOperator extends Operator {

	/**
	 * The parameter name for the directory in which XSB locates and it is also used as the working
	 * directory.
	 */
	private static final String PARAMETER_XSB_DIRECTORY = "XSB_directory";

	/**
	 * The parameter name for the maximum incremental length exceeding the query size of any
	 * rewritten query.
	 */
	private static final String PARAMETER_MAX_INCREMENT = "maximum_incremental_length";

	/**
	 * The parameter name for timeout to perform each assertion query.
	 */
	private static final String PARAMETER_TIMEOUT_QUERY = "timeout_per_query_(sec)";

	/**
	 * The name of the prolog file.
	 */
	private static final String ABDUCTION_IN = "abduction.pl";

	/**
	 * The command that calls XSB Prolog.
	 */
	private static final String PROLOG_CMD = "xsb abduction";

	/**
	 * Level of a literal without any bound argument; its negation is the error result of a query.
	 */
	private static final int NO_USED = 9;

	/**
	 * The input port for consuming already evaluated logical rules.
	 */
	private InputPort ruleListInput = getInputPorts().createPort("rules", LogicalRuleList.class);

	/**
	 * The input port for queries.
	 */
	private InputPort queryDocInput = getInputPorts().createPort("queries", Document.class);

	/**
	 * The output port for returning the answers of the queries as example sets.
	 */
	private OutputPort exampleSetsOutput;

	/**
	 * The output port for returning the input logical rules.
	 */
	private OutputPort ruleListOutput;

	/**
	 * The output port for returning the valid queries.
	 */
	private OutputPort queryDocOutput;

	/**
	 * Variables of the current query, sorted by name; set only when handleQuery succeeds, and each
	 * one becomes an integer column of the answer table.
	 */
	private Set<String> queryVariables;
	/**
	 * Prolog goal for the current query, resent to the engine at every QUERY? of that query's
	 * incremental rounds.
	 */
	private String prologQuery;
	/**
	 * Ontology IRI that always ends in '#'; it is prefixed to unqualified query predicates and to
	 * the names in predNames.
	 */
	private String ontologyBase;

	public LBQueryApproximationOperator(OperatorDescription description) {
		super(description);
		// Three outputs: a collection of example sets (one per answered query), the rule list, and
		// the query document with the invalid lines removed.
		exampleSetsOutput = getOutputPorts().createPort("example sets");
		ruleListOutput = getOutputPorts().createPort("rules");
		queryDocOutput = getOutputPorts().createPort("queries");
		getTransformer().addRule(
				new GenerateNewMDRule(exampleSetsOutput, new CollectionMetaData(
						new ExampleSetMetaData())));
		// Rules and queries keep their input metadata; only the example set collection gets new
		// metadata.
		getTransformer().addPassThroughRule(ruleListInput, ruleListOutput);
		getTransformer().addPassThroughRule(queryDocInput, queryDocOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Parameters are the XSB directory, the increment in [0, MAX_VALUE] with default 1, the
		// timeout in seconds in [1, MAX_VALUE] with default 60, and the database connection
		// settings read by getConnectedDatabaseHandler in doWork.
		List<ParameterType> types = super.getParameterTypes();
		types
				.add(new ParameterTypeDirectory(
						PARAMETER_XSB_DIRECTORY,
						"The directory in which the Prolog engine XSB locates. It is also used as the working directory.",
						false));
		types
				.add(new ParameterTypeInt(
						PARAMETER_MAX_INCREMENT,
						"The maximum incremental length exceeding the length of a query for any of its rewritten query.",
						0, Integer.MAX_VALUE, 1, false));
		types
				.add(new ParameterTypeInt(PARAMETER_TIMEOUT_QUERY,
						"The timeout in seconds for evaluating a conjunctive query.", 1,
						Integer.MAX_VALUE, 60, false));
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		File workingDir = getParameterAsFile(PARAMETER_XSB_DIRECTORY);
		// "xsb abduction" splits into the executable and its argument; only the executable is made
		// absolute against the XSB directory, which is also the process's working directory where
		// abduction.pl is written.
		String[] prologCmd = PROLOG_CMD.split(" ");
		prologCmd[0] = workingDir.getAbsolutePath() + File.separator + prologCmd[0];
		int maxIncrement = getParameterAsInt(PARAMETER_MAX_INCREMENT);
		int timeout = getParameterAsInt(PARAMETER_TIMEOUT_QUERY);
		DatabaseHandler databaseHandler = null;
		try {
			// Connection failures are rethrown as OperatorException before any rule or file work
			// starts.
			databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		// fetch rules
		LogicalRuleList ruleList = ruleListInput.getData(LogicalRuleList.class);
		// The list is copied so filtering does not shrink ruleList, but the LogicalRule objects
		// are shared, so replaceConstants later rewrites arguments that are also seen in the
		// delivered ruleList.
		List<LogicalRule> rules = new ArrayList<LogicalRule>(ruleList.getRules());
		// Origin axioms are collected from every rule, before keepOnlyDefiniteRules filters, so
		// the temporary ontology covers the constraint rules as well.
		Set<OWLAxiom> axioms = new HashSet<OWLAxiom>();
		for (LogicalRule rule : rules) {
			if (rule.origin != null) {
				axioms.add(rule.origin);
			}
		}
		QueryApproxUtils.keepOnlyDefiniteRules(rules);
		// Maps a predicate's IRI fragment to an int array whose element 0 is its id and element 1
		// its flag bits, as read in handleQuery.
		Map<String, int[]> predTree = new TreeMap<String, int[]>();
		try {
			OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
			OWLOntology ontology = manager.createOntology(axioms);
			ontologyBase = ruleList.getOntologyIRI().toString();
			if (!ontologyBase.endsWith("#")) {
				ontologyBase = ontologyBase + "#";
			}
			QueryApproxUtils.initPredicates(predTree, ontology, rules);
			// The constraints dropped above take the same predicate ids in the delivered rule list,
			// which the inconsistency degree generators evaluate (ids <= 0 are built-ins there).
			for (LogicalRule rule : ruleList.getRules()) {
				// Only rules with an empty head get ids here; body literals whose fragment is not
				// in predTree keep the id they had.
				if (rule.head.isEmpty()) {
					for (Literal lit : rule.body) {
						int[] data = predTree.get(lit.predicate.getFragment());
						if (data != null) {
							lit.id = data[0];
						}
					}
				}
			}
			// The ontology is only needed to fill predTree, so it is removed from the manager
			// right after.
			manager.removeOntology(ontology);
		} catch (OWLOntologyCreationException e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		try {
			// compute the extensions of classes and properties
			QueryApproxUtils.setupFacts(predTree, databaseHandler);
			// Constants are replaced only after setupFacts has used the same connection, and the
			// rules must hold database ids before they are printed as Prolog.
			replaceConstants(rules, databaseHandler);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		// filter unused predicates
		String[] predNames = QueryApproxUtils.filterRules(predTree, rules);
		// Both arrays are indexed by id - 1: predNames gives the name used by readRewrittenQuery,
		// and predFlags gives the flags tested by isDatabaseQuery.
		int[] predFlags = QueryApproxUtils.classifyPredicates(predTree, rules);
		// compose prolog program file
		PrintStream outfile;
		try {
			// The program file is written anew in the working directory on every run.
			outfile = new PrintStream(new File(workingDir, ABDUCTION_IN));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		// Auxiliary rules are printed before the program rules, and every rule is sorted before
		// printing.
		QueryApproxUtils.printAuxiliaryRules(outfile);
		outfile.println();
		for (LogicalRule rule : rules) {
			QueryApproxUtils.sortRule(rule);
		}
		// print rules according to the stratification of predicates
		for (int i = 0; i < predFlags.length; i++) {
			// One call per stratum index from 0 to predFlags.length - 1, so rules are written in
			// stratum order.
			QueryApproxUtils.printPrologRules(outfile, i, predTree, rules);
		}
		outfile.close();
		// prepare to run the prolog engine
		Document queryDoc = queryDocInput.getData(Document.class);
		// Each line of the document is one query, and count indexes the next one to parse.
		String[] queries = queryDoc.getText().split("\n");
		List<ExampleSet> exampleSets = new ArrayList<ExampleSet>();
		int count = 0;
		// defaultBound is the distinct predicate count of the current query (its starting bound)
		// and bound is the value sent on BOUND?; starting bound at maxIncrement with defaultBound
		// 0 makes the first QUERY? take the next-query branch.
		int defaultBound = 0;
		int bound = maxIncrement;
		Set<String> explanations = null;
		ErrPipeThread.SHOW_MESSAGE = false;
		// Answer sets are TreeSets ordered by this comparator, so answer arrays it ranks as equal
		// are stored once.
		IntArrayComparator comparator = new IntArrayComparator();
		boolean quit = false;
		// If the engine's output ends before quit is set, for example because the process ended or
		// the timeout stopped it, this loop starts a fresh engine (an exception ends the operator).
		// The new engine's first "QUERY?" then turns the explanations already collected for the
		// interrupted query into its answer table, so that query still yields a result.
		while (!quit) {
			// Every engine process is destroyed in the finally block, whether its output ended
			// normally, by exception or by a stop request.
			Process proc = null;
			try {
				checkForStop();
				proc = Runtime.getRuntime().exec(prologCmd, null, workingDir);
				ErrPipeThread errGobbler = new ErrPipeThread(proc.getErrorStream());
				errGobbler.start();
				String line;
				Set<int[]> answerSet = null;
				TimeoutThread tmThread = null;
				BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				PrintStream out = new PrintStream(proc.getOutputStream());
				while ((line = in.readLine()) != null) {
					if (line.equals("QUERY?")) {
						// new query
						if (answerSet == null && explanations != null) {
							// This branch runs only when a new engine process meets a query that
							// already has explanations; setting bound to its final value below
							// makes the next test move on to the next query instead of continuing
							// the interrupted rounds.
							int nrOfQueries = 0;
							answerSet = new TreeSet<int[]>(comparator);
							for (String explanation : explanations) {
								List<Literal> qliterals = new ArrayList<Literal>();
								List<String> arguments = new ArrayList<String>();
								readRewrittenQuery(explanation, qliterals, arguments, predNames);
								if (isDatabaseQuery(qliterals, predFlags)
										&& sortLiterals(qliterals, arguments)) {
									computeAnswers(answerSet, qliterals, arguments,
											databaseHandler);
									++nrOfQueries;
								}
							}
							MemoryExampleTable table = createAnswerTable(answerSet);
							exampleSets.add(table.createExampleSet());
							bound = defaultBound + maxIncrement;
							System.out.printf("[TO] computed %d rewritten queries and %d answers.%n",
									nrOfQueries, answerSet.size());
						}
						// Example with defaultBound 3 and maxIncrement 1: the query is first sent
						// with bound 3, the next QUERY? raises bound to 4 and resends it, and the
						// QUERY? after that moves on because 4 is not below 4.
						if (bound < defaultBound + maxIncrement) {
							// at the incremental stage
							++bound;
							out.println(prologQuery);
							out.flush();
						} else if (count < queries.length) {
							// Lines that fail to parse (result -9) or hold no atoms (result 0) are
							// set to null so they are left out of the output document; a
							// SQLException here ends the operator.
							do {
								queries[count] = queries[count].trim();
								defaultBound = handleQuery(queries[count], predTree, databaseHandler);
								if (defaultBound <= 0) {
									queries[count] = null;
								}
								++count;
							} while (defaultBound <= 0 && count < queries.length);
							// Only reached when every remaining line was invalid, so the engine is
							// told to halt.
							if (defaultBound <= 0) {
								// finish all queries
								out.println("halt.");
								out.flush();
								quit = true;
							} else {
								// count was already advanced past the current query, so count - 1
								// is its index and count is its 1-based number.
								System.out.printf("(%d) %s%n", count, queries[count - 1]);
								bound = defaultBound;
								out.println(prologQuery);
								out.flush();
								// Answers and explanations start empty for each new query and
								// collect over all its bound rounds.
								answerSet = new TreeSet<int[]>(comparator);
								explanations = new HashSet<String>();
								// set timeout check
								tmThread = new TimeoutThread(timeout, proc);
								// The timer gets the process handle and runs until DONE at the
								// final bound stops it.
								tmThread.start();
							}
						} else {
							// finish all queries
							out.println("halt.");
							out.flush();
							quit = true;
						}

					} else if (line.equals("INIT?")) {
						// The engine is told it is in the initial round only while bound still
						// equals the starting bound.
						out.println(bound == defaultBound ? "yes." : "no.");
						out.flush();
					} else if (line.equals("BOUND?")) {
						// The bound is sent as a Prolog term, for example "4." when bound is 4.
						System.out.printf("[B%d] %s%n", bound, prologQuery);
						out.print(bound);
						out.println(".");
						out.flush();
					} else if (line.equals("DONE")) {
						// Explanations are evaluated only at the final bound; DONE at lower bounds
						// just lets the engine continue with "go.".
						if (bound == defaultBound + maxIncrement) {
							// stop the timeout check
							if (tmThread != null && tmThread.isRunning()) {
								// The timer is stopped before the database work so the evaluation
								// below does not count against the engine's timeout.
								tmThread.stopRunning();
								tmThread = null;
							}
							// Each explanation is parsed and kept only if all its predicates have
							// facts and every literal can be ordered with bound arguments; answers
							// from all kept explanations merge into one set.
							int nrOfQueries = 0;
							for (String explanation : explanations) {
								List<Literal> qliterals = new ArrayList<Literal>();
								List<String> arguments = new ArrayList<String>();
								readRewrittenQuery(explanation, qliterals, arguments, predNames);
								if (isDatabaseQuery(qliterals, predFlags)
										&& sortLiterals(qliterals, arguments)) {
									computeAnswers(answerSet, qliterals, arguments,
											databaseHandler);
									++nrOfQueries;
								}
							}
							MemoryExampleTable table = createAnswerTable(answerSet);
							exampleSets.add(table.createExampleSet());
							System.out.printf("[FN] computed %d rewritten queries and %d answers.%n",
									nrOfQueries, answerSet.size());
						}
						// Every DONE is answered with "go.", whether or not answers were computed.
						out.println("go.");
						out.flush();
					} else if (line.startsWith("ENCODE ")) {
						// The 7-character prefix "ENCODE " is cut off, and the engine gets back
						// the detailed form of the rewritten query.
						List<Literal> qliterals = new ArrayList<Literal>();
						List<String> arguments = new ArrayList<String>();
						readRewrittenQuery(line.substring(7), qliterals, arguments, predNames);
						line = QueryApproxUtils.getDetailedQuery(qliterals, arguments);
						System.out.printf("[DQ] %s%n", line);
						out.println(line);
						out.flush();
					} else if (line.startsWith("EXP ")) {
						// EXP adds and DEL removes one explanation, keyed by the exact text after
						// the 4-character prefix, so a DEL must repeat its EXP text character for
						// character.
						explanations.add(line.substring(4));
					} else if (line.startsWith("DEL ")) {
						explanations.remove(line.substring(4));
					}

					// check to stop
					checkForStop();
				}
			} catch (ProcessStoppedException ex) {
				// A stop request closes the database and returns without delivering any output.
				disconnectDatabase(databaseHandler);
				return;
			} catch (Exception e) {
				// Any other failure, such as I/O or SQL errors while talking to the engine, closes
				// the database before being rethrown.
				e.printStackTrace();
				disconnectDatabase(databaseHandler);
				throw new OperatorException(e.getMessage());
			} finally {
				// Destroying the process here keeps no engine running beyond its loop pass.
				if (proc != null) {
					proc.destroy();
				}
			}
		}
		// Outputs are delivered only after the engine was told to halt.
		exampleSetsOutput.deliver(new IOObjectCollection<ExampleSet>(exampleSets));
		ruleListOutput.deliver(ruleList);
		// The document is rebuilt from the surviving lines; every token except the one at index 0
		// gets a leading newline, e.g. lines "a(?x)", "", "b(?y)" give tokens "a(?x)" and
		// "\nb(?y)".
		List<Token> tokens = new ArrayList<Token>();
		for (int i = 0; i < queries.length; ++i) {
			if (queries[i] != null) {
				if (i == 0) {
					tokens.add(new Token(queries[i], 1));
				} else {
					tokens.add(new Token("\n" + queries[i], 1));
				}
			}
		}
		queryDoc.setTokenSequence(tokens);
		queryDocOutput.deliver(queryDoc);
		// Unlike the error paths, a failure to disconnect here is only printed.
		try {
			databaseHandler.disconnect();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one INTEGER attribute per name in queryVariables and one row per answer array, in the
	 * answer set's comparator order.
	 */
	private MemoryExampleTable createAnswerTable(Collection<int[]> answerSet) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (String var : queryVariables) {
			attributes.add(AttributeFactory.createAttribute(var, Ontology.INTEGER));
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (int[] answer : answerSet) {
			table.addDataRow(new IntArrayDataRow(answer));
		}
		return table;
	}

	/**
	 * Escapes a value for use inside a quoted SQL string literal.
	 */
	private static String escapeSql(String value) {
		// Backslashes are doubled and single quotes doubled, e.g. O'Neil\x becomes O''Neil\\x
		// inside the quoted SQL string.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Disconnect errors are printed, not thrown, so they never replace the exception the caller is
	 * about to raise.
	 */
	private void disconnectDatabase(DatabaseHandler databaseHandler) {
		try {
			databaseHandler.disconnect();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the query and return the number of predicates (unique tokens) the query contains.
	 */
	private int handleQuery(String query, Map<String, int[]> predTree,
			DatabaseHandler databaseHandler) throws SQLException {
		// Parses text like "Person(?x), age(?x, ?a), gt(?a, 18.5)." atom by atom; on success it
		// returns the distinct predicate count (3 here) and sets queryVariables and prologQuery,
		// and on any error it returns -NO_USED, i.e. -9, leaving those fields unchanged.
		Statement stmt = null;
		List<Literal> qliterals = new ArrayList<Literal>();
		Set<String> variables = new TreeSet<String>();
		Set<String> predicates = new TreeSet<String>();
		// i points at the start of the next atom and k at its next delimiter; after an atom, a
		// directly following ',' continues and '.' ends the parse.
		for (int i = 0, k; i < query.length();) {
			k = query.indexOf('(', i);
			if (k < 0) {
				getLog().logError(query.substring(i) + " does not contain a valid atom!");
				return -NO_USED;
			}
			// The predicate name is the trimmed text from i up to the next '('.
			String pred = query.substring(i, k).trim();
			// Built-in comparisons are matched case-insensitively.
			if (pred.equalsIgnoreCase("eq") || pred.equalsIgnoreCase("neq")
					|| pred.equalsIgnoreCase("gt") || pred.equalsIgnoreCase("lt")
					|| pred.equalsIgnoreCase("ge") || pred.equalsIgnoreCase("le")) {
				// inequalities are allowed when there exists at least one preceding literal on
				// classes or properties
				if (qliterals.size() == 0) {
					// A comparison cannot come first, because its left argument has to be bound by
					// an earlier class or property atom.
					getLog().logError("The first query atom should be on classes or properties!");
					return -NO_USED;
				}
				String[] args = new String[2];
				// Built-ins get ids not above 0 (eq -1, neq 0, ge -2, le -3, gt -4, lt -5);
				// composeSQL, printRewrittenQuery and readRewrittenQuery all rely on this mapping.
				Literal lit = new Literal(IRI.create("http://localhost/buildin#" + pred.toUpperCase()), args);
				if (pred.equalsIgnoreCase("eq")) {
					lit.id = -1;
				} else if (pred.equalsIgnoreCase("neq")) {
					lit.id = 0;
				} else if (pred.equalsIgnoreCase("gt")) {
					lit.id = -4;
				} else if (pred.equalsIgnoreCase("lt")) {
					lit.id = -5;
				} else if (pred.equalsIgnoreCase("ge")) {
					lit.id = -2;
				} else if (pred.equalsIgnoreCase("le")) {
					lit.id = -3;
				}
				lit.values = new int[2];
				qliterals.add(lit);
				predicates.add(lit.predicate.getFragment());
				// The first argument ends at the first ',' outside double quotes.
				i = k + 1;
				k = skipTo(query, ',', i);
				if (k < 0) {
					getLog().logError(query.substring(i) + " does not contain a valid term!");
					return -NO_USED;
				}
				args[0] = query.substring(i, k).trim();
				// A "?_" prefix marks a variable that is stripped to "?" but not added to
				// variables, so it gets no answer column; e.g. "?_y" becomes "?y".
				if (args[0].startsWith("?")) {
					if (args[0].startsWith("?_")) {
						args[0] = '?' + args[0].substring(2);
					} else {
						variables.add(args[0]);
					}
				} else {
					// possible individuals
					if (stmt == null) {
						// One statement is created lazily and reused for every id lookup of this
						// query.
						stmt = databaseHandler.createStatement(false);
					}
					int id = 0;
					ResultSet rs = stmt
							.executeQuery("select id from individual where name='" + escapeSql(args[0]) + "'");
					if (rs.next()) {
						id = rs.getInt(1);
					}
					rs.close();
					if (id <= 0) {
						getLog().logError("Cannot find " + args[0] + " in the ontology!");
						stmt.close();
						return -NO_USED;
					}
					// The constant is replaced by its positive database id; an id of 0 or a
					// missing row rejects the query.
					args[0] = String.valueOf(id);
				}
				i = k + 1;
				k = skipTo(query, ')', i);
				if (k < 0) {
					getLog().logError(query.substring(i) + " does not contain a valid term!");
					return -NO_USED;
				}
				// The second argument ends at the first ')' outside double quotes.
				args[1] = query.substring(i, k).trim();
				if (args[1].startsWith("?")) {
					if (args[1].startsWith("?_")) {
						args[1] = '?' + args[1].substring(2);
					} else {
						variables.add(args[1]);
					}
				} else if (args[1].startsWith("\"") && args[1].endsWith("\"")) {
					// literals
					if (stmt == null) {
						// A double-quoted value is looked up without its quotes in the literal
						// table.
						stmt = databaseHandler.createStatement(false);
					}
					int id = 0;
					ResultSet rs = stmt.executeQuery("select id from literal where name='"
							+ escapeSql(args[1].substring(1, args[1].length() - 1)) + "'");
					if (rs.next()) {
						id = rs.getInt(1);
					}
					rs.close();
					if (id <= 0) {
						getLog().logError("Cannot find " + args[1] + " in the ontology!");
						stmt.close();
						return -NO_USED;
					}
					args[1] = String.valueOf(id);
				} else if (args[1].indexOf("://") >= 0) {
					// possible individuals
					if (stmt == null) {
						stmt = databaseHandler.createStatement(false);
					}
					int id = 0;
					ResultSet rs = stmt.executeQuery("select id from individual where name='"
							+ escapeSql(args[1]) + "'");
					if (rs.next()) {
						id = rs.getInt(1);
					}
					rs.close();
					if (id <= 0) {
						getLog().logError("Cannot find " + args[1] + " in the ontology!");
						stmt.close();
						return -NO_USED;
					}
					args[1] = String.valueOf(id);
				} else if (args[1].indexOf('.') > 0) {
					// A number with a '.' after the first character is scaled by 100 and
					// truncated, e.g. 18.5 becomes 1850; other values stay as written.
					args[1] = String.valueOf((int) (Double.parseDouble(args[1]) * 100));
				}
				i = k + 1;
			} else {
				// A name without '#' is taken as local to the ontology, and lookup is by the text
				// after '#'.
				if (pred.indexOf('#') < 0) {
					pred = ontologyBase + pred;
				}
				int[] data = predTree.get(pred.substring(pred.indexOf('#') + 1));
				if (data == null) {
					getLog().logError("Cannot find " + pred + " in the ontology!");
					return -NO_USED;
				}
				i = k + 1;
				// FLAG_BINARY = 8 + 16 + 32 + 64. A predicate with none of these bits is treated as a
				// class with one argument.
				if ((data[1] & QueryApproxUtils.FLAG_BINARY) == 0) {
					// case class
					String[] args = new String[1];
					// A class atom has one argument, which is either a variable or the name of an
					// individual.
					Literal lit = new Literal(IRI.create(pred), args);
					lit.id = data[0];
					lit.values = new int[1];
					qliterals.add(lit);
					predicates.add(lit.predicate.getFragment());
					k = skipTo(query, ')', i);
					if (k < 0) {
						getLog().logError(query.substring(i) + " does not contain a valid term!");
						return -NO_USED;
					}
					args[0] = query.substring(i, k).trim();
					if (args[0].startsWith("?")) {
						if (args[0].startsWith("?_")) {
							args[0] = '?' + args[0].substring(2);
						} else {
							variables.add(args[0]);
						}
					} else {
						// possible individuals
						if (stmt == null) {
							stmt = databaseHandler.createStatement(false);
						}
						int id = 0;
						ResultSet rs = stmt.executeQuery("select id from individual where name='"
								+ escapeSql(args[0]) + "'");
						if (rs.next()) {
							id = rs.getInt(1);
						}
						rs.close();
						if (id <= 0) {
							System.out.printf("Cannot find %s in the ontology!%n", args[0]);
							stmt.close();
							return -NO_USED;
						}
						args[0] = String.valueOf(id);
					}
					i = k + 1;
				} else {
					// case role
					String[] args = new String[2];
					// A property atom has two arguments; the first is either a variable or an
					// individual.
					Literal lit = new Literal(IRI.create(pred), args);
					lit.id = data[0];
					lit.values = new int[2];
					qliterals.add(lit);
					predicates.add(lit.predicate.getFragment());
					k = skipTo(query, ',', i);
					if (k < 0) {
						getLog().logError(query.substring(i) + " does not contain a valid term!");
						return -NO_USED;
					}
					args[0] = query.substring(i, k).trim();
					if (args[0].startsWith("?")) {
						if (args[0].startsWith("?_")) {
							args[0] = '?' + args[0].substring(2);
						} else {
							variables.add(args[0]);
						}
					} else {
						// possible individuals
						if (stmt == null) {
							stmt = databaseHandler.createStatement(false);
						}
						int id = 0;
						ResultSet rs = stmt.executeQuery("select id from individual where name='"
								+ escapeSql(args[0]) + "'");
						if (rs.next()) {
							id = rs.getInt(1);
						}
						rs.close();
						if (id <= 0) {
							getLog().logError("Cannot find " + args[0] + " in the ontology!");
							stmt.close();
							return -NO_USED;
						}
						args[0] = String.valueOf(id);
					}
					i = k + 1;
					k = skipTo(query, ')', i);
					if (k < 0) {
						getLog().logError(query.substring(i) + " does not contain a valid term!");
						return -NO_USED;
					}
					// The second argument is resolved by the property's flags: object properties
					// look up an individual, string properties look up the literal without its
					// quotes, and double properties scale by 100 and truncate, e.g. 3.14 becomes
					// 314.
					args[1] = query.substring(i, k).trim();
					if (args[1].startsWith("?")) {
						if (args[1].startsWith("?_")) {
							args[1] = '?' + args[1].substring(2);
						} else {
							variables.add(args[1]);
						}
					} else if ((data[1] & QueryApproxUtils.FLAG_OBJECTP) > 0) {
						// case individual
						if (stmt == null) {
							stmt = databaseHandler.createStatement(false);
						}
						int id = 0;
						ResultSet rs = stmt.executeQuery("select id from individual where name='"
								+ escapeSql(args[1]) + "'");
						if (rs.next()) {
							id = rs.getInt(1);
						}
						rs.close();
						if (id <= 0) {
							getLog().logError("Cannot find " + args[1] + " in the ontology!");
							stmt.close();
							return -NO_USED;
						}
						args[1] = String.valueOf(id);
					} else if ((data[1] & QueryApproxUtils.FLAG_STRINGP) > 0) {
						// case literal
						if (stmt == null) {
							stmt = databaseHandler.createStatement(false);
						}
						int id = 0;
						ResultSet rs = stmt.executeQuery("select id from literal where name='"
								+ escapeSql(args[1].substring(1, args[1].length() - 1)) + "'");
						if (rs.next()) {
							id = rs.getInt(1);
						}
						rs.close();
						if (id <= 0) {
							getLog().logError("Cannot find " + args[1] + " in the ontology!");
							stmt.close();
							return -NO_USED;
						}
						args[1] = String.valueOf(id);
					} else if ((data[1] & QueryApproxUtils.FLAG_DOUBLEP) > 0) {
						// case numeric value
						args[1] = String.format("%d", (int) (Double.parseDouble(args[1]) * 100));
					}
					i = k + 1;
				}
			}
			// A separator only counts when it comes right after the closing parenthesis.
			if (i < query.length() && query.charAt(i) == ',') {
				++i;
				continue;
			} else if (i < query.length() && query.charAt(i) == '.') {
				break;
			}
		}
		// The shared statement is closed on success; each error return that occurs after a lookup
		// closes it too.
		if (stmt != null) {
			stmt.close();
		}
		// The literals are reordered with the query variables counted as already bound before the
		// goal text is built.
		sortLiterals(qliterals, variables);
		queryVariables = variables;
		prologQuery = QueryApproxUtils.getPrologQuery(qliterals, variables);
		// Repeated predicates count once, so "A(?x), A(?y)." gives 1.
		return predicates.size();
	}

	/**
	 * Returns the index of c, ignoring occurrences inside double quotes so a ',' within a quoted
	 * literal does not split arguments. Returns -1 when c is absent.
	 */
	private int skipTo(String line, char c, int i) {
		boolean inQuot = false;
		int k = i;
		// A '"' toggles the quoted state, so for "\"a,b\",c)" searching ',' from 0 returns 5, not
		// 2.
		while (k < line.length() && (inQuot || line.charAt(k) != c)) {
			if (line.charAt(k) == '"') {
				inQuot = !inQuot;
			}
			++k;
		}
		// Running off the end returns -1, which callers report as an invalid term.
		return k < line.length() ? k : -1;
	}

	private String computeAnswers(Set<int[]> answerSet, List<Literal> qliterals,
			List<String> arguments, DatabaseHandler databaseHandler) throws SQLException {
		// Only '?'-prefixed arguments become SQL select columns; constants are copied into each
		// answer as they are.
		Set<String> variables = new TreeSet<String>();
		for (String variable : arguments) {
			if (variable.startsWith("?")) {
				variables.add(variable);
			}
		}
		String sql = composeSQL(qliterals, variables);
		// A null SQL means composeSQL found a comparison with an unbound argument, so this
		// explanation adds no answers.
		if (sql != null) {
			Statement stmt = databaseHandler.createStatement(false);
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// Answer arrays follow the argument order; e.g. arguments [?X1, 42] give [value of
				// column X1, 42].
				int[] answer = new int[arguments.size()];
				for (int i = 0; i < arguments.size(); ++i) {
					if (arguments.get(i).startsWith("?")) {
						// Columns are read by the alias composeSQL gave, which is the variable
						// name without '?'.
						answer[i] = rs.getInt(arguments.get(i).substring(1));
					} else {
						answer[i] = Integer.parseInt(arguments.get(i));
					}
				}
				answerSet.add(answer);
			}
			rs.close();
			stmt.close();
		}
		return sql;
	}

	/**
	 * Literal i with a positive id becomes table alias b<i> named by its predicate fragment, with
	 * columns C0 and C1; the first occurrence of a variable records where it is bound, and later
	 * occurrences or constants add equality conditions.
	 */
	private String composeSQL(List<Literal> qliterals, Set<String> variables) {
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer condBuf = new StringBuffer();
		// varBind maps a variable to make_bind(literal index, column); it is a TreeMap, so select
		// columns come out in variable name order.
		Map<String, Integer> varBind = new TreeMap<String, Integer>();
		// Aliases keep the literal's list position, so a comparison at index 1 leaves b1 unused
		// and the next table is b2.
		for (int i = 0; i < qliterals.size(); ++i) {
			if (qliterals.get(i).id <= 0) {
				// build-in predicates
				Integer bind1 = varBind.get(qliterals.get(i).arguments[0]);
				// A comparison's first argument must already be bound by an earlier table literal;
				// otherwise the message is printed and null is returned.
				if (bind1 == null) {
					System.out.printf("%s should appear earlier.%n", qliterals.get(i).arguments[0]);
					return null;
				}
				int v1 = bind1;
				int v2;
				Integer bind2;
				// The second argument is either a bound variable or a numeric constant compared
				// directly.
				if (qliterals.get(i).arguments[1].startsWith("?")) {
					bind2 = varBind.get(qliterals.get(i).arguments[1]);
					if (bind2 == null) {
						System.out
								.printf("%s should appear earlier.%n", qliterals.get(i).arguments[1]);
						return null;
					}
					v2 = bind2;
				} else {
					bind2 = null;
					v2 = Integer.parseInt(qliterals.get(i).arguments[1]);
				}
				String cmp = null;
				if (qliterals.get(i).id == -1) {
					cmp = "=";
				} else if (qliterals.get(i).id == 0) {
					cmp = "<>";
				} else if (qliterals.get(i).id == -4) {
					cmp = ">";
				} else if (qliterals.get(i).id == -5) {
					cmp = "<";
				} else if (qliterals.get(i).id == -2) {
					cmp = ">=";
				} else if (qliterals.get(i).id == -3) {
					cmp = "<=";
				}
				if (cmp != null) {
					// _eq(X,Y) X = Y; _neq(X,Y) X <> Y; _gt X > Y; _lt X < Y; _ge X >= Y; _le X <= Y
					if (condBuf.length() == 0) {
						condBuf.append(" where ");
					} else {
						condBuf.append(" and ");
					}
					// Example: gt(?X1, 5) with ?X1 bound at 0 adds "b0.C0>5".
					if (bind2 == null) {
						condBuf.append(String.format("b%d.%s%s%d", bind_atom(v1), bind_type(v1),
								cmp, v2));
					} else {
						condBuf.append(String.format("b%d.%s%sb%d.%s", bind_atom(v1),
								bind_type(v1), cmp, bind_atom(v2), bind_type(v2)));
					}
				}
			} else {
				// Example: knows(?X1,?X2) then Person(?X2) with answer variable ?X1 gives "select
				// distinct b0.C0 as X1 from `knows` b0, `Person` b1 where b1.C0=b0.C1".
				if (qliterals.get(i).arguments[0].startsWith("?")) {
					Integer bind = varBind.get(qliterals.get(i).arguments[0]);
					if (bind != null) {
						int v = bind;
						if (condBuf.length() == 0) {
							condBuf.append(" where ");
						} else {
							condBuf.append(" and ");
						}
						condBuf.append(String.format("b%d.C0=b%d.%s", i, bind_atom(v),
								bind_type(v)));
					} else {
						// The first occurrence adds no condition; it only marks b<i>.C0 as the
						// variable's column.
						int v = make_bind(i, 0);
						varBind.put(qliterals.get(i).arguments[0], v);
					}
				} else {
					if (condBuf.length() == 0) {
						condBuf.append(" where ");
					} else {
						condBuf.append(" and ");
					}
					condBuf.append(String
							.format("b%d.C0=%s", i, qliterals.get(i).arguments[0]));
				}
				// Only two-argument literals have a C1 column to bind or test.
				if (qliterals.get(i).arguments.length > 1) {
					if (qliterals.get(i).arguments[1].startsWith("?")) {
						Integer bind = varBind.get(qliterals.get(i).arguments[1]);
						if (bind != null) {
							int v = bind;
							if (condBuf.length() == 0) {
								condBuf.append(" where ");
							} else {
								condBuf.append(" and ");
							}
							condBuf.append(String.format("b%d.C1=b%d.%s", i, bind_atom(v),
									bind_type(v)));
						} else {
							int v = make_bind(i, 1);
							varBind.put(qliterals.get(i).arguments[1], v);
						}
					} else {
						if (condBuf.length() == 0) {
							condBuf.append(" where ");
						} else {
							condBuf.append(" and ");
						}
						condBuf.append(String
								.format("b%d.C1=%s", i, qliterals.get(i).arguments[1]));
					}
				}
			}
		}
		// Only variables that are both answer variables and bound by a table literal become select
		// columns.
		if (variables.size() > 0) {
			for (Map.Entry<String, Integer> entry : varBind.entrySet()) {
				if (variables.contains(entry.getKey())) {
					int v = entry.getValue();
					if (sqlBuf.length() == 0) {
						sqlBuf.append(String.format("select distinct b%d.%s as %s",
								bind_atom(v), bind_type(v), entry.getKey().substring(1)));
					} else {
						sqlBuf.append(String.format(", b%d.%s as %s", bind_atom(v), bind_type(v),
								entry.getKey().substring(1)));
					}
				}
			}
		} else {
			// boolean query
			sqlBuf.append("select distinct 1");
		}
		boolean hasFrom = false;
		// Only literals with positive ids add tables; comparisons add only conditions.
		for (int i = 0; i < qliterals.size(); ++i) {
			if (qliterals.get(i).id > 0) {
				if (hasFrom) {
					sqlBuf.append(String.format(", `%s` b%d", qliterals.get(i).predicate
							.getFragment(), i));
				} else {
					sqlBuf.append(String.format(" from `%s` b%d", qliterals.get(i).predicate
							.getFragment(), i));
					hasFrom = true;
				}
			}
		}
		sqlBuf.append(condBuf.toString());
		return sqlBuf.toString();
	}

	/**
	 * Packs a literal index and column into one int, e.g. literal 3, column 1 gives 7.
	 */
	private int make_bind(int x, int t) {
		return x * 2 + t;
	}

	/**
	 * Even codes are column C0 and odd codes column C1, e.g. 7 gives "C1".
	 */
	private String bind_type(int v) {
		return v % 2 == 0 ? "C0" : "C1";
	}

	/**
	 * Gives the literal index back, e.g. 7 gives 3.
	 */
	private int bind_atom(int v) {
		return v / 2;
	}

	/**
	 * Prints the details of the query in a debug friendly formatting
	 */
	private void printRewrittenQuery(List<Literal> qliterals, Collection<String> arguments,
			String sql, int size) {
		// Prints e.g. "{p5(?X1,?X2), gt(?X1,10)} {?X1} " followed by the SQL and " [size]" when
		// these are given; sortLiterals passes null and -1 so both are left out.
		System.out.print('{');
		for (int i = 0; i < qliterals.size(); ++i) {
			if (i > 0) {
				System.out.print(", ");
			}
			// Table literals show their numeric id, not their name.
			if (qliterals.get(i).id > 0) {
				System.out.printf("p%d(", qliterals.get(i).id);
				for (int j = 0; j < qliterals.get(i).arguments.length; ++j) {
					if (j > 0) {
						System.out.print(',');
					}
					System.out.print(qliterals.get(i).arguments[j]);
				}
				System.out.print(')');
			} else {
				// eq(X,Y) X = Y; neq(X,Y) X <> Y; gt X > Y; lt X < Y; ge X >= Y; le X <= Y
				if (qliterals.get(i).id == -1) {
					System.out.printf("eq(%s,%s)", qliterals.get(i).arguments[0],
							qliterals.get(i).arguments[1]);
				} else if (qliterals.get(i).id == 0) {
					System.out.printf("neq(%s,%s)", qliterals.get(i).arguments[0],
							qliterals.get(i).arguments[1]);
				} else if (qliterals.get(i).id == -4) {
					System.out.printf("gt(%s,%s)", qliterals.get(i).arguments[0],
							qliterals.get(i).arguments[1]);
				} else if (qliterals.get(i).id == -5) {
					System.out.printf("lt(%s,%s)", qliterals.get(i).arguments[0],
							qliterals.get(i).arguments[1]);
				} else if (qliterals.get(i).id == -2) {
					System.out.printf("ge(%s,%s)", qliterals.get(i).arguments[0],
							qliterals.get(i).arguments[1]);
				} else if (qliterals.get(i).id == -3) {
					System.out.printf("le(%s,%s)", qliterals.get(i).arguments[0],
							qliterals.get(i).arguments[1]);
				}
			}
		}
		System.out.print("} {");
		boolean first = true;
		for (String argument : arguments) {
			if (first) {
				first = false;
			} else {
				System.out.print(", ");
			}
			System.out.print(argument);
		}
		System.out.print("} ");
		if (sql != null) {
			System.out.print(sql);
		}
		if (size >= 0) {
			System.out.print(" [");
			System.out.print(size);
			System.out.print("]");
		}
		System.out.println();
	}

	/**
	 * Sorts all literals in a query with respect to the assigned variables. It returns an error if
	 * there exists any dangling un-assigned variable.
	 *
	 * @return FALSE if there exists dangling variable. The erroneous literal and all literals
	 *         sorted after it are deleted.
	 */
	private boolean sortLiterals(List<Literal> literals, Collection<String> arguments) {
		// An argument counts as bound if it is in the starting collection or appears in an already
		// placed literal; the test is by string, so constants are handled the same way as
		// variables.
		Set<String> boundVars = new TreeSet<String>(arguments);
		int toRemove = -1;
		// Selection sort: each position gets the remaining literal with the lowest level, and ties
		// keep the earlier literal because the comparison is strict.
		for (int i = 0; i < literals.size() - 1; ++i) {
			int k = i;
			// Example with bound {?X1} and [r(?X2,?X3), p(?X1,?X2), A(?X3)]: p has level 3 and
			// moves first, then r becomes level 3, and A(?X3) ends last with level 2.
			int minLevel = computeLevel(literals.get(i), boundVars);
			for (int j = i + 1; j < literals.size(); ++j) {
				int level = computeLevel(literals.get(j), boundVars);
				if (level < minLevel) {
					k = j;
					minLevel = level;
				}
			}
			if (k > i) {
				Literal lit = literals.get(i);
				literals.set(i, literals.get(k));
				literals.set(k, lit);
			}
			// A level of NO_USED means no remaining literal has a bound argument, so sorting stops
			// here.
			if (minLevel == NO_USED) {
				toRemove = i;
				break;
			}
			// After a literal is placed, all its arguments count as bound for the literals after
			// it.
			for (k = 0; k < literals.get(i).arguments.length; ++k) {
				boundVars.add(literals.get(i).arguments[k]);
			}
		}
		// The loop never judges the last literal, so it is checked separately; a single-literal
		// list is only checked here.
		if (toRemove < 0 && !literals.isEmpty()
				&& computeLevel(literals.get(literals.size() - 1), boundVars) == NO_USED) {
			toRemove = literals.size() - 1;
		}
		if (toRemove >= 0) {
			System.out.print("[ERR] ");
			printRewrittenQuery(literals, arguments, null, -1);
			// The failing literal and everything after it are removed from the caller's list.
			for (int i = literals.size() - 1; i >= toRemove; --i) {
				literals.remove(i);
			}
			return false;
		}
		return true;
	}

	/**
	 * Levels: 1 for two bound arguments, 2 for a bound unary argument, 3 for a table literal with
	 * one bound argument, 4 for a comparison with one bound argument, and NO_USED when nothing is
	 * bound.
	 */
	private int computeLevel(Literal lit, Set<String> boundVars) {
		if (lit.arguments.length == 2) {
			if (boundVars.contains(lit.arguments[0]) && boundVars.contains(lit.arguments[1])) {
				return 1;
			} else if (boundVars.contains(lit.arguments[0]) || boundVars.contains(lit.arguments[1])) {
				return lit.id > 0 ? 3 : 4;
			} else {
				return NO_USED;
			}
		} else {
			if (boundVars.contains(lit.arguments[0])) {
				return 2;
			} else {
				return NO_USED;
			}
		}
	}

	/**
	 * Every table literal's predicate must have the FLAG_HASFACT flag at predFlags[id - 1];
	 * comparisons are skipped, and an empty list passes.
	 */
	private boolean isDatabaseQuery(List<Literal> qliterals, int[] predFlags) {
		for (Literal lit : qliterals) {
			if (lit.id > 0 && (predFlags[lit.id - 1] & QueryApproxUtils.FLAG_HASFACT) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parses an engine line such as "[p3(_A,_B), p7(_B)] [_A]" into literals p3(?X1,?X2) and
	 * p7(?X2) and the argument list [?X1].
	 */
	private void readRewrittenQuery(String line, List<Literal> qliterals, List<String> arguments,
			String[] predNames) {
		int i = 0, j;
		// Engine variables (names starting with '_') are renamed ?X1, ?X2, ... in first-seen
		// order, and the map is shared by both lists so the same name gets the same variable.
		Map<String, Integer> variables = new TreeMap<String, Integer>();
		// The first loop reads literals up to the first ']'.
		while (i < line.length()) {
			// skip blank spaces
			while (i < line.length()
					&& (line.charAt(i) <= ' ' || line.charAt(i) == '[' || line.charAt(i) == ',')) {
				++i;
			}
			// ']' or the end of the line ends the literal list, and i moves past it.
			if (i == line.length() || line.charAt(i) == ']') {
				++i;
				break;
			}
			j = i;
			while (j < line.length() && line.charAt(j) != '(') {
				++j;
			}
			// Table predicates look like "p12", whose id is the number after the first character.
			String pred = line.substring(i, j);
			i = j + 1;
			j = i;
			while (j < line.length() && line.charAt(j) != ',' && line.charAt(j) != ')') {
				++j;
			}
			// If no ',' or ')' follows the first argument, no literal is added.
			if (j < line.length()) {
				String arg1 = line.substring(i, j);
				Integer id;
				if (arg1.startsWith("_")) {
					id = variables.get(arg1);
					if (id == null) {
						id = new Integer(variables.size() + 1);
						variables.put(arg1, id);
					}
					arg1 = "?X" + id;
				}
				if (line.charAt(j) == ')') {
					// unary
					int iid = Integer.parseInt(pred.substring(1));
					// A one-argument literal gets its name from predNames at id - 1.
					Literal lit = new Literal(
							IRI.create(ontologyBase + predNames[iid - 1]), new String[] { arg1 });
					lit.id = iid;
					qliterals.add(lit);
				} else {
					// binary
					i = j + 1;
					j = i;
					while (j < line.length() && line.charAt(j) != ')') {
						++j;
					}
					String arg2 = line.substring(i, j);
					if (arg2.startsWith("_")) {
						id = variables.get(arg2);
						if (id == null) {
							id = new Integer(variables.size() + 1);
							variables.put(arg2, id);
						}
						arg2 = "?X" + id;
					}
					if (line.charAt(j) == ')') {
						IRI iri;
						int iid;
						// Comparison names map to the same non-positive ids as in handleQuery; any
						// other name is taken as a table predicate.
						if (pred.equalsIgnoreCase("eq")) {
							iid = -1;
							iri = IRI.create("http://localhost/buildin#" + pred.toUpperCase());
						} else if (pred.equalsIgnoreCase("neq")) {
							iid = 0;
							iri = IRI.create("http://localhost/buildin#" + pred.toUpperCase());
						} else if (pred.equalsIgnoreCase("gt")) {
							iid = -4;
							iri = IRI.create("http://localhost/buildin#" + pred.toUpperCase());
						} else if (pred.equalsIgnoreCase("lt")) {
							iid = -5;
							iri = IRI.create("http://localhost/buildin#" + pred.toUpperCase());
						} else if (pred.equalsIgnoreCase("ge")) {
							iid = -2;
							iri = IRI.create("http://localhost/buildin#" + pred.toUpperCase());
						} else if (pred.equalsIgnoreCase("le")) {
							iid = -3;
							iri = IRI.create("http://localhost/buildin#" + pred.toUpperCase());
						} else {
							iid = Integer.parseInt(pred.substring(1));
							iri = IRI.create(ontologyBase + predNames[iid - 1]);
						}
						Literal lit = new Literal(iri, new String[] { arg1, arg2 });
						lit.id = iid;
						qliterals.add(lit);
					}
				}
			}
			// Skips the closing ')' or the character after the last scan.
			i = j + 1;
		}

		// The second loop reads the bracketed argument list, separated by blanks or commas, up to
		// its ']'.
		while (i < line.length()) {
			// skip blank spaces
			while (i < line.length()
					&& (line.charAt(i) <= ' ' || line.charAt(i) == '[' || line.charAt(i) == ',')) {
				++i;
			}
			if (i == line.length() || line.charAt(i) == ']') {
				++i;
				break;
			}
			j = i;
			while (j < line.length() && line.charAt(j) > ' ' && line.charAt(j) != ','
					&& line.charAt(j) != ']') {
				++j;
			}
			String arg1 = line.substring(i, j);
			if (arg1.startsWith("_")) {
				Integer id = variables.get(arg1);
				if (id == null) {
					id = new Integer(variables.size() + 1);
					variables.put(arg1, id);
				}
				arg1 = "?X" + id;
			}
			// Arguments not starting with '_' are kept as text, e.g. a database id such as "42".
			arguments.add(arg1);
			i = j;
		}
	}

	/**
	 * Replaces constants (strings and literals) with their numerical values used in the database.
	 * Numerical values are directly converted.
	 *
	 * @param rules
	 *            the rules containing constants
	 */
	private void replaceConstants(List<LogicalRule> rules, DatabaseHandler databaseHandler)
			throws SQLException {
		// One statement is created lazily and shared by all lookups, then closed at the end.
		Statement stmt = null;
		for (LogicalRule rule : rules) {
			// Head and body use the same rules: '?' variables stay, text containing "://" becomes
			// an individual id, text starting with '"' becomes a literal id, text with a '.' is
			// scaled by 100 and truncated, and everything else stays unchanged.
			for (Literal lit : rule.head) {
				for (int i = 0; i < lit.arguments.length; ++i) {
					// The "://" test comes before the quote test, so a quoted value that contains
					// "://" is looked up as an individual, quotes included.
					if (lit.arguments[i].startsWith("?")) {
						continue;
					} else if (lit.arguments[i].indexOf("://") >= 0) {
						// IRI
						if (stmt == null) {
							stmt = databaseHandler.createStatement(false);
						}
						int id = 0;
						ResultSet rs = stmt
								.executeQuery("select id from individual where name='"
										+ escapeSql(lit.arguments[i]) + "'");
						if (rs.next()) {
							id = rs.getInt(1);
						}
						rs.close();
						if (id > 0) {
							lit.arguments[i] = String.valueOf(id);
						} else {
							getLog().logError(
									"Cannot find " + lit.arguments[i] + " in the ontology!");
							// Names not found are logged and replaced by "0", and the rule is
							// kept.
							lit.arguments[i] = "0";
						}
					} else if (lit.arguments[i].indexOf('"') == 0) {
						// literals (strings)
						if (stmt == null) {
							stmt = databaseHandler.createStatement(false);
						}
						int id = 0;
						ResultSet rs = stmt.executeQuery("select id from literal where name='"
								+ escapeSql(lit.arguments[i].substring(1, lit.arguments[i].length() - 1))
								+ "'");
						if (rs.next()) {
							id = rs.getInt(1);
						}
						rs.close();
						if (id > 0) {
							lit.arguments[i] = String.valueOf(id);
						} else {
							getLog().logError(
									"Cannot find " + lit.arguments[i] + " in the ontology!");
							lit.arguments[i] = "0";
						}
					} else if (lit.arguments[i].indexOf('.') >= 0) {
						// Example: "2.5" becomes "250" and "0.125" becomes "12", matching the
						// scaling used for query constants.
						lit.arguments[i] = String.valueOf((int) (Double
								.parseDouble(lit.arguments[i]) * 100));
					}
				}
			}
			// Body literals follow the same replacement rules as head literals.
			for (Literal lit : rule.body) {
				for (int i = 0; i < lit.arguments.length; ++i) {
					if (lit.arguments[i].startsWith("?")) {
						continue;
					} else if (lit.arguments[i].indexOf("://") >= 0) {
						// IRI
						if (stmt == null) {
							stmt = databaseHandler.createStatement(false);
						}
						int id = 0;
						ResultSet rs = stmt
								.executeQuery("select id from individual where name='"
										+ escapeSql(lit.arguments[i]) + "'");
						if (rs.next()) {
							id = rs.getInt(1);
						}
						rs.close();
						if (id > 0) {
							lit.arguments[i] = String.valueOf(id);
						} else {
							getLog().logError(
									"Cannot find " + lit.arguments[i] + " in the ontology!");
							lit.arguments[i] = "0";
						}
					} else if (lit.arguments[i].indexOf('"') == 0) {
						// literals (strings)
						if (stmt == null) {
							stmt = databaseHandler.createStatement(false);
						}
						int id = 0;
						ResultSet rs = stmt.executeQuery("select id from literal where name='"
								+ escapeSql(lit.arguments[i].substring(1, lit.arguments[i].length() - 1))
								+ "'");
						if (rs.next()) {
							id = rs.getInt(1);
						}
						rs.close();
						if (id > 0) {
							lit.arguments[i] = String.valueOf(id);
						} else {
							getLog().logError(
									"Cannot find " + lit.arguments[i] + " in the ontology!");
							lit.arguments[i] = "0";
						}
					} else if (lit.arguments[i].indexOf('.') >= 0) {
						lit.arguments[i] = String.valueOf((int) (Double
								.parseDouble(lit.arguments[i]) * 100));
					}
				}
			}
		}
		// The statement exists only if at least one individual or literal lookup was made.
		if (stmt != null) {
			stmt.close();
		}
	}
}
