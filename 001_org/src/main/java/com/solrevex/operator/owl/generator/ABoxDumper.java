/*
 * Copies the individual assertions of one or more OWL ontologies into a relational database and
 * reports how many were stored per predicate. doWork opens the connection and builds the fixed
 * tables in startDump, then has setupOntology load each ontology and give every new class and
 * property its own table. It then hands the ABox to dumpAssertions, or to dumpAssertionsFromDB for
 * an existing store, and ends with finishDump. The individuals, literals and predicates maps, the
 * numAssertions counter and the one temporary file are shared by every step and are reset only at
 * the start of doWork.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyRangeAxiom;
import org.semanticweb.owlapi.model.OWLDifferentIndividualsAxiom;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom;

/**
 * Operator whose only output is a table of the predicates it found, with the id, type code and
 * number of stored assertions of each.
 */
public class ABoxDumper extends Operator {

	/**
	 * Receives the example set built at the end of doWork, one row per predicate with the columns
	 * declared in the constructor's metadata rule.
	 */
	private OutputPort predicatesOutput = getOutputPorts().createPort("predicates");

	private static final String PARAMETER_TBOX_FILE = "tbox_file";

	private static final String PARAMETER_PROVIDED_BY = "abox_provided_by";

	private static final String PARAMETER_ABOX_FILE = "abox_file";

	private static final String PARAMETER_ABOX_DIRECTORY = "abox_directory";

	private static final String PARAMETER_FILE_PATTERN = "file_pattern_expression";

	private static final String PARAMETER_INCOMPLETENESS = "incompleteness_degree";

	private static final String PARAMETER_INDIVIDUAL_PREFIX = "individual_prefix";

	private static final String PARAMETER_TRIPLE_FILE = "triple_file";

	/**
	 * Column layouts appended to "create table pN". id holds the global assertion number and C0,
	 * and C1 for properties, hold individual ids, literal ids, integers or floats. is_new is
	 * always loaded as 0 by this class.
	 */
	public static final String CTABLE = "(id int not null, C0 int not null, is_new tinyint null, primary key (id), unique (C0), index (is_new))";
	
	public static final String RITABLE = "(id int not null, C0 int not null, C1 int not null, is_new tinyint null, primary key (id), unique (C0,C1), unique (C1,C0), index (is_new))";

	public static final String RFTABLE = "(id int not null, C0 int not null, C1 float not null, is_new tinyint null, primary key (id), unique (C0,C1), unique (C1,C0), index (is_new))";

	/**
	 * Type codes kept in slot 1 of each predicates entry and written to the predicate table's flag
	 * column and the output's type column.
	 */
	public static int CLASS = 0;

	public static int OBJECT_PROPERTY = 1;

	public static int DATA_PROPERTY = 2;

	public static int INTEGER_PROPERTY = 3;

	public static int FLOAT_PROPERTY = 4;

	/**
	 * Choices for the abox_provided_by parameter; the index of each entry equals the matching
	 * PROVIDED_BY_ constant.
	 */
	public static final String[] PROVIDED_MODE = { "tbox", "file", "directory", "database" };

	public static int PROVIDED_BY_TBOX = 0;

	public static int PROVIDED_BY_FILE = 1;

	public static int PROVIDED_BY_DIRECTORY = 2;

	public static int PROVIDED_BY_DATABASE = 3;
	
	/**
	 * Relative path that is rewritten for every bulk load and deleted by finishDump, so only one
	 * load's rows exist in it at a time.
	 */
	private static final String TEMP_FILE = "dump.txt";

	private OWLOntologyManager manager;

	private DatabaseHandler databaseHandler;

	// in SQL database, the assertion id and the individual id
	// start at 1
	private Map<String, Integer> individuals;

	// in SQL database, the literal id starts at 1
	private Map<String, Integer> literals;

	// in SQL database, the predicate id starts at 1
	// <predicate name, <id, type, count>>
	private Map<String, int[]> predicates;

	/**
	 * Running assertion number shared by every table, so assertion ids stay unique across all pN
	 * tables as well as sameAs and differentFrom; finishDump stores its final value in stat.
	 */
	private int numAssertions;

