/*
 * Finds, for each OWL axiom, which example ids of the hierarchy input are absent from a least
 * model built without the rules that come from that axiom. doWork connects to a database and
 * handles each rule in one of two ways: a ground fact becomes a single lookup, any other rule
 * becomes a composed SQL join. Every matching row is stored on its rule as an instance array,
 * holding the head id and then the body ids. After disconnecting, it runs a fixpoint over those
 * instances once per affected axiom. It outputs one row per axiom (number, text, dropped ids,
 * count) and passes the hierarchy through unchanged.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.IntArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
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

public class ImpactOnHierarchyGenerator extends Operator {

	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);
	
	private InputPort ruleListInput = getInputPorts().createPort("rules", LogicalRuleList.class);
	
	private InputPort exampleSetInput = (InputPort) getInputPorts().createPort("hierarchy");
	
	private OutputPort exampleSetOutput = (OutputPort) getOutputPorts().createPort("impacts");
	
	private OutputPort originalOutput = (OutputPort) getOutputPorts().createPort("hierarchy");
	
	/**
	 * Set by doWork before any rule is processed and disconnected after the last one, so
	 * processRule and processFact may only run inside that window.
	 */
	private DatabaseHandler databaseHandler;
	
	public ImpactOnHierarchyGenerator(OperatorDescription description) {
		super(description);
		// The declared attributes must keep the same names, types and order as the table that
		// doWork builds (id, axiom, drops, cardinality), or the metadata will disagree with the
		// delivered data.
		this.getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutput) {
			@Override
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				metaData.addAttribute(new AttributeMetaData("id", Ontology.INTEGER));
				metaData.addAttribute(new AttributeMetaData("axiom", Ontology.STRING));
				metaData.addAttribute(new AttributeMetaData("drops", Ontology.STRING));
				metaData.addAttribute(new AttributeMetaData("cardinality", Ontology.INTEGER));
				return metaData;
			}			
		});
		this.getTransformer().addPassThroughRule(exampleSetInput, originalOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		return types;
	}
	
	@Override
	public void doWork() throws OperatorException {
		OWLAxiomList axiomList = axiomListInput.getData(OWLAxiomList.class);
		LogicalRuleList ruleList = ruleListInput.getData(LogicalRuleList.class);
		ExampleSet inputSet = exampleSetInput.getData(ExampleSet.class);
		try {
			databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
			try {
				for(LogicalRule rule: ruleList.getRules()) {
					// Ground facts are checked before SQL rules. Rules with an empty head, or whose SQL
					// cannot be composed, are ignored.
					if (rule.head.size() > 0 && isGroundFact(rule)) {
						processFact(rule, ruleList.getPredicateTriggers());
					} else if (rule.head.size() > 0 && (rule.sql = composeSQL(rule)) != null) {
						processRule(rule, rule.sql, ruleList.getPredicateTriggers());
					}
				}
			} finally {
				// Runs even when a query throws, so the connection is released before the
				// SQLException is rethrown as an OperatorException.
				databaseHandler.disconnect();
			}
		} catch(SQLException e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		// computeLeastModel treats any id at or below this count as always holding.
		int numAtomic = countAtomicConcepts(ruleList.getRules());
		Attribute idAttr = AttributeFactory.createAttribute("id", Ontology.INTEGER);
		Attribute axiomAttr = AttributeFactory.createAttribute("axiom", Ontology.STRING);
		Attribute dropsAttr = AttributeFactory.createAttribute("drops", Ontology.STRING);
		Attribute sizeAttr = AttributeFactory.createAttribute("cardinality", Ontology.INTEGER);
		MemoryExampleTable table = new MemoryExampleTable(new Attribute[] {idAttr, axiomAttr, dropsAttr, sizeAttr});
		for(int i=0; i<axiomList.size(); i++) {
			int[] row = new int[4];
			// Axioms are numbered from 1 in list order.
			row[0] = i+1;
			row[1] = axiomAttr.getMapping().mapString(axiomList.getAxiomAsString(i));
			// If none of the axiom's rules produced instances, it cannot change the model, so it
			// gets "{}" and 0 without a fixpoint run.
			if (canAlterLeastModel(ruleList.getRules(), axiomList.getAxiom(i))) {
				checkForStop();
				Set<Integer> model = computeLeastModel(ruleList.getRules(), axiomList.getAxiom(i), numAtomic);
				List<Integer> drops = new ArrayList<Integer>();
				// Each hierarchy example whose id is not in the model is listed in the set's
				// iteration order. For example, missing ids 3, 7 and 9 give "{3,7,9}" with
				// cardinality 3.
				for(Example example: inputSet) {
					int id = (int) example.getId();
					if (!model.contains(id))
						drops.add(id);
				}
				StringBuffer strBuf = new StringBuffer("{");
				for(int j=0; j<drops.size(); j++) {
					if (j>0) strBuf.append(',');
					strBuf.append(drops.get(j));
				}
				strBuf.append('}');
				row[2] = dropsAttr.getMapping().mapString(strBuf.toString());
				row[3] = drops.size();
			} else {
				row[2] = dropsAttr.getMapping().mapString("{}");
				row[3] = 0;
			}
			table.addDataRow(new IntArrayDataRow(row));
		}
		exampleSetOutput.deliver(table.createExampleSet(null, null, idAttr));
		originalOutput.deliver(inputSet);
	}
	
	/**
	 * Counts distinct names of unary predicates across every head and body, skipping names under
	 * the tested prefix. Repeated names collapse in the TreeSet.
	 */
	private int countAtomicConcepts(List<LogicalRule> rules) {
		Set<String> atomicSet = new TreeSet<String>();
		for(LogicalRule rule: rules) {
			for(Literal atom: rule.head) {
				if (atom.arguments.length == 1 && !atom.predicate.toString().startsWith("http://localhost/newatomic#"))
					atomicSet.add(atom.predicate.toString());
			}
			for(Literal atom: rule.body) {
				if (atom.arguments.length == 1 && !atom.predicate.toString().startsWith("http://localhost/newatomic#"))
					atomicSet.add(atom.predicate.toString());
			}
		}
		return atomicSet.size();
	}
	
	/**
	 * Repeats passes over every rule not originating from the axiom until a pass adds nothing, so
	 * the result depends only on reachability, not on rule order. Ids at or below numAtomic are
	 * never added. Example with numAtomic=3 and instances [5,2,4] and [4,1]: in pass one, [5,2,4]
	 * fails on 4 while [4,1] adds 4. Pass two adds 5, and pass three changes nothing and ends the
	 * loop.
	 */
	private Set<Integer> computeLeastModel(List<LogicalRule> rules, OWLAxiom axiom, int numAtomic) {
		Set<Integer> model = new TreeSet<Integer>();
		int size = -1;
		while (model.size() > size) {
			size = model.size();
			for(LogicalRule rule: rules) {
				if (rule.origin != axiom && rule.instances != null) {
					for(int[] instance: rule.instances) {
						if (instance[0]>numAtomic && !model.contains(instance[0])) {
							int k = instance.length-1;
							// Scans body ids from the last one down to index 1. k reaches 0 only
							// if each id is at most numAtomic or already in the model; a
							// one-element instance passes at once.
							while (k>0 && (instance[k]<=numAtomic || model.contains(instance[k])))
								k--;
							if (k==0)
								model.add(instance[0]);
						}
					}
				}
			}
		}
		return model;
	}
	
	/**
	 * Origins are compared by reference, so only the exact axiom object attached to a rule counts.
	 */
	private boolean canAlterLeastModel(List<LogicalRule> rules, OWLAxiom axiom) {
		for(LogicalRule rule: rules) {
			if (rule.origin == axiom && rule.instances != null)
				return true;
		}
		return false;
	}
	
	/**
	 * Builds a select over the real body atoms, each aliased bI, and left-joins each head atom as
	 * hI. Example: head A(?x) with body B(?x,?y), C(?y) gives "select distinct h0.id as hid0,
	 * b0.id as bid0, b1.id as bid1 from `B` b0 cross join `C` b1 left join `A` h0 on h0.C0=b0.C0
	 * where b1.C0=b0.C1".
	 */
	private String composeSQL(LogicalRule rule) {
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer condBuf = new StringBuffer();
		Map<String, Integer> varBind = new TreeMap<String, Integer>();
		for(int i=0; i<rule.body.size(); i++) {
			// A body atom with id at or below zero becomes a filter, not a joined table. Its first
			// argument, and a variable second argument, must be bound by an earlier body atom, or
			// the rule is rejected with null. A constant second argument gives a "<>" test and a
			// variable one gives a "<" test.
			if (rule.body.get(i).id<=0) {
				Integer bind = varBind.get(rule.body.get(i).arguments[0]);
				if (bind == null) {
					System.out.printf("%s should appear earlier.%n", rule.body.get(i).arguments[0]);
					return null;
				} else {
					int v = bind;
					int k = -1;
					Integer bind2;
					if (rule.body.get(i).arguments[1].startsWith("?")) {
						bind2 = varBind.get(rule.body.get(i).arguments[1]);
						if (bind2 == null) {
							System.out.printf("%s should appear earlier.%n", rule.body.get(i).arguments[1]);
							return null;
						} else {
							k = bind2;
						}
					} else {
						bind2 = null;
						k = Integer.parseInt(rule.body.get(i).arguments[1]);
					}
					if (condBuf.length()==0)
						condBuf.append(" where ");
					else
						condBuf.append(" and ");
					if (bind2 == null)
						condBuf.append(String.format("b%d.%s<>%d", bind_atom(v), bind_type(v), k));
					else
						condBuf.append(String.format("b%d.%s<b%d.%s", bind_atom(v), bind_type(v), bind_atom(k), bind_type(k)));
					continue;
				}
			}
			// The first occurrence of a variable records the column that holds it. Each later
			// occurrence adds an equality against that column.
			if (rule.body.get(i).arguments[0].startsWith("?")) {
				Integer bind = varBind.get(rule.body.get(i).arguments[0]);
				if (bind != null) {
					int v = bind;
					if (condBuf.length()==0)
						condBuf.append(" where ");
					else
						condBuf.append(" and ");
					condBuf.append(String.format("b%d.C0=b%d.%s", i, bind_atom(v), bind_type(v)));
				} else {
					int v = make_bind(i, 0);
					varBind.put(rule.body.get(i).arguments[0], v);
				}
			} else {
				if (condBuf.length()==0)
					condBuf.append(" where ");
				else
					condBuf.append(" and ");
				// Constant arguments must parse as integers, otherwise a NumberFormatException
				// escapes from composeSQL.
				condBuf.append(String.format("b%d.C0=%d", i, Integer.parseInt(rule.body.get(i).arguments[0])));
			}
			if (rule.body.get(i).arguments.length>1) {
				if (rule.body.get(i).arguments[1].startsWith("?")) {
					Integer bind = varBind.get(rule.body.get(i).arguments[1]);
					if (bind != null) {
						int v = bind;
						if (condBuf.length()==0)
							condBuf.append(" where ");
						else
							condBuf.append(" and ");
						condBuf.append(String.format("b%d.C1=b%d.%s", i, bind_atom(v), bind_type(v)));
					} else {
						int v = make_bind(i, 1);
						varBind.put(rule.body.get(i).arguments[1], v);
					}
				} else {
					if (condBuf.length()==0)
						condBuf.append(" where ");
					else
						condBuf.append(" and ");
					condBuf.append(String.format("b%d.C1=%d", i, Integer.parseInt(rule.body.get(i).arguments[1])));
				}
			}
		}
		Set<String> variables = new TreeSet<String>();
		for(int i=0; i<rule.head.size(); i++) {
			if (sqlBuf.length()==0)
				sqlBuf.append(String.format("select distinct h%d.id as hid%d",i,i));
			else
				sqlBuf.append(String.format(", h%d.id as hid%d",i,i));
			for(int j=0; j<rule.head.get(i).arguments.length; j++) {
				if (rule.head.get(i).arguments[j].startsWith("?"))
					variables.add(rule.head.get(i).arguments[j]);
			}
		}
		for(int i=0; i<rule.body.size(); i++) {
			if (rule.body.get(i).id>0)
				sqlBuf.append(String.format(", b%d.id as bid%d", i, i));;
		}
		// Head variables that the body does not bind get extra aliases numbered from body.size()
		// upward. This keeps them apart from body aliases even where filter atoms left gaps, and
		// they range over the individual table.
		int count = rule.body.size();
		Map<String, Integer> unboundVarMap = new TreeMap<String, Integer>();
		for(String var: variables) {
			if (!varBind.containsKey(var)) {
				unboundVarMap.put(var, count);
				count++;
			}
		}
		boolean hasFrom = false;
		// The first real body atom opens the from clause and the rest are cross-joined, with the
		// join conditions collected in condBuf.
		for(int i=0; i<rule.body.size(); i++) {
			if (rule.body.get(i).id>0) {
				if (hasFrom)
					sqlBuf.append(String.format(" cross join %s b%d", quoteIdentifier(rule.body.get(i).predicate.getFragment()), i));
				else {
					sqlBuf.append(String.format(" from %s b%d", quoteIdentifier(rule.body.get(i).predicate.getFragment()), i));
					hasFrom = true;
				}
			}
		}
		for(int i=rule.body.size(); i<count; i++) {
			if (hasFrom)
				sqlBuf.append(String.format(" cross join `individual` b%d", i));
			else {
				sqlBuf.append(String.format(" from `individual` b%d", i));
				hasFrom = true;
			}
		}
		// Left joins keep body matches whose head fact is absent. The hid column is then NULL, and
		// processRule reads it as 0.
		for(int i = 0; i<rule.head.size(); i++) {
			sqlBuf.append(String.format(" left join %s h%d on ", quoteIdentifier(rule.head.get(i).predicate.getFragment()), i));
			if (rule.head.get(i).arguments[0].startsWith("?")) {
				Integer bind = varBind.get(rule.head.get(i).arguments[0]);
				if (bind != null) {
					int v = bind;
					sqlBuf.append(String.format("h%d.C0=b%d.%s", i, bind_atom(v), bind_type(v)));
				} else {
					int k = unboundVarMap.get(rule.head.get(i).arguments[0]);
					sqlBuf.append(String.format("h%d.C0=b%d.id", i, k));
				}
			} else
				sqlBuf.append(String.format("h%d.C0=%d", i, Integer.parseInt(rule.head.get(i).arguments[0])));
			if (rule.head.get(i).arguments.length>1) {
				if (rule.head.get(i).arguments[1].startsWith("?")) {
					Integer bind = varBind.get(rule.head.get(i).arguments[1]);
					if (bind != null) {
						int v = bind;
						sqlBuf.append(String.format(" and h%d.C1=b%d.%s", i, bind_atom(v), bind_type(v)));
					} else {
						int k = unboundVarMap.get(rule.head.get(i).arguments[1]);
						sqlBuf.append(String.format(" and h%d.C1=b%d.id", i, k));
					}
				} else
					sqlBuf.append(String.format(" and h%d.C1=%d", i, Integer.parseInt(rule.head.get(i).arguments[1])));
			}
		}
		sqlBuf.append(condBuf.toString());
		return sqlBuf.toString();
	}
	
	// A binding encodes the body atom index and the argument position (C0 or C1) in one int.
	private int make_bind(int atomIndex, int argPosition) {
		// Example: atom 3 at position 1 encodes to 7; bind_atom(7)=3 and bind_type(7)="C1".
		return atomIndex*2+argPosition;
	}
	
	private String bind_type(int binding) {
		return (binding % 2 == 0) ? "C0" : "C1";
	}
	
	private int bind_atom(int binding) {
		return binding / 2;
	}
	
	private String quoteIdentifier(String name) {
		// Doubling embedded backticks keeps a fragment that contains one inside the quoted
		// identifier.
		return "`" + name.replace("`", "``") + "`";
	}

	private void processRule(LogicalRule rule, String sql, Map<Integer, int[]> predTriggers) throws SQLException {
		int selIndex = 0;
		// Selects the head atom whose trigger pair is smallest, comparing the first entry and then
		// the second. On a tie the earlier atom stays selected.
		if (rule.head.size() > 1) {
			int[] optData = predTriggers.get(rule.head.get(0).id);
			for(int i=1; i<rule.head.size(); i++) {
				int[] data = predTriggers.get(rule.head.get(i).id);
				if (data[0] < optData[0] || (data[0] == optData[0] && data[1] < optData[1])) {
					selIndex = i;
					optData = data;
				}
			}
		}
		// Only body atoms with a positive id have a bid column, so only they take a slot in the
		// instance.
		int bodySize = 0;
		for(int i=0; i<rule.body.size(); i++)
			if (rule.body.get(i).id>0)
				bodySize++;
		Statement stmt = databaseHandler.createStatement(false);
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			int headId = rs.getInt("hid"+selIndex);
			// getInt returns 0 for NULL, so a missing selected head falls back to the first other
			// head with a positive id. Rows with no positive head id are discarded.
			if (headId<=0) {
				for(int i=0; i<rule.head.size(); i++) {
					if (i==selIndex) continue; 
					if (rs.getInt("hid"+i)>0) {
						headId = rs.getInt("hid"+i);
						break;
					}
				}
			}
			if (headId >0) {
				// Created lazily, so a rule with no usable rows keeps null instances and is
				// skipped by canAlterLeastModel and computeLeastModel.
				if (rule.instances == null)
					rule.instances = new ArrayList<int[]>();
				// Holds the head id first, then the ids of the real body atoms in body order,
				// which is the layout computeLeastModel scans.
				int[] instance = new int[1+bodySize];
				instance[0] = headId;
				int k = 1;
				for(int i=0; i<rule.body.size(); i++) {
					if (rule.body.get(i).id>0) {
						instance[k++] = rs.getInt("bid"+i);
					}
				}
				rule.instances.add(instance);
			}
		}
		rs.close();
		stmt.close();
	}
	
	private void processFact(LogicalRule rule, Map<Integer, int[]> predTriggers) throws SQLException {
		// Uses the same head selection as processRule.
		int selIndex = 0;
		if (rule.head.size() > 1) {
			int[] optData = predTriggers.get(rule.head.get(0).id);
			for(int i=1; i<rule.head.size(); i++) {
				int[] data = predTriggers.get(rule.head.get(i).id);
				if (data[0] < optData[0] || (data[0] == optData[0] && data[1] < optData[1])) {
					selIndex = i;
					optData = data;
				}
			}
		}
		Statement stmt = databaseHandler.createStatement(false);
		ResultSet rs;
		// Only the selected head atom is looked up. Two arguments match both columns, otherwise
		// only C0 is matched. Only the first returned row is kept.
		if (rule.head.get(selIndex).arguments.length == 2)
			rs = stmt.executeQuery(String.format("select id from %s where C0=%d and C1=%d",
					quoteIdentifier(rule.head.get(selIndex).predicate.getFragment()), Integer.parseInt(rule.head.get(selIndex).arguments[0]), Integer.parseInt(rule.head.get(selIndex).arguments[1])));
		else
			rs = stmt.executeQuery(String.format("select id from %s where C0=%d",
					quoteIdentifier(rule.head.get(selIndex).predicate.getFragment()), Integer.parseInt(rule.head.get(selIndex).arguments[0])));
		if (rs.next()) {
			rule.instances = new ArrayList<int[]>();
			// An instance without body ids, so computeLeastModel adds it whenever its id exceeds
			// numAtomic. This replaces any earlier instances on the rule.
			rule.instances.add(new int[] {rs.getInt(1)});
		}
		rs.close();
		stmt.close();
	}
	
	/**
	 * A ground fact has no variable in any head argument and an empty body. A variable-free head
	 * with a body still goes through composeSQL.
	 */
	private boolean isGroundFact(LogicalRule rule) {
		for(Literal atom: rule.head) {
			for(int i=0; i<atom.arguments.length; i++) {
				if (atom.arguments[i].startsWith("?"))
					return false;
			}
		}
		if (rule.body.size()==0) 
			return true;
		else
			return false;
	}
}
