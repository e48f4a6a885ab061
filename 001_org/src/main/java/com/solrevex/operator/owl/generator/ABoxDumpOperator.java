/*
 * Maps the individual assertions of an OWL ontology into relational tables over a database
 * connection. Each class gets a one-column table and each object or data property a two-column
 * table. Rows are written as tab-separated lines to a temporary file and bulk-loaded with "load
 * data local infile". Individuals and non-numeric literals get sequential integer ids kept in maps
 * shared across every ontology read in a run; finishDump writes these maps and the running
 * assertion count into the individual, literal and stat tables. When a number of conflicts is
 * requested, setupConflicts reads subsumption and disjointness pairs from the input ports, and
 * dumpAssertions then asserts randomly chosen individuals into pairs of disjoint classes. doWork
 * calls startDump, then setupConflicts, then setupOntology and dumpAssertions for each ontology,
 * and finally finishDump, which closes the connection.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.SimpleResultObject;
import com.solrevex.operator.owl.FileUtils;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.io.File;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDifferentIndividualsAxiom;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom;

/**
 * This operator maps the triples in an ABox into relational database tables in a database.
 */
public class ABoxDumpOperator extends Operator {
	// parameters
	/** The default parameter name for giving a tbox file. */
	private static final String PARAMETER_TBOX_FILE = "tbox_file";

	/** The default parameter name indicates the mode giving abox. */
	private static final String PARAMETER_PROVIDED_BY = "abox_provided_by";

	/** The default parameter name for giving a abox file. */
	private static final String PARAMETER_ABOX_FILE = "abox_file";

	/** The default parameter name for giving a directory of abox files. */
	private static final String PARAMETER_ABOX_DIRECTORY = "abox_directory";

	/** The default parameter name for the extension of abox files. */
	private static final String PARAMETER_FILE_EXTENSION = "file_extension";

	/** The default parameter name for the number of conflicts to be added. */
	private static final String PARMETER_NUM_OF_CONFLICTS = "number_of_conflicts";

	/** Table prototype for class triples. */
	public static final String CTABLE = "(id int not null, C0 int not null, is_new tinyint null, primary key (id), unique (C0), index (is_new))";

	/** Table prototype for object property triples. */
	public static final String RTABLE = "(id int not null, C0 int not null, C1 int not null, is_new tinyint null, primary key (id), unique (C0,C1), unique (C1,C0), index (is_new))";

	/** Modes for reading ABox. */
	public static final String PROVIDED_MODE[] = { "tbox", "file", "directory" };

	/**
	 * Indices into PROVIDED_MODE; the category parameter returns one of these ints, and doWork
	 * compares the returned value against them to choose where the ABox comes from.
	 */
	public static int PROVIDED_BY_TBOX = 0;

	public static int PROVIDED_BY_FILE = 1;

	public static int PROVIDED_BY_DIRECTORY = 2;

	/** The ports. */
	private InputPort subsumptionInput = (InputPort) this.getInputPorts().createPort(
			"subsumption relaions");

	/**
	 * Both input ports carry example sets, and only setupConflicts reads them, so they matter only
	 * when conflicts are requested.
	 */
	private InputPort disjointnessInput = (InputPort) this.getInputPorts()
			.createPort("disjointness relaions");

	/**
	 * Receives a SimpleResultObject holding either the number of dumped assertions or the message
	 * of the exception that stopped the run.
	 */
	private OutputPort resultOutput = getOutputPorts().createPort("result");

	/**
	 * Relative path in the working directory, rewritten before each bulk load and deleted in
	 * finishDump; the "local" load reads it from the client side of the connection.
	 */
	private static final String TEMP_FILE = "dump.txt";

	/** External individual URI prefix. */
	private static final String EXT_PREFIX = "http://localhost/extindividual";

	// OWL manager
	private OWLOntologyManager manager;

	// database handler
	private DatabaseHandler databaseHandler;

	// internal data holders
	private Map<String, Integer> individuals;

	/**
	 * Lexical form of each non-numeric data value mapped to its id, counted from 1; numeric values
	 * are stored directly and never enter this map.
	 */
	private Map<String, Integer> literals;

	/**
	 * Names of the tables already created in this run; setupOntology consults it so a name is
	 * created at most once per run.
	 */
	private Set<String> predicates;

	/**
	 * Running counter that also supplies the id column of every inserted row, so row ids are
	 * distinct across all tables within one run.
	 */
	private int numAssertions;

	/** Internal data structures for inserting the conflicts. */
	private Map<String, Set<String>> subsumptionMap;