	/**
	 * When not null, any assertion whose individual IRI does not start with this string is
	 * skipped.
	 */
	private String prefix;

	private File tripleFile;

	/**
	 * False until the first dump finishes, so the first dump overwrites the triple file and later
	 * dumps, as in directory mode, append to it.
	 */
	private boolean fileCreated;

	public ABoxDumper(OperatorDescription description) {
		super(description);
		// Declares the output's columns at design time so later operators see the same four
		// attributes that doWork delivers.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(predicatesOutput) {
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				metaData.addAttribute(new AttributeMetaData("id", Ontology.INTEGER, "id"));
				metaData.addAttribute(new AttributeMetaData("predicate", Ontology.NOMINAL));
				metaData.addAttribute(new AttributeMetaData("type", Ontology.INTEGER));
				metaData.addAttribute(new AttributeMetaData("instances", Ontology.INTEGER));
				return metaData;
			}
		});
	}

	/**
	 * Adds the operator's own parameters after the inherited ones. The ABox file and directory
	 * parameters appear only for their matching abox_provided_by choice, and the database
	 * connection and random seed parameters come from the shared helpers.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeFile(PARAMETER_TBOX_FILE,
				"The name of the file that stores the TBox and possibly the ABox.", "owl", false, false);
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_PROVIDED_BY, "Indicates which way the ABox is read from.",
				PROVIDED_MODE, PROVIDED_BY_TBOX, false);
		types.add(type);

		type = new ParameterTypeFile(PARAMETER_ABOX_FILE, "The name of the file that stores the ABox.", "owl", true, false);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_PROVIDED_BY, PROVIDED_MODE, true,
				PROVIDED_BY_FILE));
		types.add(type);

		type = new ParameterTypeDirectory(PARAMETER_ABOX_DIRECTORY,
				"The name of the directory that contains the files storing the ABox.", true);
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_PROVIDED_BY, PROVIDED_MODE, true,
				PROVIDED_BY_DIRECTORY));
		types.add(type);

		type = new ParameterTypeRegexp(PARAMETER_FILE_PATTERN,
				"The regular expression that the name of the file storing ABox should match. Empty for all files.", true, false);
		// The pattern is optional, unlike the directory; when it is left empty, every file in the
		// directory is read.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_PROVIDED_BY, PROVIDED_MODE, false,
				PROVIDED_BY_DIRECTORY));
		types.add(type);

		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));

		// A value of 0.3 means each assertion is dropped with probability 0.3; the default of 0
		// keeps everything.
		types.add(new ParameterTypeDouble(PARAMETER_INCOMPLETENESS,
				"The incompleteness degree for dumped assertions (from 0 fully complete to 1 fully incomplete).", 0d, 1d, 0d, true));

		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		type = new ParameterTypeString(PARAMETER_INDIVIDUAL_PREFIX,
				"The string prefix that the URI of any individual in stored triples must have.", true, true);
		types.add(type);

		types.add(new ParameterTypeFile(PARAMETER_TRIPLE_FILE,
				"The path of the triple file which stores all dumped ABox assertions.", "nt", true));
		return types;
	}

	public void doWork() throws OperatorException {
		// Resets all shared state, so a second run of the operator starts counting ids from 1
		// again.
		numAssertions = 0;
		individuals = new TreeMap<String, Integer>();
		literals = new TreeMap<String, Integer>();
		predicates = new TreeMap<String, int[]>();
		int mode = getParameterAsInt(PARAMETER_PROVIDED_BY);
		double incomp = getParameterAsDouble(PARAMETER_INCOMPLETENESS);
		// No generator is made for 0, and the "random != null" checks in the dump methods then
		// never drop an assertion.
		RandomGenerator random = incomp > 0 ? RandomGenerator.getRandomGenerator(this) : null;
		prefix = null;
		if (isParameterSet(PARAMETER_INDIVIDUAL_PREFIX)) {
			prefix = getParameterAsString(PARAMETER_INDIVIDUAL_PREFIX);
		}
		tripleFile = null;
		if (isParameterSet(PARAMETER_TRIPLE_FILE)) {
			tripleFile = getParameterAsFile(PARAMETER_TRIPLE_FILE);
		}
		fileCreated = false;

		try {
			startDump();
			// Loading the TBox first registers its classes and properties and creates their
			// tables, so ABox assertions in other files find their predicates already present.
			OWLOntology tbox = setupOntology(getParameterAsFile(PARAMETER_TBOX_FILE));
			if (mode == PROVIDED_BY_FILE) {
				// The TBox is dropped from the manager, but its predicates stay in the map, so
				// their tables are still filled from the ABox.
				manager.removeOntology(tbox);
				OWLOntology abox = setupOntology(getParameterAsFile(PARAMETER_ABOX_FILE));
				dumpAssertions(abox, incomp, random);
			} else if (mode == PROVIDED_BY_DIRECTORY) {
				manager.removeOntology(tbox);
				String pattern = null;
				if (isParameterSet(PARAMETER_FILE_PATTERN)) {
					pattern = getParameterAsString(PARAMETER_FILE_PATTERN);
				}
				File directory = getParameterAsFile(PARAMETER_ABOX_DIRECTORY);
				// String.matches tests the whole name: with pattern ".*\.owl", "a.owl" is read but
				// "a.owl.bak" is skipped.
				for (File file : directory.listFiles()) {
					if (pattern != null && !file.getName().matches(pattern)) {
						continue;
					}
					// Gives the process a chance to stop between files, before the next file is
					// loaded.
					checkForStop();
					OWLOntology abox = setupOntology(file);
					dumpAssertions(abox, incomp, random);
				}
			} else if (mode == PROVIDED_BY_DATABASE) {
				// In this mode the TBox stays loaded, because its signature decides which classes
				// and properties are read from the existing store; dumpAssertionsFromDB removes it
				// itself.
				dumpAssertionsFromDB(tbox, incomp, random);
			} else {
				// the ABox is stored together with the TBox
				dumpAssertions(tbox, incomp, random);
			}
			// Reached only if every dump succeeded; it writes the lookup tables and closes the
			// connection.
			finishDump();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, the connection opened in startDump is closed here, because
			// finishDump never ran.
			if (databaseHandler != null) {
				try {
					databaseHandler.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			throw new OperatorException(e.getMessage());
		}

		// deliver predicates
		Attribute attrId = AttributeFactory.createAttribute("id", Ontology.INTEGER);
		Attribute attrName = AttributeFactory.createAttribute("predicate", Ontology.NOMINAL);
		Attribute attrType = AttributeFactory.createAttribute("type", Ontology.INTEGER);
		Attribute attrInstances = AttributeFactory.createAttribute("instances", Ontology.INTEGER);
		MemoryExampleTable table = new MemoryExampleTable(new Attribute[] { attrId, attrName, attrType, attrInstances });
		// Iterates in the TreeMap's name order, so output rows are sorted by IRI rather than by
		// id.
		for (Map.Entry<String, int[]> predicate : predicates.entrySet()) {
			double[] row = new double[4];
			row[0] = predicate.getValue()[0];
			// Nominal values are stored as the index that the attribute's mapping assigns to the
			// predicate name.
			row[1] = attrName.getMapping().mapString(predicate.getKey());
			row[2] = predicate.getValue()[1];
			row[3] = predicate.getValue()[2];
			table.addDataRow(new DoubleArrayDataRow(row));
		}
		// The third argument sets attrId as the id attribute, matching the "id" role in the
		// constructor's metadata.
		predicatesOutput.deliver(table.createExampleSet(null, null, attrId));
	}

	/**
	 * Reads class and object property assertions from an existing store's _predicate, _type,
	 * _resource and _object tables for each class and object property in the TBox. It rewrites
	 * them into this operator's pN tables and assigns ids from the shared maps. Data properties
	 * are not read in this mode.
	 */
	private void dumpAssertionsFromDB(OWLOntology tbox, double incomp, RandomGenerator random) throws Exception {
		PrintWriter writer = null;
		if (tripleFile != null) {
			writer = new PrintWriter(new FileOutputStream(tripleFile, fileCreated));
		}
		Statement stmt = databaseHandler.createStatement(false);
		// Only classes that setupOntology registered as CLASS are looked up; the store's own id
		// (cid) differs from the local table number data[0].
		for (OWLClass cls : tbox.getClassesInSignature()) {
			if (cls.isOWLThing() || cls.isOWLNothing()) {
				continue;
			}
			int cid = 0;
			int data[] = predicates.get(cls.getIRI().toString());
			if (data != null && data[1] == CLASS) {
				PreparedStatement query = databaseHandler.getConnection().prepareStatement(
						"select id from _predicate where predicate=binary ?");
				query.setString(1, cls.getIRI().toString());
				ResultSet rs = query.executeQuery();
				if (rs.next()) {
					cid = rs.getInt(1);
				}
				rs.close();
				query.close();
			}
			if (cid > 0) {
				// A fresh temporary file is made per class, so each load inserts only that class's
				// rows into table p<data[0]>.
				PrintStream out = new PrintStream(TEMP_FILE);
				ResultSet rs = stmt.executeQuery("select resource from _type,_resource where _type.class_id=" + cid
						+ " and _resource.id=_type.resource_id");
				while (rs.next()) {
					String uri = rs.getString(1);
					if (prefix != null && !uri.startsWith(prefix)) {
						continue;
					}
					Integer iid = individuals.get(uri);
					if (iid == null) {
						// New individuals take the next consecutive id: with 5 already known, this
						// one gets 6.
						iid = new Integer(individuals.size() + 1);
						individuals.put(uri, iid);
					}
					// The id is assigned before the random drop, so a dropped assertion's
					// individual still appears in the individual table.
					if (random != null && random.nextDouble() < incomp) {
						continue;
					}

					// Row layout: assertion id, individual id, is_new = 0, separated by tabs as
					// the load expects by default.
					out.print(++numAssertions);
					out.print('\t');
					out.print(iid);
					out.println("\t0");
					// Slot 2 counts kept assertions; it becomes the instances column of the
					// output.
					++data[2];
					if (writer != null) {
						writer.printf("<%s> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <%s> .%n", uri,
								cls.getIRI().toString());
					}
				}
				rs.close();
				out.close();
				// "ignore" makes the load skip rows whose C0 duplicates one already in the table.
				stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table p" + data[0]);
			} else {
				getLog().logWarning("Cannot find " + cls.getIRI().toString() + " in the database!");
			}
		}

		for (OWLObjectProperty op : tbox.getObjectPropertiesInSignature()) {
			if (op.isTopEntity() || op.isBottomEntity()) {
				continue;
			}
			int pid = 0;
			int data[] = predicates.get(op.getIRI().toString());
			if (data != null && data[1] == OBJECT_PROPERTY) {
				PreparedStatement query = databaseHandler.getConnection().prepareStatement(
						"select id from _predicate where predicate=binary ?");
				query.setString(1, op.getIRI().toString());
				ResultSet rs = query.executeQuery();
				if (rs.next()) {
					pid = rs.getInt(1);
				}
				rs.close();
				query.close();
			}
			if (pid > 0) {
				PrintStream out = new PrintStream(TEMP_FILE);
				ResultSet rs = stmt
						.executeQuery("select r1.resource,r2.resource from _object o,_resource r1,_resource r2 where o.predicate_id="
								+ pid + " and r1.id=o.subject_id and r2.id=o.object_id");
				while (rs.next()) {
					String subj = rs.getString(1), obj = rs.getString(2);
					// A pair is kept only if both subject and object carry the prefix.
					if (prefix != null && (!subj.startsWith(prefix) || !obj.startsWith(prefix))) {
						continue;
					}
					Integer sid = individuals.get(subj);
					if (sid == null) {
						sid = new Integer(individuals.size() + 1);
						individuals.put(subj, sid);
					}
					Integer oid = individuals.get(obj);
					if (oid == null) {
						oid = new Integer(individuals.size() + 1);
						individuals.put(obj, oid);
					}
					if (random != null && random.nextDouble() < incomp) {
						continue;
					}
					out.print(++numAssertions);
					out.print('\t');
					out.print(sid);
					out.print('\t');
					out.print(oid);
					out.println("\t0");
					++data[2];
					if (writer != null) {
						writer.printf("<%s> <%s> <%s> .%n", subj, op.getIRI().toString(), obj);
					}
				}
				rs.close();
				out.close();
				stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table p" + data[0]);
			} else {
				getLog().logWarning("Cannot find " + op.getIRI().toString() + " in the database!");
			}
		}
		stmt.close();
		// The TBox is removed only after both loops are done, because both read its signature.
		manager.removeOntology(tbox);
		if (writer != null) {
			writer.close();
		}
		fileCreated = true;
		System.out.printf("Totally added %d individual assertions.%n", numAssertions);
	}

	/**
	 * Writes the assertions of one loaded ontology into the database. sameAs and differentFrom
	 * pairs go in first, then class, object property and data property assertions, each predicate
	 * through one temporary file and one bulk load. Afterwards the ontology is removed from the
	 * manager and the triple file is marked as created.
	 */
	private void dumpAssertions(OWLOntology abox, double incomp, RandomGenerator random) throws Exception {
		PrintWriter writer = null;
		if (tripleFile != null) {
			writer = new PrintWriter(new FileOutputStream(tripleFile, fileCreated));
		}
		Statement stmt = databaseHandler.createStatement(false);
		// populate sameAs table
		PrintStream out = new PrintStream(TEMP_FILE);
		for (OWLSameIndividualAxiom axiom : abox.getAxioms(AxiomType.SAME_INDIVIDUAL)) {
			List<OWLIndividual> nodes = axiom.getIndividualsAsList();
			// Each axiom over n individuals yields every unordered pair, n·(n−1)/2 rows: three
			// individuals give pairs (0,1), (0,2) and (1,2).
			for (int i = 0; i < nodes.size(); ++i) {
				for (int j = i + 1; j < nodes.size(); ++j) {
					String ind1 = nodes.get(i).asOWLNamedIndividual().getIRI().toString();
					String ind2 = nodes.get(j).asOWLNamedIndividual().getIRI().toString();
					if (prefix != null && (!ind1.startsWith(prefix) || !ind2.startsWith(prefix))) {
						continue;
					}
					Integer id1 = individuals.get(ind1);
					if (id1 == null) {
						id1 = new Integer(individuals.size() + 1);
						individuals.put(ind1, id1);
					}
					Integer id2 = individuals.get(ind2);
					if (id2 == null) {
						id2 = new Integer(individuals.size() + 1);
						individuals.put(ind2, id2);
					}
					if (random != null && random.nextDouble() < incomp) {
						continue;
					}
					// Putting the smaller id first stores a pair the same way whichever order the
					// axiom listed it in, so the unique keys catch it when it is repeated: (7,3)
					// is written as 3, 7.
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
					out.println("\t0");
				}
			}
		}
		out.close();
		stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table `sameAs`");
		// populate differentFrom table
		out = new PrintStream(TEMP_FILE);
		for (OWLDifferentIndividualsAxiom axiom : abox.getAxioms(AxiomType.DIFFERENT_INDIVIDUALS)) {
			List<OWLIndividual> nodes = axiom.getIndividualsAsList();
			for (int i = 0; i < nodes.size(); ++i) {
				for (int j = i + 1; j < nodes.size(); ++j) {
					String ind1 = nodes.get(i).asOWLNamedIndividual().getIRI().toString();
					String ind2 = nodes.get(j).asOWLNamedIndividual().getIRI().toString();
					if (prefix != null && (!ind1.startsWith(prefix) || !ind2.startsWith(prefix))) {
						continue;
					}
					Integer id1 = individuals.get(ind1);
					if (id1 == null) {
						id1 = new Integer(individuals.size() + 1);
						individuals.put(ind1, id1);
					}
					Integer id2 = individuals.get(ind2);
					if (id2 == null) {
						id2 = new Integer(individuals.size() + 1);
						individuals.put(ind2, id2);
					}
					if (random != null && random.nextDouble() < incomp) {
						continue;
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
					out.println("\t0");
				}
			}
		}
		out.close();
		stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table `differentFrom`");
		// populate class assertions
		for (OWLClass cls : abox.getClassesInSignature()) {
			if (cls.isOWLThing() || cls.isOWLNothing()) {
				continue;
			}
			String name = cls.getIRI().toString();
			int[] data = predicates.get(name);
			if (data == null) {
				continue;
			}
			out = new PrintStream(TEMP_FILE);
			// Anonymous individuals have no IRI and are skipped.
			for (OWLClassAssertionAxiom axiom : abox.getClassAssertionAxioms(cls)) {
				if (!axiom.getIndividual().isNamed()) {
					continue;
				}
				String ind = axiom.getIndividual().asOWLNamedIndividual().getIRI().toString();
				if (prefix != null && !ind.startsWith(prefix)) {
					continue;
				}
				Integer iid = individuals.get(ind);
				if (iid == null) {
					iid = new Integer(individuals.size() + 1);
					individuals.put(ind, iid);
				}
				if (random != null && random.nextDouble() < incomp) {
					continue;
				}
				out.print(++numAssertions);
				out.print('\t');
				out.print(iid);
				out.println("\t0");
				++data[2];
				if (writer != null) {
					writer.printf("<%s> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <%s> .%n", ind, cls.getIRI()
							.toString());
				}
			}
			out.close();
			stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table p" + data[0]);
		}
		// populate object assertions
		for (OWLObjectProperty op : abox.getObjectPropertiesInSignature()) {
			String name = op.getIRI().toString();
			int[] data = predicates.get(name);
			if (data == null) {
				continue;
			}
			out = new PrintStream(TEMP_FILE);
			// All object property assertions are scanned once for each property, and only those of
			// the current property with named subject and object are kept.
			for (OWLObjectPropertyAssertionAxiom axiom : abox.getAxioms(AxiomType.OBJECT_PROPERTY_ASSERTION)) {
				if (!axiom.getProperty().equals(op) || !axiom.getSubject().isNamed() || !axiom.getObject().isNamed()) {
					continue;
				}
				String subj = axiom.getSubject().asOWLNamedIndividual().getIRI().toString(), obj = axiom.getObject()
						.asOWLNamedIndividual().getIRI().toString();
				if (prefix != null && (!subj.startsWith(prefix) || !obj.startsWith(prefix))) {
					continue;
				}
				Integer id1 = individuals.get(subj);
				if (id1 == null) {
					id1 = new Integer(individuals.size() + 1);
					individuals.put(subj, id1);
				}
				Integer id2 = individuals.get(obj);
				if (id2 == null) {
					id2 = new Integer(individuals.size() + 1);
					individuals.put(obj, id2);
				}
				if (random != null && random.nextDouble() < incomp) {
					continue;
				}
				out.print(++numAssertions);
				out.print('\t');
				out.print(id1);
				out.print('\t');
				out.print(id2);
				out.println("\t0");
				++data[2];
				if (writer != null) {
					writer.printf("<%s> <%s> <%s> .%n", subj, op.getIRI().toString(), obj);
				}
			}
			out.close();
			stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table p" + data[0]);
		}
		// populate data assertions
		for (OWLDataProperty dp : abox.getDataPropertiesInSignature()) {
			String name = dp.getIRI().toString();
			int[] data = predicates.get(name);
			if (data == null) {
				continue;
			}
			out = new PrintStream(TEMP_FILE);
			for (OWLDataPropertyAssertionAxiom axiom : abox.getAxioms(AxiomType.DATA_PROPERTY_ASSERTION)) {
				if (!axiom.getProperty().equals(dp) || !axiom.getSubject().isNamed()) {
					continue;
				}
				String ind = axiom.getSubject().asOWLNamedIndividual().getIRI().toString();
				if (prefix != null && !ind.startsWith(prefix)) {
					continue;
				}
				Integer iid = individuals.get(ind);
				if (iid == null) {
					iid = new Integer(individuals.size() + 1);
					individuals.put(ind, iid);
				}
				Integer lid = null;
				double fid = 0;
				// Float properties store the value itself in the float column C1. Non-double,
				// non-float literals are read as integers here.
				if (data[1] == FLOAT_PROPERTY) {
					if (axiom.getObject().isDouble()) {
						fid = axiom.getObject().parseDouble();
					} else if (axiom.getObject().isFloat()) {
						fid = axiom.getObject().parseFloat();
					} else {
						fid = axiom.getObject().parseInteger();
					}
				} else if (data[1] == INTEGER_PROPERTY) {
					// Integer properties store the parsed number directly in C1, not a literal id.
					lid = axiom.getObject().parseInteger();
				} else {
					// Other values are replaced by a literal id: "red" gets 1, "blue" 2, and a
					// later "red" gets 1 again. The id is assigned even when the random drop below
					// skips the row.
					lid = literals.get(axiom.getObject().getLiteral());
					if (lid == null) {
						lid = new Integer(literals.size() + 1);
						literals.put(axiom.getObject().getLiteral(), lid);
					}
				}
				if (random != null && random.nextDouble() < incomp) {
					continue;
				}
				out.print(++numAssertions);
				out.print('\t');
				out.print(iid);
				out.print('\t');
				// lid stays null only for float properties, so exactly one of the two values fills
				// the C1 column.
				if (lid != null) {
					out.print(lid);
				} else {
					out.print(fid);
				}
				out.println("\t0");
				++data[2];
			}
			out.close();
			stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table p" + data[0]);
		}
		stmt.close();
		// Removing the ontology lets the next directory file load into the same manager.
		manager.removeOntology(abox);
		if (writer != null) {
			writer.close();
		}
		// Later dumps open the triple file in append mode.
		fileCreated = true;
		System.out.printf("Totally added %d individual assertions.%n", numAssertions);
	}

	/**
	 * Loads one ontology and, for each class, object property and data property not yet in
	 * predicates, drops and recreates table p<id>. Ids count up from 1 in the order first seen, so
	 * the first new class gets p1. Every named individual in the signature also gets an id,
	 * whether or not it matches the prefix.
	 */
	private OWLOntology setupOntology(File file) throws Exception {
		OWLOntology ontology = manager.loadOntologyFromOntologyDocument(file);
		System.out.printf("Loaded ontology %s (totally %d logical axioms).%n", file.getPath(), ontology.getLogicalAxiomCount());
		Statement stmt = databaseHandler.createStatement(false);
		for (OWLClass cls : ontology.getClassesInSignature()) {
			if (cls.isOWLThing() || cls.isOWLNothing()) {
				continue;
			}
			String name = cls.getIRI().toString();
			// A predicate already registered by an earlier file keeps its id, table and count.
			if (predicates.containsKey(name)) {
				continue;
			}
			int id = predicates.size() + 1;
			stmt.execute("drop table if exists p" + id);
			stmt.execute("create table p" + id + CTABLE);
			predicates.put(name, new int[] { id, CLASS, 0 });
		}
		for (OWLObjectProperty op : ontology.getObjectPropertiesInSignature()) {
			String name = op.getIRI().toString();
			if (predicates.containsKey(name)) {
				continue;
			}
			int id = predicates.size() + 1;
			stmt.execute("drop table if exists p" + id);
			stmt.execute("create table p" + id + RITABLE);
			predicates.put(name, new int[] { id, OBJECT_PROPERTY, 0 });
		}
		for (OWLDataProperty dp : ontology.getDataPropertiesInSignature()) {
			String name = dp.getIRI().toString();
			boolean isFloat = false, isInteger = false;
			// Any double or float range makes the property a float property and ends the search.
			// An integer range gives an integer property unless a float range turns up later.
			// Other or non-datatype ranges leave it a plain data property that uses literal ids.
			for (OWLDataPropertyRangeAxiom ax : ontology.getDataPropertyRangeAxioms(dp)) {
				if (!ax.getRange().isDatatype()) {
					continue;
				}
				if (ax.getRange().asOWLDatatype().isDouble() || ax.getRange().asOWLDatatype().isFloat()) {
					isFloat = true;
					break;
				} else if (ax.getRange().asOWLDatatype().isInteger()) {
					isInteger = true;
				}
			}
			// The range is checked first, but an already registered property is still skipped
			// here, so its first type stays.
			if (predicates.containsKey(name)) {
				continue;
			}
			int id = predicates.size() + 1;
			stmt.execute("drop table if exists p" + id);
			if (isFloat) {
				stmt.execute("create table p" + id + RFTABLE);
				predicates.put(name, new int[] { id, FLOAT_PROPERTY, 0 });
			} else if (isInteger) {
				stmt.execute("create table p" + id + RITABLE);
				predicates.put(name, new int[] { id, INTEGER_PROPERTY, 0 });
			} else {
				stmt.execute("create table p" + id + RITABLE);
				predicates.put(name, new int[] { id, DATA_PROPERTY, 0 });
			}
		}
		stmt.close();
		// Ids follow individuals.size() + 1, which stays consecutive because entries are never
		// removed.
		for (OWLNamedIndividual ind : ontology.getIndividualsInSignature()) {
			String name = ind.getIRI().toString();
			if (!individuals.containsKey(name)) {
				individuals.put(name, individuals.size() + 1);
			}
		}
		return ontology;
	}

	/**
	 * Must run before setupOntology, because it creates the manager and the database handler that
	 * every later step uses. It also recreates the lookup tables, which are empty until finishDump
	 * fills them.
	 */
	private void startDump() throws Exception {
		manager = OWLManager.createOWLOntologyManager();
		databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
		Statement stmt = databaseHandler.createStatement(false);
		stmt.execute("drop table if exists individual");
		stmt.execute("drop table if exists literal");
		stmt.execute("drop table if exists predicate");
		stmt.execute("drop table if exists stat");
		stmt.execute("create table individual "
				+ "(id int not null, name varchar(255) null, primary key (id), index (name))");
		stmt.execute("create table literal (id int not null, name varchar(255) null, primary key (id), index (name))");
		stmt.execute("create table predicate"
				+ "(id int not null, flag tinyint null, name varchar(255) null, primary key (id), index (flag), index (name))");
		stmt.execute("create table stat " + "(name varchar(15) not null, number int not null, primary key (name))");
		// sameAs and differentFrom use the two-column integer layout, both columns holding
		// individual ids.
		stmt.execute("drop table if exists `differentFrom`");
		stmt.execute("create table `differentFrom` " + RITABLE);
		stmt.execute("drop table if exists `sameAs`");
		stmt.execute("create table `sameAs` " + RITABLE);
		stmt.close();
	}

	/**
	 * Writes the collected maps as rows of the individual, literal, stat and predicate tables, one
	 * bulk load each. It then deletes the temporary file and closes the connection; it must come
	 * after all dumps so that every id and count is final.
	 */
	private void finishDump() throws Exception {
		Statement stmt = databaseHandler.createStatement(false);
		PrintStream out = new PrintStream(TEMP_FILE);
		for (Map.Entry<String, Integer> individual : individuals.entrySet()) {
			out.print(individual.getValue());
			out.print('\t');
			// Whitespace in a name becomes a space so that no tab or line break inside it can
			// split a field or a row; rows end with "\r\n" to match the load's line terminator.
			out.print(individual.getKey().replaceAll("\\s", " ") + "\r\n");
		}
		out.close();
		stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table individual lines terminated by '\\r\\n'");
		out = new PrintStream(TEMP_FILE);
		for (Map.Entry<String, Integer> literal : literals.entrySet()) {
			out.print(literal.getValue());
			out.print('\t');
			out.print(literal.getKey().replaceAll("\\s", " ") + "\r\n");
		}
		out.close();
		stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table literal lines terminated by '\\r\\n'");

		out = new PrintStream(TEMP_FILE);
		// The stat table gets three rows, the assertion, individual and literal totals, keyed by
		// name.
		out.printf("assertions\t%d\r\n", numAssertions);
		out.printf("individuals\t%d\r\n", individuals.size());
		out.printf("literals\t%d\r\n", literals.size());
		out.close();
		stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table stat lines terminated by '\\r\\n'");

		out = new PrintStream(TEMP_FILE);
		// Each predicate row holds its id, its type code as the flag and its IRI, which links
		// table pN back to its name.
		for (Map.Entry<String, int[]> predicate : predicates.entrySet()) {
			out.print(predicate.getValue()[0]);
			out.print('\t');
			out.print(predicate.getValue()[1]);
			out.print('\t');
			out.print(predicate.getKey() + "\r\n");
		}
		out.close();
		stmt.execute("load data local infile '" + TEMP_FILE + "' ignore into table predicate lines terminated by '\\r\\n'");
		stmt.close();
		// Removes the shared temporary file once the last load has read it.
		new File(TEMP_FILE).delete();
		databaseHandler.disconnect();
	}
}
