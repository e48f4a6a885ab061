/*
 * Derives new ABox facts from rules by running them as MySQL queries, then adds the facts to an
 * incoming OWL axiom list. The unlabeled input document holds the rules, one per line. Labeled
 * documents hold regex "pattern=>replacement" lists that _match_ atoms refer to. setupAllGroups
 * numbers the predicates and setupAllPredicates builds one table per predicate plus a node-name
 * table. Each rule, in document order, is compiled by setupSQLStatement and applied by
 * executeSQLStatement, and rewriteAssertions merges nodes after each run of _to_ rules.
 * populateOntology turns the table rows into OWL assertions, and the temp file and tables are
 * dropped afterwards.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.DefiniteRule;
import com.solrevex.operator.owl.FileUtils;
import com.solrevex.operator.owl.IntArrayComparator;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.owl.RuleAtom;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataProperty;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLPropertyRange;

/**
 * Per-run state lives in instance fields; doWork rebuilds groupMap, startIndices, predMaps and the
 * counters, and setupAllGroups rebuilds isBinary, before any rule runs.
 */
public class ABoxGenerateOperator extends Operator {

	private InputPort outListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);
	/**
	 * Extendable port group; every connected document is read, and its label decides whether it
	 * supplies rules or a regex list.
	 */
	private InputPortExtender documentPorts = new InputPortExtender("documents", getInputPorts());
	private OutputPort outListOutput = getOutputPorts().createPort("axioms");	
	
	/**
	 * Scratch file shared by every bulk load; each writer reopens it, which truncates whatever the
	 * previous step left there.
	 */
	private static final String TEMP_FILE = "aboxgen.tmp";
	/**
	 * Head predicates with this prefix get string-valued TTABLE tables, are filled by regex
	 * matching and are never turned into axioms.
	 */
	private static final String TEMP_PREFIX = "tmp_";
	private static final String MATCH_PREFIX = "_match_";
	private static final String NAME_PRED_NAME = "_name_";
	private static final String TO_PRED_NAME = "_to_";
	/**
	 * Fixed ids for the built-in predicates sit at zero or below, while ordinary predicates are
	 * numbered from 1, so predId-1 indexes isBinary only for predId>0.
	 */
	private static final int NAME_PRED_ID = 0;
	private static final int TO_PRED_ID = -1;
	private static final int MATCH_PRED_ID = -2;
	/**
	 * Field selectors that getField turns into column names: node for unary tables, fnode/tnode
	 * for binary ones, or source_id/target_id for group tables.
	 */
	private static final int NODE_ID = 0;
	private static final int FNODE_ID = 1;
	private static final int TNODE_ID = 2;
	/**
	 * Lets a TreeSet<int[]> recognise an already-written node pair, because plain arrays would
	 * only compare by identity.
	 */
	private static final IntArrayComparator comparator = new IntArrayComparator();
	
	/**
	 * Unary predicate table; the unique node key makes LOAD DATA ... IGNORE drop a fact that is
	 * already present.
	 */
	private static final String CTABLE_STMT = "(id int not null, node int not null, is_new tinyint null, primary key (id), unique (node), index (is_new))";
	/**
	 * Binary predicate table, also used for _to_; the unique (fnode,tnode) key drops duplicate
	 * pairs on load, and the reversed key serves lookups by target.
	 */
	private static final String RTABLE_STMT = "(id int not null, fnode int not null, tnode int not null, is_new tinyint null, primary key (id), unique (fnode,tnode), unique (tnode,fnode), index (is_new))";
	/**
	 * Temporary-predicate table holding a node and a percent-encoded string, with no id column.
	 */
	private static final String TTABLE_STMT = "(fnode int not null, tnode varchar(255) not null, primary key (fnode,tnode), index (tnode))";
	
	private DatabaseHandler databaseHandler;
	
	/**
	 * Running id for rows loaded into main predicate tables; it is shared by all of them, so each
	 * new row's id differs from every earlier one in the run.
	 */
	private int numAssertions;
	/**
	 * Running id for rows in the _to_ table; it is not reset when _to_ is emptied, so ids keep
	 * growing.
	 */
	private int numToAssertions;
	/**
	 * Group name (the part before ':' in a predicate name) mapped to a group number starting at 1,
	 * in order of first appearance.
	 */
	private Map<String,Integer> groupMap;
	/**
	 * Offset added to each group's local node ids so nodes from different groups get distinct
	 * numbers; entry 0 stands for the main predicates and is 0.
	 */
	private int [] startIndices;
	/**
	 * Entry 0 maps main predicate names to their ids, and entry g maps group g's predicate names
	 * to the role ids read from that group's _1 table.
	 */
	private List<Map<String,Integer>> predMaps;
	/**
	 * Arity of each main predicate, indexed by predId-1; true when the predicate was seen with a
	 * second argument.
	 */
	private boolean [] isBinary;
	
	public ABoxGenerateOperator(OperatorDescription description) {
		super(description);
		documentPorts.start();
		// Passes the input axioms' metadata through to the output port.
		getTransformer().addPassThroughRule(outListInput, outListOutput);		
	}

	@Override
	public List<ParameterType> getParameterTypes() {		
		return DatabaseHandler.getConnectionParameterTypes(this);
	}
	
	@Override
	public void doWork() throws OperatorException {
		
		OWLAxiomList inList = outListInput.getData(OWLAxiomList.class);
		List<Document> documents = documentPorts.getData(Document.class, true);
		
		Document mainDoc = null;
		Map<String,Document> labelMap = new TreeMap<String,Document>();
		// Labeled documents are keyed by nominal label; if several documents are unlabeled, the
		// last one becomes the rule source.
		for (Document doc : documents) {
			if (doc.isLabeled()) {
				labelMap.put(doc.getNominalLabel(), doc);
			} else
				mainDoc = doc;
		}
		// Without a rule document the input list is forwarded unchanged.
		if (mainDoc==null) {
			System.err.println("There are no facts generated due to lack of generation rules.");
			outListOutput.deliver(inList);
			return;
		}
					
		String [] lines = mainDoc.getText().split("\n");
		
		List<DefiniteRule> rules = new ArrayList<DefiniteRule>();	
		// Lines starting with '#' are comments, and lines that DefiniteRule.parseString rejects
		// (null) are dropped.
		for (String line : lines) {
			if (line.startsWith("#")) {
				continue;
			}
            DefiniteRule rule = DefiniteRule.parseString(line);
            if (rule!=null)
        		rules.add(rule);
		}
		
		// groupMap must exist before setupAllGroups fills it, and its final size fixes the sizes
		// of startIndices and predMaps.
		groupMap = new TreeMap<String,Integer>();
		Map<String,Integer> mainPredMap = setupAllGroups(rules);
		// Sized groups+1 because group numbers start at 1 and slot 0 belongs to the main
		// predicates.
		startIndices = new int[groupMap.size()+1];
		predMaps = new ArrayList<Map<String,Integer>>(groupMap.size()+1);
		predMaps.add(mainPredMap);
		for (int i=0; i<groupMap.size(); i++)
			predMaps.add(new TreeMap<String,Integer>());
		
		try {
			databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
			
			// Needs both the connection and the isBinary array from setupAllGroups, since table
			// shapes depend on arity.
			setupAllPredicates(rules);
			
			numAssertions = 0;
			numToAssertions = 0;
			// Rules run strictly in document order, and each one reads the tables as earlier rules
			// left them, so reordering rules changes the result.
			for (int i=0; i<rules.size(); i++) {
				checkForStop();
				
				System.out.println(rules.get(i));
											
				setupSQLStatement(rules.get(i));
				System.out.println(rules.get(i).sql);
				
				executeSQLStatement(rules.get(i), labelMap);
				
				// The merge runs once per run of consecutive _to_ rules, after its last member:
				// for rules A, _to_, _to_, B it runs after the third rule. Every non-temporary
				// main predicate is then rewritten through the _to_ mapping.
				if (rules.get(i).head.predId==TO_PRED_ID && (i==rules.size()-1 || rules.get(i+1).head.predId !=TO_PRED_ID)) {
					for (Entry<String,Integer> entry : mainPredMap.entrySet())
						if (entry.getValue()>0 && !entry.getKey().startsWith(TEMP_PREFIX))
							rewriteAssertions(entry.getValue(), entry.getKey());
					Statement stmt = databaseHandler.createStatement(false);
					// Emptying _to_ keeps a later run of _to_ rules from reapplying mappings that
					// were already merged.
					stmt.execute(String.format("delete from %s",TO_PRED_NAME));
					stmt.close();
				}
			}			
					
			// A throwaway ontology holds the input axioms only so populateOntology can read data
			// property ranges; it is removed once the new axioms are built.
			OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
			OWLOntology ontology = manager.createOntology(inList.getOntologyIRI());
			manager.addAxioms(ontology, new HashSet<OWLAxiom>(inList.getAxioms()));
			List<OWLAxiom> newAxioms = populateOntology(manager, ontology);
			manager.removeOntology(ontology);
			
			// Output is the input axioms followed by the derived ones, keeping the input's
			// ontology IRI and renderer.
			OWLAxiomList outList = new OWLAxiomList();
			outList.setOntologyIRI(inList.getOntologyIRI());
			outList.getAxioms().addAll(inList.getAxioms());
			outList.getAxioms().addAll(newAxioms);
			outList.setRenderer(inList.getRenderer());
			outListOutput.deliver(outList);

			// Cleanup on success; after an exception the catch block removes the temporary file
			// and tables.
			FileUtils.delete(TEMP_FILE);
			
			dropAllTables();
			databaseHandler.disconnect();
		}
	    catch (Exception e) {
	e.printStackTrace();
	    	cleanupAfterFailure();
	    	throw new OperatorException(e.getMessage());
	    }
	}
	
	/**
	 * Each cleanup step has its own try, so a failing step does not skip the rest; a null handler
	 * means the connection was never made and there are no tables to drop.
	 */
	private void cleanupAfterFailure() {
		try {
			FileUtils.delete(TEMP_FILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (databaseHandler==null)
			return;
		try {
			dropAllTables();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			databaseHandler.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For every non-temporary main predicate, joins its table with _name_ and emits a name
	 * assertion for each subject. Binary rows also yield an object or data property assertion, and
	 * unary rows yield a class assertion. Rows whose node has no _name_ entry are filtered out by
	 * the join.
	 */
	private List<OWLAxiom> populateOntology(OWLOntologyManager manager, OWLOntology ontology) throws Exception {
		OWLDataFactory factory = manager.getOWLDataFactory();
		
		// Data property IRI mapped to its first datatype range in the ontology, falling back to
		// rdf:PlainLiteral; this decides whether a binary predicate becomes a data or an object
		// property.
		Map<String,OWLDatatype> ranges = new TreeMap<String,OWLDatatype>();
		for (OWLDataProperty property : ontology.getDataPropertiesInSignature()) {
			for (OWLPropertyRange range : property.getRanges(ontology))
				if (range instanceof OWLDatatype && !ranges.containsKey(property.getIRI().toString()))
					ranges.put(property.getIRI().toString(), (OWLDatatype)range);
			if (!ranges.containsKey(property.getIRI().toString()))
				ranges.put(property.getIRI().toString(), factory.getRDFPlainLiteral());
		}
		
		List<OWLAxiom> axioms = new ArrayList<OWLAxiom>();
		
		// Predicates, the "name" property and individuals are all minted under the ontology IRI
		// plus '#', with individuals named "Ind" followed by the node number.
		String base = ontology.getOntologyID().getOntologyIRI().toString()+"#";
		OWLDataProperty namep = factory.getOWLDataProperty(IRI.create(base+"name"));
		OWLDatatype namet = ranges.containsKey(base+"name") ? ranges.get(base+"name") : factory.getRDFPlainLiteral();
		
		Statement stmt = databaseHandler.createStatement(false);
		for (Entry<String,Integer> entry : predMaps.get(0).entrySet()) {
			 if (entry.getValue()>0 && !entry.getKey().startsWith(TEMP_PREFIX)) {
				 
				ResultSet rs;
				if (isBinary[entry.getValue()-1]) {
					// Binary case joins _name_ twice to fetch names for both ends; the columns are
					// source name, source id, target name and target id.
					rs = stmt.executeQuery(String.format("select r1.tnode,t.fnode,r2.tnode,t.tnode from %s t cross join %s r1 on r1.fnode=t.fnode cross join %s r2 on r2.fnode=t.tnode",
						quoteName(entry.getKey()), NAME_PRED_NAME, NAME_PRED_NAME));					
				} else {
					rs = stmt.executeQuery(String.format("select r.tnode,t.node from %s t cross join %s r on r.fnode=t.node",
						quoteName(entry.getKey()), NAME_PRED_NAME));				 
				}
				
				while (rs.next()) {
					// Stored names may be percent-encoded, so they are decoded before becoming
					// literals.
					String source = myDecode(rs.getBytes(1));
					int source_id = rs.getInt(2);
					OWLNamedIndividual s = factory.getOWLNamedIndividual(IRI.create(base+"Ind"+source_id));
					OWLLiteral sl = factory.getOWLLiteral(source, namet);
					axioms.add(factory.getOWLDataPropertyAssertionAxiom(namep, s, sl));
				
					if (isBinary[entry.getValue()-1]) {
						String target = myDecode(rs.getBytes(3));
						int target_id = rs.getInt(4);

						OWLDatatype dtype = ranges.get(base+entry.getKey());
						// A predicate with no datatype range becomes an object property, and its
						// target individual also receives its own name assertion.
						if (dtype==null) {
							OWLObjectProperty p = factory.getOWLObjectProperty(IRI.create(base+entry.getKey()));
							OWLNamedIndividual t = factory.getOWLNamedIndividual(IRI.create(base+"Ind"+target_id));
							axioms.add(factory.getOWLObjectPropertyAssertionAxiom(p, s, t));
							
							OWLLiteral tl = factory.getOWLLiteral(target, namet);
							axioms.add(factory.getOWLDataPropertyAssertionAxiom(namep, t, tl));
						} else {
							OWLDataProperty p = factory.getOWLDataProperty(IRI.create(base+entry.getKey()));
							// Integer-typed values are cut at the first '.', so a stored "42.0"
							// becomes the literal "42".
							if (dtype.isInteger()) {
								int ps = target.indexOf('.');
								if (ps>=0)
									target = target.substring(0, ps);
							}
							OWLLiteral t = factory.getOWLLiteral(target, dtype);
							axioms.add(factory.getOWLDataPropertyAssertionAxiom(p, s, t));
						}
					} else {
						OWLClass c = factory.getOWLClass(IRI.create(base+entry.getKey()));
						axioms.add(factory.getOWLClassAssertionAxiom(c, s));
					}
				}
				rs.close();
			}
		}
		stmt.close();
		return axioms;
	}
	
	@SuppressWarnings("resource")
	private void rewriteAssertions(int predId, String predName) throws Exception {
		Set<Integer> toDelete = new TreeSet<Integer>();
		Set<int[]> valueSet = new TreeSet<int[]>(comparator);
		Statement stmt = databaseHandler.createStatement(false);
		PrintStream out = new PrintStream(TEMP_FILE);
		
		if (isBinary[predId-1]) {
			// Source side: the rewritten pair is (rw.tnode, b.tnode). The left join to h finds an
			// existing row with that pair, and a JDBC null read by getInt becomes 0, meaning
			// absent.
			String sql = String.format("select b.id,h.id,rw.tnode,b.tnode from %s b cross join %s rw on b.fnode=rw.fnode left join %s h on h.fnode=rw.tnode and h.tnode=b.tnode",quoteName(predName), TO_PRED_NAME, quoteName(predName));
			System.out.println(sql);
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				toDelete.add(rs.getInt(1));
			
				// Only a missing rewritten pair is written, but the original row b is scheduled
				// for deletion either way.
				if (rs.getInt(2)==0) {
				    int [] nodes = new int[2];
					nodes[0] = rs.getInt(3);
					nodes[1] = rs.getInt(4);
					if (!valueSet.contains(nodes)) {
						valueSet.add(nodes);
						numAssertions++;
						out.print(numAssertions);
				        out.print('\t');
				        out.print(nodes[0]);
				        out.print('\t');
				        out.print(nodes[1]);
				        out.print("\t0\r\n");
					}
				}
			}
			rs.close();

			// Target side, the mirror of the first query: the pair becomes (b.fnode, rw.tnode).
			sql = String.format("select b.id,h.id,b.fnode,rw.tnode from %s b cross join %s rw on b.tnode=rw.fnode left join %s h on h.fnode=b.fnode and h.tnode=rw.tnode",quoteName(predName), TO_PRED_NAME, quoteName(predName));
			System.out.println(sql);
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				toDelete.add(rs.getInt(1));
			
				if (rs.getInt(2)==0) {
				    int [] nodes = new int[2];
					nodes[0] = rs.getInt(3);
					nodes[1] = rs.getInt(4);
					if (!valueSet.contains(nodes)) {
						valueSet.add(nodes);
						numAssertions++;
						out.print(numAssertions);
				        out.print('\t');
				        out.print(nodes[0]);
				        out.print('\t');
				        out.print(nodes[1]);
				        out.print("\t0\r\n");
					}
				}
			}
			rs.close();
			
		} else {

			// Unary case: the mapped node replaces b.node, with the second slot fixed at 0 so
			// valueSet can still deduplicate.
			String sql = String.format("select b.id,h.id,rw.tnode from %s b cross join %s rw on b.node=rw.fnode left join %s h on h.node=rw.tnode",quoteName(predName), TO_PRED_NAME, quoteName(predName));
			System.out.println(sql);
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				toDelete.add(rs.getInt(1));
			
				if (rs.getInt(2)==0) {
				    int [] nodes = new int[2];
					nodes[0] = rs.getInt(3);
					nodes[1] = 0;
					if (!valueSet.contains(nodes)) {
						valueSet.add(nodes);
						numAssertions++;
						out.print(numAssertions);
				        out.print('\t');
				        out.print(nodes[0]);
				        out.print("\t0\r\n");
					}
				}
			}
			rs.close();
			
		}
		
		out.close();
		
		System.out.printf("[%s]: ", predName);
		// Rewritten rows are loaded before the originals are deleted; IGNORE drops rows that clash
		// with the unique keys.
		stmt.execute(String.format("LOAD DATA LOCAL INFILE '%s' IGNORE INTO TABLE %s LINES TERMINATED BY '\r\n'",TEMP_FILE, quoteName(predName)));
		System.out.printf("added %d assertions and ", stmt.getUpdateCount());		
		
		// Ids to delete go through a fresh _temp_ table so one delete statement can remove them
		// all by id.
		stmt.execute("DROP TABLE IF EXISTS _temp_");
		stmt.execute("CREATE TABLE _temp_(id int not null, primary key (id))");
		
		out = new PrintStream(TEMP_FILE);
		for (Integer bid : toDelete)
        	out.print(bid + "\r\n");
		out.close();		
		
		stmt.execute(String.format("LOAD DATA LOCAL INFILE '%s' IGNORE INTO TABLE _temp_ LINES TERMINATED BY '\r\n'",TEMP_FILE));
		
		stmt.execute(String.format("delete from %s where id in (select id from _temp_ order by id)",quoteName(predName)));
		System.out.printf("deleted %d assertions.%n",stmt.getUpdateCount());

		stmt.close();
	}
	
	@SuppressWarnings("resource")
	private void executeSQLStatement(DefiniteRule rule, Map<String,Document> labelMap) throws Exception {
		Set<int[]> valueSet = null;
		Set<Integer> toDelete = null;
		List<Pattern> patterns = null;
		List<String> targets = null;
		if (rule.delete) {
			toDelete = new TreeSet<Integer>();
		} else if (rule.head.predName.startsWith(TEMP_PREFIX)) {
			patterns = new ArrayList<Pattern>();
			targets = new ArrayList<String>();
			for (RuleAtom atom : rule.bodyList) {
				// Uses only the first _match_ atom whose second argument matches the head's second
				// argument. The label is the predicate name without the prefix and its final
				// character, so "_match_zip_" selects the document labeled "zip".
				if (atom.predName.startsWith(MATCH_PREFIX) && rule.head.arg2.equals(atom.arg2)) {
					String label = atom.predName.substring(MATCH_PREFIX.length(), atom.predName.length()-1);
					Document doc = labelMap.get(label);
					if (doc!=null) {
						String [] lines = doc.getText().split("\n");
						for (String line : lines) {
							line = line.trim();
					        // Each line containing "=>" splits into a regex (left) and a
					        // replacement (right); other lines are ignored, and a missing document
					        // leaves both lists empty.
					        int ps = line.indexOf("=>");
					        if (ps>=0) {
					        	patterns.add(Pattern.compile(line.substring(0,ps)));
					        	targets.add(line.substring(ps+2));
					        }
						}
					}
					break;
				}
			}
		} else {
			valueSet = new TreeSet<int[]>(comparator);
		}

		Statement stmt = databaseHandler.createStatement(false);
		PrintStream out = new PrintStream(TEMP_FILE);
		try {
		ResultSet rs = stmt.executeQuery(rule.sql);
		while (rs.next()) {
			if (rule.delete) {
				int hid = rs.getInt("hid");
				// A row with hid 0 matched nothing in the head table, so there is nothing to
				// delete.
				if (hid>0) {
					toDelete.add(hid);
					out.print(hid);
					out.print("\r\n");
				}
			} else if (rule.head.predName.startsWith(TEMP_PREFIX)) {
				for (RuleAtom atom : rule.bodyList) {
					if (atom.predName.startsWith(MATCH_PREFIX) && rule.head.arg2.equals(atom.arg2)) {
						// Columns are read by the variable aliases the compiled select gives them.
						int fnode = rs.getInt(rule.head.arg1);
						String value = myDecode(rs.getBytes(atom.arg1));
						// Each regex must match the whole value, and every matching pattern writes
						// its own row; the result goes to bytes in GBK and is then
						// percent-encoded.
						for (int i=0; i<patterns.size(); i++) {
					        Matcher matcher = patterns.get(i).matcher(value);
							if (matcher.matches()) {
								out.print(fnode);
					    		out.print('\t');
								out.print(myEncode(matcher.replaceFirst(targets.get(i)).getBytes("GBK")));
								out.print("\r\n");
							}
						}
					}
				}				
			} else {
				int [] nodes = new int[2];
				nodes[0] = rs.getInt(rule.head.arg1);
				// Unary heads use 0 as the second slot so pairs stay comparable in valueSet.
				nodes[1] = rule.head.arg2==null ? 0 : rs.getInt(rule.head.arg2);
				// A _to_ fact mapping a node to itself is skipped.
				if (rule.head.predId==TO_PRED_ID && nodes[0]==nodes[1])
					continue;
				// Skips facts already in the head table (hid non-zero) and pairs already written
				// by this rule.
				if (rs.getInt("hid")!=0 || valueSet.contains(nodes))
					continue;
				valueSet.add(nodes);
			
				// _to_ rows and ordinary rows draw ids from separate counters; every row ends with
				// is_new set to 0.
				if (rule.head.predId==TO_PRED_ID) {
					numToAssertions++;
					out.print(numToAssertions);
				} else {
					numAssertions++;
					out.print(numAssertions);
				}
				out.print('\t');
				out.print(nodes[0]);
				if (rule.head.arg2!=null) {
					out.print('\t');
					out.print(nodes[1]);
				}
				out.print("\t0\r\n");
			}
		}
		rs.close();
		
		out.close();

		if (rule.delete) {
			stmt.execute("DROP TABLE IF EXISTS _temp_");
			stmt.execute("CREATE TABLE _temp_(id int not null, primary key (id))");
			stmt.execute(String.format("LOAD DATA LOCAL INFILE '%s' IGNORE INTO TABLE _temp_ LINES TERMINATED BY '\r\n'", TEMP_FILE));
			stmt.execute(String.format("delete from %s where id in (select id from _temp_ order by id)",quoteName(rule.head.predName)));
			System.out.printf("Deleted %d assertions.%n",stmt.getUpdateCount());			
		} else {
			stmt.execute(String.format("LOAD DATA LOCAL INFILE '%s' IGNORE INTO TABLE %s LINES TERMINATED BY '\r\n'", TEMP_FILE, quoteName(rule.head.predName)));
			if (rule.head.predName.startsWith(TEMP_PREFIX))
				System.out.printf("Added %d temporary assertions.%n",stmt.getUpdateCount());
			else
				System.out.printf("Added %d assertions.%n",stmt.getUpdateCount());
		}
		} finally {
			// Closing twice is harmless for PrintStream; this close covers the exception path.
			out.close();
			stmt.close();
		}
	}
	
	/**
	 * Compiles a rule body into one select: each variable's first occurrence supplies its column,
	 * and later occurrences become equality conditions against it. Example with p binary, q unary
	 * and r unary: body p(X,Y),q(Y) with head r(X) yields "select b0.fnode as X, b0.tnode as Y,
	 * h.id as hid from `p` b0 cross join `q` b1 on b1.node=b0.tnode left join `r` h on
	 * h.node=b0.fnode".
	 */
	private void setupSQLStatement(DefiniteRule rule) {
		Map<String,int []> varMap = new TreeMap<String,int []>();
		
		StringBuffer sqlBuf = new StringBuffer();
		for (int i=0; i<rule.bodyList.size(); i++) {

			// _match_ atoms produce no SQL; executeSQLStatement handles them with regexes instead.
			if (rule.bodyList.get(i).predId==MATCH_PRED_ID)
				continue;
			
			if (!varMap.containsKey(rule.bodyList.get(i).arg1)) {
				// Slot 0 is the predicate group, slot 1 the field kind and slot 2 the index of the
				// atom (alias b<i>) that first binds the variable.
				int [] data = new int[3];
				data[0] = rule.bodyList.get(i).predGroup;  
				// Group atoms and built-ins such as _name_ and _to_ always bind their first
				// argument through fnode/source_id, and only main unary predicates use node.
				if (data[0]>0)
					data[1] = FNODE_ID;
				else if (rule.bodyList.get(i).predId<=0)
					data[1] = FNODE_ID;
				else
					data[1] = isBinary[rule.bodyList.get(i).predId-1] ? FNODE_ID : NODE_ID;
				data[2] = i;
				varMap.put(rule.bodyList.get(i).arg1, data);
				if (sqlBuf.length()==0)
					sqlBuf.append(String.format("select b%d.%s as %s", i, getField(data), rule.bodyList.get(i).arg1));
				else
					sqlBuf.append(String.format(", b%d.%s as %s", i, getField(data), rule.bodyList.get(i).arg1));				
			}
			
			// Quoted arguments are constants, so they bind no variable.
			if (rule.bodyList.get(i).arg2!=null && !rule.bodyList.get(i).arg2.startsWith("\"") && !varMap.containsKey(rule.bodyList.get(i).arg2)) {
				int [] data = new int[3];
				data[0] = rule.bodyList.get(i).predGroup;  
				data[1] = TNODE_ID;
				data[2] = i;
				varMap.put(rule.bodyList.get(i).arg2, data);
				if (sqlBuf.length()==0)
					sqlBuf.append(String.format("select b%d.%s as %s", i, getField(data), rule.bodyList.get(i).arg2));
				else
					sqlBuf.append(String.format(", b%d.%s as %s", i, getField(data), rule.bodyList.get(i).arg2));				
			}
		}
		
		// hid is added only when the head has a table this query can left-join.
		if (rule.head.predGroup==0 && !rule.head.predName.startsWith(TEMP_PREFIX)) {
			sqlBuf.append(", h.id as hid");
		}
		
		// Tracks whether the current clause already has its keyword ("where" for the first atom,
		// "on" for a joined one), so the next condition is prefixed with "and" instead.
		boolean started = false;
		StringBuffer whereBuf = new StringBuffer();
		for (int i=0; i<rule.bodyList.size(); i++) {

			if (rule.bodyList.get(i).predId==MATCH_PRED_ID)
				continue;
			
			if (!started) {
				if (rule.bodyList.get(i).predGroup==0)
					sqlBuf.append(String.format(" from %s b%d", quoteName(rule.bodyList.get(i).predName), i));
				else {
					// Group predicates are read from the XXX_3 table of their group.
					int ps = rule.bodyList.get(i).predName.indexOf(':');
					// Group predicates are read from the group's _3 table, filtered by role id.
					sqlBuf.append(String.format(" from %s b%d", quoteName(rule.bodyList.get(i).predName.substring(0, ps)+"_3"), i));
					
					whereBuf.append(String.format(" where b%d.role_id=%d", i, rule.bodyList.get(i).predId));					
					started = true;
				}
						
				int [] data = new int[2];
				data[0] = rule.bodyList.get(i).predGroup;  
				if (data[0]>0)
					data[1] = FNODE_ID;
				else if (rule.bodyList.get(i).predId<=0)
					data[1] = FNODE_ID;
				else
					data[1] = isBinary[rule.bodyList.get(i).predId-1] ? FNODE_ID : NODE_ID;
				
				int [] mapData = varMap.get(rule.bodyList.get(i).arg1);
				// The first occurrence itself needs no condition; any other occurrence is equated
				// with the binding column.
				if (mapData[2]!=i || mapData[1]!=data[1]) {
					if (started)
						whereBuf.append(String.format(" and b%d.%s=b%d.%s", i, getField(data), mapData[2], getField(mapData)));
					else 
						whereBuf.append(String.format(" where b%d.%s=b%d.%s", i, getField(data), mapData[2], getField(mapData)));
					started = true;
				}
				
				if (rule.bodyList.get(i).arg2!=null) {
					if (rule.bodyList.get(i).arg2.startsWith("\"")) {
						String name = escapeValue(rule.bodyList.get(i).arg2.substring(1, rule.bodyList.get(i).arg2.length()-1));
						data[1] = TNODE_ID;
						if (started)
							whereBuf.append(String.format(" and b%d.%s='%s'", i, getField(data), name));
						else
							whereBuf.append(String.format(" where b%d.%s='%s'", i, getField(data), name));					
					} else {
						data[1] = TNODE_ID;
						mapData = varMap.get(rule.bodyList.get(i).arg2);
						if (mapData[2]!=i || mapData[1]!=data[1]) {
							if (started)
								whereBuf.append(String.format(" and b%d.%s=b%d.%s", i, getField(data), mapData[2], getField(mapData)));
							else
								whereBuf.append(String.format(" where b%d.%s=b%d.%s", i, getField(data), mapData[2], getField(mapData)));					
						}
					}
				}				
			} else {
				if (rule.bodyList.get(i).predGroup==0) {
					// For a main-table join, the flag is cleared so the first condition emits
					// "on"; with no shared variable or constant, the join stays a plain cross
					// product.
					started = false;
					sqlBuf.append(String.format(" cross join %s b%d", quoteName(rule.bodyList.get(i).predName), i));
				} else {
					int ps = rule.bodyList.get(i).predName.indexOf(':');
					sqlBuf.append(String.format(" cross join %s b%d", quoteName(rule.bodyList.get(i).predName.substring(0, ps)+"_3"), i));
					sqlBuf.append(String.format(" on b%d.role_id=%d", i, rule.bodyList.get(i).predId));					
				}
				int [] data = new int[2];
				data[0] = rule.bodyList.get(i).predGroup;  
				if (data[0]>0)
					data[1] = FNODE_ID;
				else if (rule.bodyList.get(i).predId<=0)
					data[1] = FNODE_ID;
				else
					data[1] = isBinary[rule.bodyList.get(i).predId-1] ? FNODE_ID : NODE_ID;
				int [] mapData = varMap.get(rule.bodyList.get(i).arg1);
				if (mapData[2]!=i || mapData[1]!=data[1]) {
					if (started)
						sqlBuf.append(String.format(" and b%d.%s=b%d.%s", i, getField(data), mapData[2], getField(mapData)));
					else 
						sqlBuf.append(String.format(" on b%d.%s=b%d.%s", i, getField(data), mapData[2], getField(mapData)));
					started = true;
				}
				data[1] = TNODE_ID;
				
				if (rule.bodyList.get(i).arg2!=null) {
					if (rule.bodyList.get(i).arg2.startsWith("\"")) {
						String name = escapeValue(rule.bodyList.get(i).arg2.substring(1, rule.bodyList.get(i).arg2.length()-1));
						if (started)
							sqlBuf.append(String.format(" and b%d.%s='%s'", i, getField(data), name));
						else
							sqlBuf.append(String.format(" on b%d.%s='%s'", i, getField(data), name));					
					} else {
						mapData = varMap.get(rule.bodyList.get(i).arg2);
						if (mapData[2]!=i || mapData[1]!=data[1]) {
							if (started)
								sqlBuf.append(String.format(" and b%d.%s=b%d.%s", i, getField(data), mapData[2], getField(mapData)));
							else
								sqlBuf.append(String.format(" on b%d.%s=b%d.%s", i, getField(data), mapData[2], getField(mapData)));					
						}
					}
				}
			}
			started = true;
		}
		
		// The left join finds an existing head fact with the same arguments; when there is none,
		// hid reads as 0.
		if (rule.head.predGroup==0 && !rule.head.predName.startsWith(TEMP_PREFIX)) {
			sqlBuf.append(String.format(" left join %s h", quoteName(rule.head.predName)));
			int [] data = new int[2];
			data[0] = 0;
			if (rule.head.predId<=0)
				data[1] = FNODE_ID;
			else
				data[1] = isBinary[rule.head.predId-1] ? FNODE_ID : NODE_ID;
			int [] mapData = varMap.get(rule.head.arg1);
			sqlBuf.append(String.format(" on h.%s=b%d.%s", getField(data), mapData[2], getField(mapData)));
			if (rule.head.arg2!=null) {
				if (rule.head.arg2.startsWith("\"")) {
					String name = escapeValue(rule.head.arg2.substring(1, rule.head.arg2.length()-1));
					data[1] = TNODE_ID;
					sqlBuf.append(String.format(" and h.%s='%s'", getField(data), name));
				} else {
					data[1] = TNODE_ID;
					mapData = varMap.get(rule.head.arg2);
					sqlBuf.append(String.format(" and h.%s=b%d.%s", getField(data), mapData[2], getField(mapData)));					
				}
			}
		}
		// Conditions from the first atom are appended last so that they follow all the joins.
		sqlBuf.append(whereBuf);
		
		rule.sql = sqlBuf.toString();
	}
	
	/**
	 * Turns (group, kind) into a column expression; group columns get the group's offset, e.g.
	 * with startIndices[2]=500 a source column reads "source_id+500".
	 */
	private String getField(int [] data) {
		if (data[0]==0) {
			if (data[1]==NODE_ID)
				return "node";
			else if (data[1]==FNODE_ID)
				return "fnode";
			else
				return "tnode";
		} else if (data[1]==FNODE_ID) {
			if (startIndices[data[0]]>0)
				return String.format("source_id+%d", startIndices[data[0]]);
			else
				return "source_id";
		} else {
			if (startIndices[data[0]]>0)
				return String.format("target_id+%d", startIndices[data[0]]);
			else
				return "target_id";
		}
	}
	
	private void dropAllTables() throws Exception {
		Statement stmt = databaseHandler.createStatement(false);
		stmt.execute("DROP TABLE IF EXISTS _temp_");
		stmt.execute(String.format("DROP TABLE IF EXISTS %s",NAME_PRED_NAME));
		stmt.execute(String.format("DROP TABLE IF EXISTS %s",TO_PRED_NAME));
		// Drops every main predicate table, temporary ones included.
		for (Entry<String,Integer> entry : predMaps.get(0).entrySet())
			if (entry.getValue()>0)
				stmt.execute(String.format("DROP TABLE IF EXISTS %s",quoteName(entry.getKey())));
		stmt.close();		
	}
	
	/**
	 * Builds _name_ from each group's _2 table, reads each group's predicate names from its _1
	 * table, recreates _to_ and one table per main predicate, and fills in role ids for group
	 * atoms. Any existing tables with these names are dropped first.
	 */
	private void setupAllPredicates(List<DefiniteRule> rules) throws Exception {
		Statement stmt = databaseHandler.createStatement(false);
		stmt.execute(String.format("DROP TABLE IF EXISTS %s",NAME_PRED_NAME));
		stmt.execute(String.format("CREATE TABLE %s(fnode int NOT NULL, tnode text, PRIMARY KEY (fnode))",NAME_PRED_NAME));
		
		PrintStream out = new PrintStream(TEMP_FILE);
		startIndices[0] = 0;
		int st=0;
		// Groups are visited in name order; each group's ids are shifted by the sum of earlier
		// groups' maximum ids. If group "a" has max id 120, id 5 of group "b" is stored as node
		// 125.
		for (Entry<String,Integer> entry : groupMap.entrySet()) {
			startIndices[entry.getValue()] = st;
			int maxId = 0;
			
		    // Names are written exactly as read, without encoding, into the tnode text column.
		    ResultSet rs = stmt.executeQuery(String.format("select id,name from %s", quoteName(entry.getKey()+"_2")));
		    while (rs.next()) {
		    	int id = rs.getInt(1);
		    	out.print(id+st);
	    		out.print('\t');
		    	out.print(rs.getString(2));
	    		out.print("\r\n");	    	
	    		if (id>maxId)
	    			maxId = id;
		    }
    		rs.close();
    		st+=maxId;
		    
	    	rs = stmt.executeQuery(String.format("select name,id from %s", quoteName(entry.getKey()+"_1")));
	    	while (rs.next())
	    		predMaps.get(entry.getValue()).put(myDecode(rs.getBytes(1)),rs.getInt(2));
	    	rs.close();
		}
		out.close();
		stmt.execute(String.format("LOAD DATA LOCAL INFILE '%s' IGNORE INTO TABLE %s LINES TERMINATED BY '\r\n'",TEMP_FILE, NAME_PRED_NAME));
		
		stmt.execute(String.format("DROP TABLE IF EXISTS %s",TO_PRED_NAME));
		stmt.execute(String.format("CREATE TABLE %s%s",TO_PRED_NAME, RTABLE_STMT));
		for (Entry<String,Integer> entry : predMaps.get(0).entrySet()) {
			stmt.execute(String.format("DROP TABLE IF EXISTS %s",quoteName(entry.getKey())));
			if (entry.getKey().startsWith(TEMP_PREFIX))
				stmt.execute(String.format("CREATE TABLE %s%s",quoteName(entry.getKey()), TTABLE_STMT));
			else if (isBinary[entry.getValue()-1])
				stmt.execute(String.format("CREATE TABLE %s%s",quoteName(entry.getKey()), RTABLE_STMT));
			else
				stmt.execute(String.format("CREATE TABLE %s%s",quoteName(entry.getKey()), CTABLE_STMT));
		}
		
		// A "group:pred" atom gets its role id from the part after ':' looked up in that group's
		// name map; a missing name is reported on stderr.
		for (DefiniteRule rule : rules) {
			
			int ps = rule.head.predName.indexOf(':');
	    	if (ps>=0) {		
		    	Integer id = predMaps.get(rule.head.predGroup).get(rule.head.predName.substring(ps+1));
		    	if (id==null)
		    		System.err.printf("Cannot find %s in Group %s(%d)%n",rule.head.predName.substring(ps+1),rule.head.predName.substring(0,ps),rule.head.predGroup);
		    	rule.head.predId = id.intValue();
			}
			
			if (rule.bodyList!=null) {
				for (int i=0; i<rule.bodyList.size(); i++) {
					
					ps = rule.bodyList.get(i).predName.indexOf(':');
			    	if (ps>=0) {		
					    Integer id = predMaps.get(rule.bodyList.get(i).predGroup).get(rule.bodyList.get(i).predName.substring(ps+1));
					    if (id==null)
					    	System.err.printf("Cannot find %s in Group %s(%d)%n",rule.bodyList.get(i).predName.substring(ps+1),rule.bodyList.get(i).predName.substring(0,ps),rule.bodyList.get(i).predGroup);
					    rule.bodyList.get(i).predId = id.intValue();
					}
				}
			}
		}
		stmt.close();		
	}
	
	// Quotes a table name as a MySQL identifier.
	private static String quoteName(String name) {
		return "`" + name.replace("`", "``") + "`";
	}
	
	// Escapes a value for use inside a single-quoted MySQL string literal.
	private static String escapeValue(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	// Percent-encodes every byte that is not printable ASCII, as well as '%', '&' and ','.
	private String myEncode(byte [] from) {
		StringBuffer strBuf = new StringBuffer();
		int i;
		for (i=0; i<from.length; i++) {
			// Signed bytes at or above 0x80 are negative and fail the range test, so every
			// non-ASCII byte is encoded, as are space and control bytes; e.g. 0xC4 becomes "%C4"
			// and ',' becomes "%2C".
			if (from[i]>32 && from[i]<127 && from[i]!='%' && from[i]!='&' && from[i]!=',')
				strBuf.append((char)from[i]);
			else {
				strBuf.append('%');
				// Masking with 0xFF turns a negative byte into its 0–255 value before hex
				// formatting.
				String strNum = Integer.toHexString(from[i]&0xFF).toUpperCase();
				if (strNum.length()==1)
					strBuf.append('0');
				strBuf.append(strNum);
			}
		}
		return strBuf.toString();
	}
	
	// Reverses myEncode; each "%XX" sequence becomes one byte.
	private String myDecode(byte [] from) {
		// A SQL NULL column comes back as the literal text "(NULL)".
		if (from==null) 
			return "(NULL)";
		byte [] to = new byte[from.length];
		int i,j;
		for (i=0, j=0; i<from.length;) {
			// A '%' in one of the last two positions is copied as is. Hex digits are read in upper
			// case only; a lower-case digit adds nothing to the byte.
			if (from[i]!='%' || i>=from.length-2)
				to[j++] = from[i++];
			else {
				if (from[i+1]>='0' && from[i+1]<='9')
					to[j] = (byte) ((from[i+1]-'0')<<4);
				else if (from[i+1]>='A' && from[i+1]<='F')
					to[j] = (byte) ((from[i+1]-'A'+10)<<4);				
				if (from[i+2]>='0' && from[i+2]<='9')
					to[j]+= from[i+2]-'0';
				else if (from[i+2]>='A' && from[i+2]<='F')
					to[j]+= from[i+2]-'A'+10;
				i+=3;
				j++;
			}
		}
		// Bytes are turned into a String with the platform default charset.
		return new String(to,0,j);
	}
	
	/**
	 * Assigns group numbers to "group:pred" names and ids to main predicates, both in first-seen
	 * order across heads and then bodies. Built-in names get fixed ids. It returns the main
	 * predicate map and sizes isBinary.
	 */
	private Map<String,Integer> setupAllGroups(List<DefiniteRule> rules) {
		Map<String,Integer> predMap = new TreeMap<String,Integer>();
		int groupId = 0;
		int predId = 0;
		for (DefiniteRule rule : rules) {
            int ps = rule.head.predName.indexOf(':');
            if (ps>=0) {
            	String name = rule.head.predName.substring(0,ps);
                Integer id = groupMap.get(name);
                if (id==null) {
                    groupId++;
                    groupMap.put(name, groupId);
                    rule.head.predGroup = groupId;
                } else
                    rule.head.predGroup = id;
            } else if (rule.head.predName.equals(NAME_PRED_NAME)) {
                rule.head.predGroup = 0;
                rule.head.predId = NAME_PRED_ID;
            } else if (rule.head.predName.equals(TO_PRED_NAME)) {
                rule.head.predGroup = 0;
                rule.head.predId = TO_PRED_ID;
            } else if (rule.head.predName.startsWith(MATCH_PREFIX)) {
                rule.head.predGroup = 0;
                rule.head.predId = MATCH_PRED_ID;
            } else {
                rule.head.predGroup = 0;
                Integer id = predMap.get(rule.head.predName);
                if (id==null) {
                    predId++;
                    predMap.put(rule.head.predName, predId);
                    rule.head.predId = predId;
                } else
                    rule.head.predId = id;
            }
            
            if (rule.bodyList!=null) {
    			for (int i=0; i<rule.bodyList.size(); i++) {
		            ps = rule.bodyList.get(i).predName.indexOf(':');
		            if (ps>=0) {
		            	String name = rule.bodyList.get(i).predName.substring(0,ps);
		                Integer id = groupMap.get(name);
		                if (id==null) {
		                    groupId++;
		                    groupMap.put(name, groupId);
		                    rule.bodyList.get(i).predGroup = groupId;
		                } else
		                    rule.bodyList.get(i).predGroup = id;
		            } else if (rule.bodyList.get(i).predName.equals(NAME_PRED_NAME)) {
		                rule.bodyList.get(i).predGroup = 0;
		                rule.bodyList.get(i).predId = NAME_PRED_ID;
		            } else if (rule.bodyList.get(i).predName.equals(TO_PRED_NAME)) {
		                rule.bodyList.get(i).predGroup = 0;
		                rule.bodyList.get(i).predId = TO_PRED_ID;
		            } else if (rule.bodyList.get(i).predName.startsWith(MATCH_PREFIX)) {
		                rule.bodyList.get(i).predGroup = 0;
		                rule.bodyList.get(i).predId = MATCH_PRED_ID;
		            } else {
		                rule.bodyList.get(i).predGroup = 0;
		                Integer id = predMap.get(rule.bodyList.get(i).predName);
		                if (id==null) {
		                    predId++;
		                    predMap.put(rule.bodyList.get(i).predName, predId);
		                    rule.bodyList.get(i).predId = predId;
		                } else
		                    rule.bodyList.get(i).predId = id;
		            }    					
				}			
            }
		}

        // Arity comes from whether an atom has a second argument; when a predicate appears with
        // both arities, the last occurrence decides.
        isBinary = new boolean[predId];
        for (DefiniteRule rule : rules) {
            if (rule.head.predGroup == 0 && rule.head.predId>0)
                isBinary[rule.head.predId-1] = rule.head.arg2!=null;
            for (int i=0; i<rule.bodyList.size(); i++) {
				if (rule.bodyList.get(i).predGroup==0 && rule.bodyList.get(i).predId>0)
					isBinary[rule.bodyList.get(i).predId-1] = rule.bodyList.get(i).arg2!=null;				
            }
        }
        
		return predMap;
	}
}