	/**
	 * Symmetric: each input pair (a, b) adds b to a's list and a to b's list; a pair given twice
	 * gives repeated list entries, which raise that class's chance of being drawn.
	 */
	private Map<String, List<String>> disjointnessMap;

	/**
	 * One prepared insert per class named in a disjointness pair, keyed by class name; it binds
	 * the row id and the individual id and sets is_new to 0.
	 */
	private Map<String, PreparedStatement> pinsClassStmts;

	/**
	 * The constructor.
	 * 
	 * @param desc
	 */
	public ABoxDumpOperator(final OperatorDescription desc) {
		// The ports and their fields are set up during field initialisation, so the preconditions
		// below can be attached right after the superclass call.
		super(desc);
		// only required when conflicts are to be inserted
		subsumptionInput.addPrecondition(new ExampleSetPrecondition(subsumptionInput,
				new String[] { "sub-concept", "super-concept" }, 1, new String[0]) {
			// Before the usual metadata check, marks the port optional when number_of_conflicts is
			// 0, so the port need only be connected when conflicts are requested; if the parameter
			// is undefined, the trace is printed and the optional flag is left unchanged.
			@Override
			public void check(MetaData md) {
				try {
					setOptional(getParameterAsInt(PARMETER_NUM_OF_CONFLICTS) == 0);
				} catch (UndefinedParameterError e) {
					e.printStackTrace();
				}
				super.check(md);
			}
		});
		// Same rule for the disjointness port, requiring the first-concept and second-concept
		// attributes.
		disjointnessInput.addPrecondition(new ExampleSetPrecondition(disjointnessInput,
				new String[] { "first-concept", "second-concept" }, 1, new String[0]) {
			@Override
			public void check(MetaData md) {
				try {
					setOptional(getParameterAsInt(PARMETER_NUM_OF_CONFLICTS) == 0);
				} catch (UndefinedParameterError e) {
					e.printStackTrace();
				}
				super.check(md);
			}
		});

		// Declares the result type so metadata propagation knows what the result port will
		// deliver.
		getTransformer().addGenerationRule(resultOutput, SimpleResultObject.class);

		// construct the OWL manager
		manager = OWLManager.createOWLOntologyManager();
		// Ontologies whose imports cannot be resolved still load instead of failing.
		manager.setSilentMissingImportsHandling(true);
	}

