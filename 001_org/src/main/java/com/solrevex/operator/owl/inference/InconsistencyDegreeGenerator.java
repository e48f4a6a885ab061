/*
 * Grounds logical rules against relational tables in a database, counts how often each TBox axiom
 * and each ABox assertion takes part in rule instances tied to head-less rules, stores the
 * assertion counts in a table and emits the axiom counts as an example set. doWork drives
 * everything. It opens the connection held in databaseHandler, which the SQL helpers use, so they
 * only run between that connect and the final disconnect. Ground facts go through processFact and
 * other rules through composeSQL and then processRule; both record tuple ids in each rule's
 * instances list. partitionRules then labels the tuple ids reached from head-less instances, and
 * only instances whose first id carries a label are counted.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.IntArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.FileUtils;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.LogicalRule;
import com.solrevex.operator.owl.LogicalRuleList;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.semanticweb.owlapi.model.OWLAxiom;

/**
 * Evaluates logical rules with the given assertions and tboxes and outputs the degree of
 * inconsistency for each axiom; the degrees of the ABox assertions are stored in the database.
 * 
 */
public class InconsistencyDegreeGenerator extends Operator {

	/**
	 * Positions in this list become the 1-based ids of the "degrees" rows, and the same list
	 * object is delivered on the "axioms" port.
	 */
	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);

	/**
	 * The rules' instances lists are filled in during doWork, and the same list, with those
	 * instances, is delivered on the "rules" port.
	 */
	private InputPort ruleListInput = getInputPorts().createPort("rules", LogicalRuleList.class);

	private OutputPort exampleSetOutput = getOutputPorts().createPort("degrees");

	private OutputPort axiomListOutput = getOutputPorts().createPort("axioms");

	private OutputPort ruleListOutput = getOutputPorts().createPort("rules");

	/**
	 * A relative path, so the dump lands in the process working directory; storeABoxDegrees
	 * deletes it after loading.
	 */
	private static final String TEMP_FILE = "dump.txt";

	/**
	 * Assigned at the start of doWork and used by every helper that runs SQL.
	 */
	private DatabaseHandler databaseHandler;

	/**
	 * Generates a new operator.
	 */
	public InconsistencyDegreeGenerator(OperatorDescription description) {
		super(description);
		// Declares at design time the same three columns that doWork later builds, so downstream
		// metadata matches the delivered example set.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutput) {

			@Override
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				metaData.addAttribute(new AttributeMetaData("id", Ontology.INTEGER));
				metaData.addAttribute(new AttributeMetaData("axiom", Ontology.STRING));
				metaData.addAttribute(new AttributeMetaData("degree", Ontology.INTEGER));
				return metaData;
			}
		});
		getTransformer().addPassThroughRule(axiomListInput, axiomListOutput);
		getTransformer().addPassThroughRule(ruleListInput, ruleListOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Adds the connection settings that getConnectedDatabaseHandler reads in doWork.
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		OWLAxiomList axiomList = axiomListInput.getData(OWLAxiomList.class);
		LogicalRuleList ruleList = ruleListInput.getData(LogicalRuleList.class);
		int numAssertions = 0;
		try {
			databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
			// Tuple ids from 1 up to this count are treated as original ABox assertions; higher
			// ids never receive a degree.
			numAssertions = getOriginalAssertions();
			for (LogicalRule rule : ruleList.getRules()) {
				// ground facts are looked up directly
				if (rule.head.size() > 0 && isGroundFact(rule)) {
					processFact(rule, ruleList.getPredicateTriggers());
					continue;
				}
				// compose the SQL query
				String sql = composeSQL(rule);
				// composeSQL returns null when a built-in atom uses an unbound variable; that rule
				// is skipped and gets no instances.
				if (sql != null) {
					processRule(rule, sql, ruleList.getPredicateTriggers());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Disconnect here because the normal disconnect further down is never reached on this
			// path.
			if (databaseHandler != null) {
				try {
					databaseHandler.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			throw new OperatorException(e.getMessage());
		}

		// ABox degrees, indexed by ABox ID starting from 0.
		int[] aboxDegrees = new int[numAssertions];
		// Each axiom maps to {1-based position, counter}. Because the key is the axiom, a
		// duplicate axiom keeps only its last position, and the TreeMap orders output rows by
		// axiom ordering, not by list position.
		Map<OWLAxiom, int[]> tboxMap = new TreeMap<OWLAxiom, int[]>();
		for (int i = 0; i < axiomList.size(); i++) {
			OWLAxiom axiom = axiomList.getAxiom(i);
			int[] tboxData = new int[2];
			tboxData[0] = i + 1;
			tboxMap.put(axiom, tboxData);
		}
		// partition ids for the assertions
		int[] ids = new int[countDifferentAssertions(ruleList.getRules())];
		partitionRules(ruleList.getRules(), ids);
		for (LogicalRule rule : ruleList.getRules()) {
			if (rule.instances == null) {
				continue;
			}
			int[] data = null;
			if (rule.origin != null) {
				data = tboxMap.get(rule.origin);
			}
			for (int[] instance : rule.instances) {
				// Instances whose first id got no positive label from partitionRules are not
				// linked to any head-less instance and are not counted.
				if (ids[instance[0] - 1] <= 0) {
					continue;
				}
				// add one inconsistency for the current TBox
				if (data != null) {
					data[1]++;
				}
				// add one inconsistency for each of used ABox assertions
				for (int i = (rule.head.size() > 0 ? 1 : 0); i < instance.length; i++) {
					if (instance[i] <= numAssertions) {
						aboxDegrees[instance[i] - 1]++;
					}
				}
			}
		}

		try {
			// Degrees are written before disconnecting because storeABoxDegrees needs the open
			// connection.
			storeABoxDegrees(aboxDegrees);
			databaseHandler.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				databaseHandler.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			throw new OperatorException(e.getMessage());
		}

		axiomListOutput.deliver(axiomList);
		ruleListOutput.deliver(ruleList);

		Attribute idAttr = AttributeFactory.createAttribute("id", Ontology.INTEGER);
		Attribute axiomAttr = AttributeFactory.createAttribute("axiom", Ontology.STRING);
		Attribute degreeAttr = AttributeFactory.createAttribute("degree", Ontology.INTEGER);
		MemoryExampleTable table = new MemoryExampleTable(new Attribute[] { idAttr, axiomAttr,
				degreeAttr });
		for (Map.Entry<OWLAxiom, int[]> entry : tboxMap.entrySet()) {
			int[] row = new int[3];
			row[0] = entry.getValue()[0];
			// The axiom column is nominal, so its string is mapped to an index stored in the int
			// row; row[0] - 1 turns the 1-based id back into the list position.
			row[1] = axiomAttr.getMapping().mapString(axiomList.getAxiomAsString(row[0] - 1));
			row[2] = entry.getValue()[1];
			table.addDataRow(new IntArrayDataRow(row));
		}
		exampleSetOutput.deliver(table.createExampleSet(null, null, idAttr));
	}

	/**
	 * Labels tuple ids in full passes over all instances until a pass changes nothing. A head-less
	 * instance seeds a label at its first id; a headed instance joins only once its head id is
	 * labeled, and then all its ids take the smallest label present. Example: head-less {5,7}
	 * gives ids 5 and 7 label 1; a headed {7,3} then labels 3 with 1. Ids never reached stay 0.
	 */
	private void partitionRules(List<LogicalRule> rules, int[] ids) {
		int k = 0;
		boolean updated = true;
		while (updated) {
			// there is no update in this round
			updated = false;
			for (LogicalRule rule : rules) {
				if (rule.instances == null) {
					continue;
				}
				for (int[] instance : rule.instances) {
					if (instance.length <= 0) {
						continue;
					}
					boolean theSame = true;
					// Position 0 is the head tuple for headed rules and the first body tuple for
					// head-less ones.
					int minId = ids[instance[0] - 1];
					if (rule.head.size() != 0 && minId <= 0) {
						// head has no assertion to store the inconsistency
						continue;
					}
					if (rule.head.size() == 0 && minId == 0) {
						// need to bind with an intermediate predicate
						k++;
						ids[instance[0] - 1] = k;
						minId = k;
					}
					for (int i = 1; i < instance.length; i++) {
						if (ids[instance[i] - 1] == minId) {
							continue;
						}
						theSame = false;
						if (ids[instance[i] - 1] == 0) {
							// A fresh label only marks the id as reached; it is overwritten with
							// minId below because theSame is now false.
							k++;
							ids[instance[i] - 1] = k;
						} else if (ids[instance[i] - 1] < minId) {
							// Keeping the smallest label merges groups: ids labeled 2 and 4 in one
							// instance both end up with 2.
							minId = ids[instance[i] - 1];
						}
					}
					// Any change forces another pass, so labels also reach instances that were
					// visited earlier in this pass.
					if (!theSame) {
						updated = true;
						for (int i = 0; i < instance.length; i++) {
							ids[instance[i] - 1] = minId;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the largest tuple id over all instances, or 0 when no rule has instances; doWork
	 * uses it as the length of the label array.
	 */
	private int countDifferentAssertions(List<LogicalRule> rules) {
		int maxId = 0;
		for (LogicalRule rule : rules) {
			if (rule.instances == null) {
				continue;
			}
			for (int[] instance : rule.instances) {
				for (int i = 0; i < instance.length; i++) {
					if (instance[i] > maxId) {
						maxId = instance[i];
					}
				}
			}
		}
		return maxId;
	}

	/**
	 * Writes one "id TAB degree" line per assertion with ids from 1, recreates the inconsistency
	 * table and bulk loads the file, where ignore skips rows whose key already exists. The finally
	 * block closes the statement and deletes the file even if a statement fails.
	 */
	private void storeABoxDegrees(int[] aboxDegrees) throws Exception {
		// first, dump data into a temporary file, so that we can use "load data local infile"
		PrintStream out = new PrintStream(TEMP_FILE);
		for (int i = 0; i < aboxDegrees.length; i++) {
			out.printf("%d\t%d\n", (i + 1), aboxDegrees[i]);
		}
		out.close();

		Statement stmt = databaseHandler.createStatement(false);
		try {
			stmt.executeUpdate("drop table if exists `inconsistency`");
			stmt.executeUpdate("create table `inconsistency`("
					+ "id int not null, degree int not null, primary key (id))");
			stmt.executeUpdate("load data local infile '" + TEMP_FILE
					+ "' ignore into table `inconsistency`");
		} finally {
			stmt.close();
			// clean-up
			FileUtils.delete(TEMP_FILE);
		}
	}

	/*
	 * Compose a SQL query for the given logical rule. Only those literals with positive IDs
	 * (factual atoms) in the body of the rule are joined as tables.
	 */
	private String composeSQL(LogicalRule rule) {
		// select, where, and from-join clauses
		StringBuffer sqlBuf = new StringBuffer();
		// sqlBuf collects the select, from and join parts and condBuf the where conditions;
		// condBuf is appended last so the conditions follow every join.
		StringBuffer condBuf = new StringBuffer();
		// bind: variable map to body atoms with positive ID
		Map<String, Integer> varBind = new TreeMap<String, Integer>();
		// specially compose built-in predicate atoms
		for (int i = 0; i < rule.body.size(); i++) {
			// A built-in atom adds no table: a variable second argument yields "first < second"
			// and a number yields "first <> number". Its variables must already be bound by an
			// earlier table atom, otherwise the rule is rejected with null.
			if (rule.body.get(i).id <= 0) {
				Integer bind1 = varBind.get(rule.body.get(i).arguments[0]);
				if (bind1 == null) {
					System.out.printf("%s should appear earlier.%n",
							rule.body.get(i).arguments[0]);
					return null;
				}
				int v1 = bind1;
				int v2;
				Integer bind2;
				if (rule.body.get(i).arguments[1].startsWith("?")) {
					bind2 = varBind.get(rule.body.get(i).arguments[1]);
					if (bind2 == null) {
						System.out.printf("%s should appear earlier.%n",
								rule.body.get(i).arguments[1]);
						return null;
					}
					v2 = bind2;
				} else {
					bind2 = null;
					v2 = Integer.parseInt(rule.body.get(i).arguments[1]);
				}
				if (condBuf.length() == 0) {
					condBuf.append(" where ");
				} else {
					condBuf.append(" and ");
				}
				if (bind2 == null) {
					condBuf.append(String.format("b%d.%s<>%d", bind_atom(v1), bind_type(v1), v2));
				} else {
					condBuf.append(String.format("b%d.%s<b%d.%s", bind_atom(v1), bind_type(v1),
							bind_atom(v2), bind_type(v2)));
				}
			} else {
				// The first sighting of a variable binds it to this atom and column; later
				// sightings add an equality with that column, and constants add an equality with
				// the number.
				if (rule.body.get(i).arguments[0].startsWith("?")) {
					Integer bind = varBind.get(rule.body.get(i).arguments[0]);
					if (bind != null) {
						int v = bind;
						if (condBuf.length() == 0) {
							condBuf.append(" where ");
						} else {
							condBuf.append(" and ");
						}
						condBuf.append(String.format("b%d.C0=b%d.%s", i, bind_atom(v), bind_type(v)));
					} else {
						int v = make_bind(i, 0);
						varBind.put(rule.body.get(i).arguments[0], v);
					}
				} else {
					if (condBuf.length() == 0) {
						condBuf.append(" where ");
					} else {
						condBuf.append(" and ");
					}
					condBuf.append(String.format("b%d.C0=%d", i,
							Integer.parseInt(rule.body.get(i).arguments[0])));
				}
				if (rule.body.get(i).arguments.length > 1) {
					if (rule.body.get(i).arguments[1].startsWith("?")) {
						Integer bind = varBind.get(rule.body.get(i).arguments[1]);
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
							varBind.put(rule.body.get(i).arguments[1], v);
						}
					} else {
						if (condBuf.length() == 0) {
							condBuf.append(" where ");
						} else {
							condBuf.append(" and ");
						}
						condBuf.append(String.format("b%d.C1=%d", i,
								Integer.parseInt(rule.body.get(i).arguments[1])));
					}
				}
			}
		}
		Set<String> variables = new TreeSet<String>();
		// select: tuple id for head atoms
		for (int i = 0; i < rule.head.size(); i++) {
			if (sqlBuf.length() == 0) {
				sqlBuf.append(String.format("select distinct h%d.id as hid%d", i, i));
			} else {
				sqlBuf.append(String.format(", h%d.id as hid%d", i, i));
			}
			// also collect the variables for isolated head atoms
			for (int j = 0; j < rule.head.get(i).arguments.length; j++) {
				if (rule.head.get(i).arguments[j].startsWith("?")) {
					variables.add(rule.head.get(i).arguments[j]);
				}
			}
		}
		// select: tuple id for body atoms
		for (int i = 0; i < rule.body.size(); i++) {
			if (rule.body.get(i).id > 0) {
				if (sqlBuf.length() == 0) {
					sqlBuf.append(String.format("select distinct b%d.id as bid%d", i, i));
				} else {
					sqlBuf.append(String.format(", b%d.id as bid%d", i, i));
				}
			}
		}
		// handle isolated head atom variables
		int count = rule.body.size();
		// store the binding for the variable
		Map<String, Integer> unboundVarMap = new TreeMap<String, Integer>();
		// Head variables the body never binds get extra aliases numbered from body.size() upward,
		// each cross-joined with the `individual` table so any individual id can fill them.
		for (String var : variables) {
			if (!varBind.containsKey(var)) {
				unboundVarMap.put(var, count);
				count++;
			}
		}

		// from clause: left_literal
		boolean hasFrom = false;
		for (int i = 0; i < rule.body.size(); i++) {
			if (rule.body.get(i).id > 0) {
				if (hasFrom) {
					sqlBuf.append(String.format(" cross join %s b%d",
							quoteIdentifier(rule.body.get(i).predicate.getFragment()), i));
				} else {
					sqlBuf.append(String.format(" from %s b%d",
							quoteIdentifier(rule.body.get(i).predicate.getFragment()), i));
					hasFrom = true;
				}
			}
		}
		// handle isolated head atom variables
		for (int i = rule.body.size(); i < count; i++) {
			if (hasFrom) {
				sqlBuf.append(String.format(" cross join `individual` b%d", i));
			} else {
				sqlBuf.append(String.format(" from `individual` b%d", i));
				hasFrom = true;
			}
		}

		// left join with the right_literal
		for (int i = 0; i < rule.head.size(); i++) {
			// Head tables are left joined, so a body match survives when the head tuple is absent;
			// its hid column is then SQL NULL.
			sqlBuf.append(String.format(" left join %s h%d on ",
					quoteIdentifier(rule.head.get(i).predicate.getFragment()), i));
			if (rule.head.get(i).arguments[0].startsWith("?")) {
				Integer bind = varBind.get(rule.head.get(i).arguments[0]);
				if (bind != null) {
					int v = bind;
					sqlBuf.append(String.format("h%d.C0=b%d.%s", i, bind_atom(v), bind_type(v)));
				} else {
					int k = unboundVarMap.get(rule.head.get(i).arguments[0]);
					sqlBuf.append(String.format("h%d.C0=b%d.id", i, k));
				}
			} else {
				sqlBuf.append(String.format("h%d.C0=%d", i,
						Integer.parseInt(rule.head.get(i).arguments[0])));
			}
			if (rule.head.get(i).arguments.length > 1) {
				if (rule.head.get(i).arguments[1].startsWith("?")) {
					Integer bind = varBind.get(rule.head.get(i).arguments[1]);
					if (bind != null) {
						int v = bind;
						sqlBuf.append(String.format(" and h%d.C1=b%d.%s", i, bind_atom(v),
								bind_type(v)));
					} else {
						int k = unboundVarMap.get(rule.head.get(i).arguments[1]);
						sqlBuf.append(String.format(" and h%d.C1=b%d.id", i, k));
					}
				} else {
					sqlBuf.append(String.format(" and h%d.C1=%d", i,
							Integer.parseInt(rule.head.get(i).arguments[1])));
				}
			}
		}

		// where clause
		sqlBuf.append(condBuf.toString());

		// Example: body p(?x,?y), q(?y) with head r(?x) gives "select distinct h0.id as hid0,
		// b0.id as bid0, b1.id as bid1 from `p` b0 cross join `q` b1 left join `r` h0 on
		// h0.C0=b0.C0 where b1.C0=b0.C1".
		return sqlBuf.toString();
	}

	private int make_bind(int x, int t) {
		// Packs an atom index and column into one int: atom 3, column 1 gives 7, which bind_atom
		// and bind_type unpack as b3 and C1.
		return x * 2 + t;
	}

	private String bind_type(int v) {
		return (v % 2 == 0) ? "C0" : "C1";
	}

	private int bind_atom(int v) {
		return v / 2;
	}

	private String quoteIdentifier(String name) {
		// Doubles any backtick inside the name before wrapping it in backticks.
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}

	/**
	 * Appends one instance per result row: for head-less rules the bid values of the table atoms
	 * in body order, for other rules a positive head tuple id followed by those values.
	 */
	private void processRule(LogicalRule rule, String sql, Map<Integer, int[]> predTriggers)
			throws SQLException {
		int selIndex = 0;
		if (rule.head.size() > 1) {
			// disjunctive head, choose the one with the fewest trigger rules
			int[] optData = predTriggers.get(rule.head.get(0).id);
			for (int i = 1; i < rule.head.size(); i++) {
				int[] data = predTriggers.get(rule.head.get(i).id);
				if (data[0] < optData[0] || (data[0] == optData[0] && data[1] < optData[1])) {
					selIndex = i;
					optData = data;
				}
			}
		}
		// number of body atoms to be kept in memory
		int bodySize = 0;
		for (int i = 0; i < rule.body.size(); i++) {
			if (rule.body.get(i).id > 0) {
				bodySize++;
			}
		}
		Statement stmt = databaseHandler.createStatement(false);
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			if (rule.head.size() == 0) {
				if (rule.instances == null) {
					rule.instances = new ArrayList<int[]>();
				}
				int[] instance = new int[bodySize];
				int k = 0;
				for (int i = 0; i < rule.body.size(); i++) {
					if (rule.body.get(i).id > 0) {
						instance[k++] = rs.getInt("bid" + i);
					}
				}
				rule.instances.add(instance);
				continue;
			}
			// JDBC getInt returns 0 for SQL NULL, so an absent left-joined head tuple reads as 0;
			// then the first other head atom present is used, and a row with no head atom present
			// adds nothing.
			int headId = rs.getInt("hid" + selIndex);
			if (headId <= 0) {
				// check other head atoms
				for (int i = 0; i < rule.head.size(); i++) {
					if (i == selIndex) {
						continue;
					}
					if (rs.getInt("hid" + i) > 0) {
						headId = rs.getInt("hid" + i);
						break;
					}
				}
			}
			if (headId > 0) {
				if (rule.instances == null) {
					rule.instances = new ArrayList<int[]>();
				}
				int[] instance = new int[1 + bodySize];
				instance[0] = headId;
				int k = 1;
				for (int i = 0; i < rule.body.size(); i++) {
					if (rule.body.get(i).id > 0) {
						instance[k++] = rs.getInt("bid" + i);
					}
				}
				rule.instances.add(instance);
			}
		}
		// clean up
		rs.close();
		stmt.close();
	}

	/**
	 * Looks up the chosen head atom's tuple by its constant arguments; only the first matching row
	 * is used, replacing any earlier instances with a single {id}, and with no match the instances
	 * are left unchanged.
	 */
	private void processFact(LogicalRule rule, Map<Integer, int[]> predTriggers)
			throws SQLException {
		int selIndex = 0;
		if (rule.head.size() > 1) {
			// disjunctive head, choose the one with the fewest trigger rules
			int[] optData = predTriggers.get(rule.head.get(0).id);
			for (int i = 1; i < rule.head.size(); i++) {
				int[] data = predTriggers.get(rule.head.get(i).id);
				if (data[0] < optData[0] || (data[0] == optData[0] && data[1] < optData[1])) {
					selIndex = i;
					optData = data;
				}
			}
		}
		Statement stmt = databaseHandler.createStatement(false);
		ResultSet rs;
		// Atoms with two arguments match C0 and C1, others only C0; every argument must parse as
		// an integer or parseInt throws.
		if (rule.head.get(selIndex).arguments.length == 2) {
			rs = stmt.executeQuery(String.format("select id from %s where C0=%d and C1=%d",
					quoteIdentifier(rule.head.get(selIndex).predicate.getFragment()),
					Integer.parseInt(rule.head.get(selIndex).arguments[0]),
					Integer.parseInt(rule.head.get(selIndex).arguments[1])));
		} else {
			rs = stmt.executeQuery(String.format("select id from %s where C0=%d",
					quoteIdentifier(rule.head.get(selIndex).predicate.getFragment()),
					Integer.parseInt(rule.head.get(selIndex).arguments[0])));
		}
		if (rs.next()) {
			rule.instances = new ArrayList<int[]>();
			rule.instances.add(new int[] { rs.getInt(1) });
		}
		// clean up
		rs.close();
		stmt.close();
	}

	/**
	 * True only when no head argument is a variable and the body is empty.
	 */
	private boolean isGroundFact(LogicalRule rule) {
		for (Literal atom : rule.head) {
			for (int i = 0; i < atom.arguments.length; i++) {
				if (atom.arguments[i].startsWith("?")) {
					return false;
				}
			}
		}
		if (rule.body.size() == 0) {
			// fact
			return true;
		}
		return false;
	}

	/**
	 * If the stat row named assertions is missing the count stays 0, so doWork gives no assertion
	 * a degree.
	 */
	private int getOriginalAssertions() throws SQLException {
		// find how many ABox assertions in the original ontology
		int count = 0;
		Statement stmt = databaseHandler.createStatement(false);
		ResultSet rs = stmt.executeQuery("select number from stat where name='assertions'");
		if (rs.next()) {
			count = rs.getInt(1);
		}
		// clean up
		rs.close();
		stmt.close();
		return count;
	}

}