	/**
	 * Defines the parameters: the TBox file, the ABox source mode, the mode-dependent file,
	 * directory and extension, the conflict count, and the database connection settings.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeFile(PARAMETER_TBOX_FILE,
				"The name of the file that stores the TBox and possibly the ABox.", "owl", false,
				false));
		types.add(new ParameterTypeCategory(PARAMETER_PROVIDED_BY,
				"Indicates which way the ABox is read from.", PROVIDED_MODE, PROVIDED_BY_TBOX,
				false));
		ParameterType type = new ParameterTypeFile(PARAMETER_ABOX_FILE,
				"The name of the file that stores the ABox.", "owl", true, false);
		// The ABox file parameter depends on the mode being "file"; the directory parameter below
		// depends on "directory".
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_PROVIDED_BY,
				PROVIDED_MODE, true, new int[] { PROVIDED_BY_FILE }));
		types.add(type);
		type = new ParameterTypeDirectory(PARAMETER_ABOX_DIRECTORY,
				"The name of the directory that contains the files storing the ABox.", true);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_PROVIDED_BY,
				PROVIDED_MODE, true, new int[] { PROVIDED_BY_DIRECTORY }));
		types.add(type);
		type = new ParameterTypeString(PARAMETER_FILE_EXTENSION,
				"The extension of the files that store the ABox (empty for all files).", true,
				false);
		// The extension also depends on directory mode, but its condition passes false where the
		// two conditions above pass true.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_PROVIDED_BY,
				PROVIDED_MODE, false, new int[] { PROVIDED_BY_DIRECTORY }));
		types.add(type);

		// The conflict count ranges from 0 to Integer.MAX_VALUE and defaults to 0, which means no
		// conflicts and leaves both input ports optional.
		types
				.add(new ParameterTypeInt(PARMETER_NUM_OF_CONFLICTS,
						"The number of conflicts that need to be inserted into the ABox.", 0,
						Integer.MAX_VALUE, 0, false));

		// Connection parameters come from DatabaseHandler, which uses them in startDump to
		// connect.
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));

		return types;
	}

	/**
	 * Runs one complete dump. Any exception is caught, printed and delivered as the result message
	 * after the connection is closed, so a failure ends in a result object rather than a thrown
	 * error.
	 */
	public void doWork() throws OperatorException {
		// clear the data holders
		numAssertions = 0;
		// Resetting the holders makes ids and the assertion count start from 1 on every run.
		predicates = new TreeSet<String>();
		individuals = new TreeMap<String, Integer>();
		literals = new TreeMap<String, Integer>();

		int numConflicts = getParameterAsInt(PARMETER_NUM_OF_CONFLICTS);
		try {
			// setup the database
			startDump();

			// Comes after startDump because setupConflicts prepares statements on the open
			// connection.
			if (numConflicts > 0)
				setupConflicts();

			// read the tbox and possibly abox
			OWLOntology tbox = setupOntology(getParameterAsFile(PARAMETER_TBOX_FILE));
			int mode = getParameterAsInt(PARAMETER_PROVIDED_BY);
			// In file and directory modes the TBox is loaded only so that setupOntology creates
			// its tables and registers its individuals; it is removed from the manager before the
			// ABox ontologies are loaded, and its own assertions are not dumped.
			if (mode == PROVIDED_BY_FILE) {
				// remove tbox from OWL manager
				manager.removeOntology(tbox);
				OWLOntology abox = setupOntology(getParameterAsFile(PARAMETER_ABOX_FILE));
				// dump the assertions
				dumpAssertions(abox, numConflicts);
			} else if (mode == PROVIDED_BY_DIRECTORY) {
				// remove tbox from OWL manager
				manager.removeOntology(tbox);
				// prepare the file extension
				String extension = getParameterAsString(PARAMETER_FILE_EXTENSION);
				// Normalises the extension: " OWL " becomes ".owl", "owl" gets a leading dot, and
				// an empty value becomes null, which accepts every file in the directory.
				if (extension != null) {
					extension = extension.trim().toLowerCase();
					if (extension.length() == 0)
						extension = null;
					else if (extension.charAt(0) != '.')
						extension = new StringBuilder(".").append(extension).toString();
				}
				// read the files in the directory
				File directory = getParameterAsFile(PARAMETER_ABOX_DIRECTORY);
				// A first pass counts the matching files so the conflicts can be shared out before
				// any file is loaded.
				int count = 0;
				for (File file : directory.listFiles()) {
					if (extension == null || file.getName().toLowerCase().endsWith(extension))
						count++;
				}
				if (count > 0) {
					// distribute the conflicts
					int toAdd = numConflicts / count;
					int boundary = numConflicts - (count * toAdd);
					count = 0;
					for (File file : directory.listFiles()) {
						if (extension == null || file.getName().toLowerCase().endsWith(extension)) {
							// Allows the process to be stopped between files.
							checkForStop();
							OWLOntology abox = setupOntology(file);
							if (count < boundary)
								dumpAssertions(abox, toAdd + 1);
							else
								dumpAssertions(abox, toAdd);
							count++;
						}
					}
				}
			} else
				dumpAssertions(tbox, numConflicts);
			// dump other parameters
			finishDump();

			// Reached only after finishDump has loaded the summary tables and disconnected.
			resultOutput.deliver(new SimpleResultObject(this.getName(), new StringBuilder(
					"Dumped ").append(numAssertions).append(" assertions into the database.")
					.toString()));
		} catch (Exception e) {
			// The temporary file is left in place on this path, since only finishDump deletes it.
			e.printStackTrace();
			if (databaseHandler != null) {
				try {
					databaseHandler.disconnect();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			resultOutput.deliver(new SimpleResultObject(this.getName(), e.getMessage()));
		}
	}

	/**
	 * Builds the subsumption and disjointness maps from the two input example sets and prepares
	 * one insert statement per class that appears in a disjointness pair.
	 */
	private void setupConflicts() throws SQLException, OperatorException {
		// Created only here, so these maps exist only when conflicts were requested.
		subsumptionMap = new TreeMap<String, Set<String>>();
		disjointnessMap = new TreeMap<String, List<String>>();
		pinsClassStmts = new TreeMap<String, PreparedStatement>();

		// compute the subsumption hierarchy
		ExampleSet subsumptionRelations = subsumptionInput.getData(ExampleSet.class);
		// Attribute names match those required by the port preconditions set in the constructor.
		Attribute subconcept = subsumptionRelations.getAttributes().get("sub-concept");
		Attribute superconcept = subsumptionRelations.getAttributes().get("super-concept");
		for (Example relation : subsumptionRelations) {
			String subname = relation.getNominalValue(subconcept);
			String supername = relation.getNominalValue(superconcept);
			// Each sub-concept maps to itself plus every super-concept listed for it in the input;
			// no transitive closure is computed, so rows (A, B) and (B, C) give A -> {A, B} and B
			// -> {B, C}.
			Set<String> supernames = subsumptionMap.get(subname);
			if (supernames == null) {
				supernames = new TreeSet<String>();
				supernames.add(subname);
				subsumptionMap.put(subname, supernames);
			}
			supernames.add(supername);
		}
		// compute the positively asserted disjointness
		ExampleSet disjointnessRelations = disjointnessInput.getData(ExampleSet.class);
		Attribute concept1 = disjointnessRelations.getAttributes().get("first-concept");
		Attribute concept2 = disjointnessRelations.getAttributes().get("second-concept");
		// Each pair is recorded in both directions, so either class can be drawn first when
		// conflicts are inserted.
		for (Example relation : disjointnessRelations) {
			String name1 = relation.getNominalValue(concept1);
			String name2 = relation.getNominalValue(concept2);
			List<String> disjointList = disjointnessMap.get(name1);
			if (disjointList == null) {
				disjointList = new ArrayList<String>();
				disjointnessMap.put(name1, disjointList);
			}
			disjointList.add(name2);
			disjointList = disjointnessMap.get(name2);
			if (disjointList == null) {
				disjointList = new ArrayList<String>();
				disjointnessMap.put(name2, disjointList);
			}
			disjointList.add(name1);

			// Table names come from class names through quoteIdentifier, matching the tables
			// setupOntology creates from IRI fragments.
			if (!pinsClassStmts.containsKey(name1)) {
				PreparedStatement pinsClassStmt = databaseHandler.createPreparedStatement(
						new StringBuilder("insert into ").append(quoteIdentifier(name1))
								.append(" values(?,?,0)").toString(), false);
				pinsClassStmts.put(name1, pinsClassStmt);
			}

			if (!pinsClassStmts.containsKey(name2)) {
				PreparedStatement pinsClassStmt = databaseHandler.createPreparedStatement(
						new StringBuilder("insert into ").append(quoteIdentifier(name2))
								.append(" values(?,?,0)").toString(), false);
				pinsClassStmts.put(name2, pinsClassStmt);
			}
		}
	}

	/**
	 * Create the DB setting, for both TBox and ABox.
	 * 
	 * @throws Exception
	 */
	private void startDump() throws Exception {
		// Connects using the operator's connection parameters; the handler stays open until
		// finishDump or the error path in doWork disconnects it.
		databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
		Statement stmt = databaseHandler.createStatement(false);

		// Dropping and recreating the three shared tables discards any data from earlier runs.
		stmt.execute("drop table if exists individual");
		stmt.execute("drop table if exists literal");
		stmt.execute("drop table if exists stat");

		// Names are limited to 255 characters and indexed for lookup by name.
		stmt
				.execute("create table individual (id int not null, name varchar(255) null, primary key (id), index (name))");
		stmt.execute("create table literal (id int not null, name varchar(255) null, "
				+ "primary key (id), index (name))");
		stmt.execute("create table stat (name varchar(15) not null, number int not null, "
				+ "primary key (name))");
		stmt.close();
	}

	/**
	 * Writes every sameAs, differentFrom, class, object property and data property assertion of
	 * the ontology into its table, then inserts up to nrOfConflicts random conflicts, and finally
	 * removes the ontology from the manager. Individuals met for the first time get the next free
	 * id in the shared map.
	 */
	private void dumpAssertions(OWLOntology abox, int nrOfConflicts) throws Exception {
		Statement stmt = databaseHandler.createStatement(false);
		// Kept outside the try block so the finally clause can close whichever stream is still
		// open if a load fails.
		PrintStream out = null;
		try {

		// dump sameAs and differentFrom
		out = new PrintStream(TEMP_FILE);
		// An axiom naming n individuals yields n(n-1)/2 pair rows; for example, three individuals
		// give the pairs (1,2), (1,3) and (2,3).
		for (OWLSameIndividualAxiom axiom : abox.getAxioms(AxiomType.SAME_INDIVIDUAL)) {
			List<OWLIndividual> nodes = axiom.getIndividualsAsList();
			for (int i = 0; i < nodes.size(); ++i) {
				for (int j = i + 1; j < nodes.size(); ++j) {
					Integer id1 = individuals.get(nodes.get(i).asOWLNamedIndividual().getIRI()
							.toString());
					// Entries are never removed from the map, so size() + 1 keeps ids consecutive
					// from 1.
					if (id1 == null) {
						// get the next unique id for this individual
						id1 = new Integer(individuals.size() + 1);
						individuals.put(nodes.get(i).asOWLNamedIndividual().getIRI().toString(),
								id1);
					}
					Integer id2 = individuals.get(nodes.get(j).asOWLNamedIndividual().getIRI()
							.toString());
					if (id2 == null) {
						// get the next unique id for this individual
						id2 = new Integer(individuals.size() + 1);
						individuals.put(nodes.get(j).asOWLNamedIndividual().getIRI().toString(),
								id2);
					}

					// Putting the smaller id first stores the pair (5, 2) as (2, 5), so the same
					// pair met again in either order collides with the unique key and the "ignore"
					// load skips it.
					if (id1.compareTo(id2) > 0) {
						Integer id = id1;
						id1 = id2;
						id2 = id;
					}

					// Column order matches RTABLE: row id, first individual, second individual,
					// is_new.
					out.print(++numAssertions);
					out.print('\t');
					out.print(id1);
					out.print('\t');
					out.print(id2);
					// 0 means not a new added conflict
					out.println("\t0");
				}
			}
		}
		out.close();
		// "ignore" makes the load skip rows that violate a unique key instead of aborting.
		stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table `sameAs`");

		out = new PrintStream(TEMP_FILE);
		for (OWLDifferentIndividualsAxiom axiom : abox
				.getAxioms(AxiomType.DIFFERENT_INDIVIDUALS)) {
			List<OWLIndividual> nodes = axiom.getIndividualsAsList();
			for (int i = 0; i < nodes.size(); ++i) {
				for (int j = i + 1; j < nodes.size(); ++j) {
					Integer id1 = individuals.get(nodes.get(i).asOWLNamedIndividual().getIRI()
							.toString());
					if (id1 == null) {
						// get the next unique id for this individual
						id1 = new Integer(individuals.size() + 1);
						individuals.put(nodes.get(i).asOWLNamedIndividual().getIRI().toString(),
								id1);
					}
					Integer id2 = individuals.get(nodes.get(j).asOWLNamedIndividual().getIRI()
							.toString());
					if (id2 == null) {
						// get the next unique id for this individual
						id2 = new Integer(individuals.size() + 1);
						individuals.put(nodes.get(j).asOWLNamedIndividual().getIRI().toString(),
								id2);
					}

					if (id1.compareTo(id2) > 0) {
						Integer id = id1;
						id1 = id2;
						id2 = id;
					}

					out.print(++numAssertions);
					out.print('\t');
					out.print(id1);
					out.print('\t');
					out.print(id2);
					// 0 means not a new added conflict
					out.println("\t0");
				}
			}
		}
		out.close();
		stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table `differentFrom`");

		// dump class assertions
		for (OWLClass cls : abox.getClassesInSignature()) {
			// owl:Thing and owl:Nothing get no table here, matching setupOntology, which creates
			// none for them.
			if (cls.isOWLThing() || cls.isOWLNothing())
				continue;
			// The table name is only the IRI fragment, so classes from different namespaces with
			// the same fragment share one table.
			String name = cls.getIRI().getFragment();
			out = new PrintStream(TEMP_FILE);
			for (OWLClassAssertionAxiom axiom : abox.getClassAssertionAxioms(cls)) {
				Integer iid = individuals.get(axiom.getIndividual().asOWLNamedIndividual().getIRI()
						.toString());
				if (iid == null) {
					// get the next unique id for this individual
					iid = new Integer(individuals.size() + 1);
					individuals.put(axiom.getIndividual().asOWLNamedIndividual().getIRI()
							.toString(), iid);
				}

				// Column order matches CTABLE: row id, individual id, is_new.
				out.print(++numAssertions);
				out.print('\t');
				out.print(iid);
				// 0 means not a new added conflict
				out.println("\t0");
			}
			out.close();
			stmt
					.execute(new StringBuilder("load data local infile '").append(TEMP_FILE)
							.append("' ignore into table ").append(quoteIdentifier(name)).toString());
		}

		// dump object property assertions
		for (OWLObjectProperty op : abox.getObjectPropertiesInSignature()) {
			String name = op.getIRI().getFragment();

			out = new PrintStream(TEMP_FILE);
			// Every object property assertion is scanned once per property and kept only when its
			// property equals op.
			for (OWLObjectPropertyAssertionAxiom axiom : abox
					.getAxioms(AxiomType.OBJECT_PROPERTY_ASSERTION)) {
				if (axiom.getProperty().equals(op)) {
					Integer id1 = individuals.get(axiom.getSubject().asOWLNamedIndividual()
							.getIRI().toString());
					if (id1 == null) {
						// get the next unique id for this individual
						id1 = new Integer(individuals.size() + 1);
						individuals.put(axiom.getSubject().asOWLNamedIndividual().getIRI()
								.toString(), id1);
					}
					Integer id2 = individuals.get(axiom.getObject().asOWLNamedIndividual().getIRI()
							.toString());
					if (id2 == null) {
						// get the next unique id for this individual
						id2 = new Integer(individuals.size() + 1);
						individuals.put(axiom.getObject().asOWLNamedIndividual().getIRI()
								.toString(), id2);
					}

					out.print(++numAssertions);
					out.print('\t');
					out.print(id1);
					out.print('\t');
					out.print(id2);
					// 0 means not a new added conflict
					out.println("\t0");

				}
			}
			out.close();
			stmt.execute(new StringBuilder("load data local infile '").append(TEMP_FILE).append(
					"' ignore into table ").append(quoteIdentifier(name)).toString());
		}

		// dump data property assertions
		for (OWLDataProperty dp : abox.getDataPropertiesInSignature()) {
			String name = dp.getIRI().getFragment();

			out = new PrintStream(TEMP_FILE);
			for (OWLDataPropertyAssertionAxiom axiom : abox
					.getAxioms(AxiomType.DATA_PROPERTY_ASSERTION)) {
				if (axiom.getProperty().equals(dp)) {
					Integer iid = individuals.get(axiom.getSubject().asOWLNamedIndividual()
							.getIRI().toString());
					if (iid == null) {
						// get the next unique id for this individual
						iid = new Integer(individuals.size() + 1);
						individuals.put(axiom.getSubject().asOWLNamedIndividual().getIRI()
								.toString(), iid);
					}
					Integer lid;
					// Numeric values are stored directly in the second column instead of as
					// literal ids: doubles and floats are multiplied by 100 and rounded, so
					// 3.14159 becomes 314, and integers are stored unchanged.
					if (axiom.getObject().isDouble()) {
						lid = (int) Math.round(axiom.getObject().parseDouble() * 100);
					} else if (axiom.getObject().isFloat()) {
						lid = Math.round(axiom.getObject().parseFloat() * 100);
					} else if (axiom.getObject().isInteger()) {
						lid = axiom.getObject().parseInteger();
					} else {
						// Any other value, such as a string, gets an id from the literals map,
						// counted from 1.
						lid = literals.get(axiom.getObject().getLiteral());
						if (lid == null) {
							// get the next unique id for this literal
							lid = new Integer(literals.size() + 1);
							literals.put(axiom.getObject().getLiteral(), lid);
						}
					}

					// Column order matches RTABLE: row id, individual id, scaled number or literal
					// id, is_new.
					out.print(++numAssertions);
					out.print('\t');
					out.print(iid);
					out.print('\t');
					out.print(lid);
					// 0 means not a new added conflict
					out.println("\t0");
				}
			}
			out.close();
			stmt.execute(new StringBuilder("load data local infile '").append(TEMP_FILE).append(
					"' ignore into table ").append(quoteIdentifier(name)).toString());
		}

		} finally {
			// Ensures the last stream and the statement are closed even when a bulk load throws.
			if (out != null)
				out.close();
			stmt.close();
		}

		// Because nrOfConflicts > 0 is checked first, disjointnessMap, which exists only after
		// setupConflicts, is never read when no conflicts are requested.
		if (nrOfConflicts > 0 && disjointnessMap.size() > 0) {
			System.out.printf("Inserting %d conflicts...", nrOfConflicts);
			// clsAxioms[i] belongs to names[i], the TreeMap keys in sorted order, and holds the
			// class assertions whose named class is names[i] or one of its listed super-concepts.
			List<OWLClassAssertionAxiom>[] clsAxioms = new ArrayList[disjointnessMap.size()];
			String[] names = disjointnessMap.keySet()
					.toArray(new String[disjointnessMap.size()]);
			for (int i = 0; i < names.length; ++i) {
				clsAxioms[i] = new ArrayList<OWLClassAssertionAxiom>();
				// A class with no subsumption entry matches only its own assertions.
				Set<String> cset = subsumptionMap.get(names[i]);
				if (cset == null)
					cset = Collections.singleton(names[i]);
				for (OWLClassAssertionAxiom axiom : abox.getAxioms(AxiomType.CLASS_ASSERTION)) {
					if (!axiom.getClassExpression().isAnonymous()
							&& cset.contains(axiom.getClassExpression().asOWLClass().getIRI()
									.getFragment())) {
						clsAxioms[i].add(axiom);
					}
				}
			}
			// Each pass draws a class, then an individual of that class, then one of the class's
			// disjoint partners, and tries to assert the individual into the partner's table.
			while (nrOfConflicts > 0) {
				// choose a class
				double rand = Math.random() * disjointnessMap.size();
				// Math.random() is below 1, so the truncated value lies in 0 to size - 1.
				int cmpid = (int) rand;
				// choose an individual
				Integer sid = null;
				// With an empty candidate list, index is 0 and fails the check below, so a new
				// external individual is used instead.
				rand = Math.random() * clsAxioms[cmpid].size();
				int index = (int) rand;
				if (index < clsAxioms[cmpid].size()) {
					sid = individuals.get(clsAxioms[cmpid].get(index).getIndividual()
							.asOWLNamedIndividual().getIRI().toString());
				}
				// A new individual gets the next id and the IRI EXT_PREFIX followed by that id; it
				// is first asserted into the drawn class, and a failed insert gives its row id
				// back.
				if (sid == null) {
					// get the next unique id for this individual
					sid = new Integer(individuals.size() + 1);
					individuals.put(new StringBuilder(EXT_PREFIX).append(sid).toString(), sid);
					PreparedStatement pinsClassStmt = pinsClassStmts.get(names[cmpid]);
					if (pinsClassStmt == null) {
						System.err.println(new StringBuilder("Error: class ").append(names[cmpid])
								.append(" has no insertion statement.").toString());
						// Goes to the next draw without counting a conflict.
						continue;
					}
					pinsClassStmt.setInt(1, ++numAssertions);
					pinsClassStmt.setInt(2, sid);
					try {
						pinsClassStmt.executeUpdate();
					} catch (SQLException e) {
						System.err.println(e.getMessage());
						numAssertions--;
					}
				}
				// choose the disjoint one
				List<String> disjoints = disjointnessMap.get(names[cmpid]);
				// The partner is drawn from the drawn class's disjointness list, which
				// setupConflicts filled for every key.
				rand = Math.random() * disjoints.size();
				index = (int) rand;
				PreparedStatement pinsClassStmt = pinsClassStmts.get(disjoints.get(index));
				if (pinsClassStmt == null) {
					System.err.println(new StringBuilder("Error: class ")
							.append(disjoints.get(index)).append(" has no insertion statement.")
							.toString());
					continue;
				}
				// The same individual now belongs to both classes of a disjoint pair; only a
				// successful insert here lowers the remaining count.
				pinsClassStmt.setInt(1, ++numAssertions);
				pinsClassStmt.setInt(2, sid);
				try {
					pinsClassStmt.executeUpdate();
					--nrOfConflicts;
				} catch (SQLException e) {
					System.err.println(e.getMessage());
					numAssertions--;
					// A conflict drawn twice is drawn again; any other failed insert (the class has no
					// table, say) counts as drawn, so the loop always ends.
					if (!(e instanceof SQLIntegrityConstraintViolationException))
						--nrOfConflicts;
				}
			}
			System.out.println("done.");
		}

		// Removing the ontology keeps the manager from holding every file loaded in directory
		// mode.
		manager.removeOntology(abox);
		// Prints the running total across all ontologies dumped so far.
		System.out.printf("Totally added %d individual assertions.%n", numAssertions);
	}

	/**
	 * Read in the file into ontology, and setup the tables for individuals.
	 * 
	 * @param file
	 * @return the loaded ontology
	 * @throws Exception 
	 */
	private OWLOntology setupOntology(File file) throws Exception {
		// Loads the file through its file IRI and then creates any tables its signature needs, so
		// it must run after startDump has connected.
		OWLOntology ontology = manager.loadOntologyFromOntologyDocument(FileUtils
				.getFileIRI(file));
		System.out.printf("Loaded ontology %s (totally %d logical axioms).%n", file.getPath(),
				ontology.getLogicalAxiomCount());

		Statement stmt = databaseHandler.createStatement(false);

		// create the differentFrom and sameAs tables once per run
		if (predicates.add("differentFrom")) {
			// predicates.add returns true only the first time, so sameAs and differentFrom are
			// dropped and recreated once per run and keep their rows across files.
			stmt.execute("drop table if exists `differentFrom`");
			stmt.execute("create table `differentFrom` " + RTABLE);
		}
		if (predicates.add("sameAs")) {
			stmt.execute("drop table if exists `sameAs`");
			stmt.execute("create table `sameAs` " + RTABLE);
		}

		// class tables
		for (OWLClass cls : ontology.getClassesInSignature()) {
			// Skipped here just as dumpAssertions skips them, so no table is expected for them.
			if (cls.isOWLThing() || cls.isOWLNothing())
				continue;
			String name = cls.getIRI().getFragment();
			// predicates records the class and property tables already created in this run.
			// A later file does not drop and recreate them, so rows already loaded into them are
			// kept.
			if (!predicates.contains(name)) {
				stmt.execute(new StringBuilder("drop table if exists ").append(quoteIdentifier(name))
						.toString());
				stmt.execute(new StringBuilder("create table ").append(quoteIdentifier(name)).append(" ").append(
						CTABLE).toString());
				predicates.add(name);
			}
		}

		// object property tables
		for (OWLObjectProperty op : ontology.getObjectPropertiesInSignature()) {
			// Object properties use the two-column RTABLE layout: subject id and object id.
			String name = op.getIRI().getFragment();
			if (!predicates.contains(name)) {
				stmt.execute(new StringBuilder("drop table if exists ").append(quoteIdentifier(name))
						.toString());
				stmt.execute(new StringBuilder("create table ").append(quoteIdentifier(name)).append(" ").append(
						RTABLE).toString());
				predicates.add(name);
			}
		}

		// data property tables
		for (OWLDataProperty dp : ontology.getDataPropertiesInSignature()) {
			// Data properties also use RTABLE: the individual id, then a scaled number or literal
			// id.
			String name = dp.getIRI().getFragment();
			if (!predicates.contains(name)) {
				stmt.execute(new StringBuilder("drop table if exists ").append(quoteIdentifier(name))
						.toString());
				stmt.execute(new StringBuilder("create table ").append(quoteIdentifier(name)).append(" ").append(
						RTABLE).toString());
				predicates.add(name);
			}
		}
		stmt.close();

		// Registers every named individual in the signature, including ones with no assertions, so
		// each one gets an id and a row in the individual table.
		for (OWLNamedIndividual ind : ontology.getIndividualsInSignature()) {
			String name = ind.getIRI().toString();
			if (!individuals.containsKey(name))
				individuals.put(name, individuals.size() + 1);
		}

		return ontology;
	}

	/**
	 * Bulk-loads the individual and literal maps and three summary counts, deletes the temporary
	 * file and disconnects; it must run last because later loads would have no connection.
	 */
	private void finishDump() throws Exception {
		Statement stmt = databaseHandler.createStatement(false);

		PrintStream out = new PrintStream(TEMP_FILE);
		// The TreeMap yields rows sorted by name, not by id; each line holds the id, a tab, and
		// the name.
		for (Map.Entry<String, Integer> individual : individuals.entrySet()) {
			out.print(individual.getValue());
			out.print('\t');
			// Whitespace in names is replaced by a plain space, so tabs or line breaks cannot
			// split the columns or lines read by "load data"; lines end in \r\n as the load expects.
			out.print(individual.getKey().replaceAll("\\s", " ") + "\r\n");
		}
		out.close();
		// The line terminator matches the \r\n written above.
		stmt
				.execute("load data local infile '" + TEMP_FILE + "' ignore into table individual"
						+ " lines terminated by '\\r\\n'");

		out = new PrintStream(TEMP_FILE);
		// Same format for the literal map, so each non-numeric value can be looked up by its id.
		for (Map.Entry<String, Integer> literal : literals.entrySet()) {
			out.print(literal.getValue());
			out.print('\t');
			out.print(literal.getKey().replaceAll("\\s", " ") + "\r\n");
		}
		out.close();
		stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table literal"
				+ " lines terminated by '\\r\\n'");

		out = new PrintStream(TEMP_FILE);
		// Three stat rows: the total assertion count including conflicts, the number of
		// individuals including external ones, and the number of literals.
		out.printf("assertions\t%d\r\n", numAssertions);
		out.printf("individuals\t%d\r\n", individuals.size());
		out.printf("literals\t%d\r\n", literals.size());
		out.close();
		stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table stat"
				+ " lines terminated by '\\r\\n'");
		stmt.close();

		// Deleted only on this path.
		FileUtils.delete(TEMP_FILE);
		databaseHandler.disconnect();
	}

	/**
	 * Quotes a table name with backticks, doubling any backtick inside the name.
	 */
	private static String quoteIdentifier(String name) {
		// For example, a`b becomes `a``b`, so a name containing backticks still forms a single
		// quoted identifier.
		return new StringBuilder("`").append(name.replace("`", "``")).append("`").toString();
	}
}
