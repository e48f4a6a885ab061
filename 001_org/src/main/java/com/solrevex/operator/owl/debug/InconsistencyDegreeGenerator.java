/*
 * Computes, for each TBox axiom in the input list and each original ABox assertion in a relational
 * database, how many minimal inconsistent subsets it belongs to, counted as the minimal conflict
 * sets a SatohDiagnosis subclass reports. Each rule is first turned into SQL, or a single lookup
 * for ground facts, and the matching row ids are stored in the rule's instances. Instances are
 * then grouped into partitions linked through headless rules, and each partition is searched
 * separately, with a forward-chaining check over its instances as the consistency test. The
 * per-partition arrays are fields, so the reasoner callbacks and the consistency check read the
 * same state. ABox degrees are written back to a database table, TBox degrees are delivered as an
 * example set, and both inputs are passed through unchanged.
 */
package com.solrevex.operator.owl.debug;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.IntArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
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

public class InconsistencyDegreeGenerator extends Operator {

	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);
	private InputPort ruleListInput = getInputPorts().createPort("rules", LogicalRuleList.class);
	
	private OutputPort exampleSetOutput = getOutputPorts().createPort("degrees");
	private OutputPort axiomListOutput = getOutputPorts().createPort("axioms");
	private OutputPort ruleListOutput = getOutputPorts().createPort("rules");
	
	/**
	 * Relative path, so the dump file is created in the process working directory and is the same
	 * name the load statement reads.
	 */
	private static final String TEMP_FILE = "dump.txt"; 
	
	/**
	 * Set at the start of doWork; it stays null if connecting fails, which disconnectQuietly
	 * checks.
	 */
	private DatabaseHandler databaseHandler;
	
	/**
	 * Per-partition state rebuilt for every partition: relatedLists[i] holds the instances of
	 * tboxAxioms[i], and aboxAxioms holds assertion ids. Reasoner index i below tboxAxioms.length
	 * is a TBox axiom; index tboxAxioms.length + j is aboxAxioms[j].
	 */
	private List<int[]> relatedLists[];
	private OWLAxiom tboxAxioms[];
	private int aboxAxioms[];
	
	@SuppressWarnings("deprecation")
	public InconsistencyDegreeGenerator(OperatorDescription description) {
		super(description);
		
		// Declares the id, axiom and degree columns of the output so the metadata matches the
		// table built at the end of doWork.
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
	
	/**
	 * Adds the database connection parameters that DatabaseHandler.getConnectedDatabaseHandler
	 * reads in doWork.
	 */
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		return types;
	}
	
    public void doWork() throws OperatorException {
    	OWLAxiomList axiomList = axiomListInput.getData(OWLAxiomList.class);
    	LogicalRuleList ruleList = ruleListInput.getData(LogicalRuleList.class);
    	
    	int numAssertions = 0;
    	
    	// Firstly, connect to the database.
    	try {
    		// Every failure after this point disconnects before rethrowing, so the connection is
    		// not left open.
    		databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
    		
    		// Assertion ids 1..numAssertions are original assertions, and larger ids are treated
    		// as derived ones; zero if the stat row is missing.
    		numAssertions = getOriginalAssertions();
    		
    		for (LogicalRule rule : ruleList.getRules()) {
        		// A rule with a head, variable-free head arguments and an empty body is looked up
        		// directly; every other rule goes through generated SQL, and is skipped when
        		// composeSQL returns null.
        		if (rule.head.size() > 0 && isGroundFact(rule)) {
        			processFact(rule, ruleList.getPredicateTriggers());
        		} else {
	        		String sql = composeSQL(rule);
	        		if (sql != null) {
	        			processRule(rule, sql, ruleList.getPredicateTriggers());
	        		}
        		}
	        }
    	} 
    	catch (SQLException e) {
    		e.printStackTrace();
    		disconnectQuietly();
    		throw new OperatorException(e.getMessage());
    	}
		
    	// Indexed by assertion id minus one, so assertion 5 is counted in aboxDegrees[4].
    	int aboxDegrees[] = new int[numAssertions];
    	// Maps each input axiom to {1-based position, degree}; the position later picks the axiom
    	// text for the output row.
    	Map<OWLAxiom, int[]> tboxMap = new TreeMap<OWLAxiom, int[]>();
    	for (int i = 0; i < axiomList.size(); i++) {
			OWLAxiom axiom = axiomList.getAxiom(i);
			tboxMap.put(axiom, new int[] {i + 1, 0});
		}
		
		// Partition the assertions by the rule instances connecting them.
		int ids[] = new int[countDifferentAssertions(ruleList.getRules())];
		// ids needs one slot per id up to the largest one in any instance, because partitionRules
		// indexes it with id - 1.
		partitionRules(ruleList.getRules(), ids);
		
		// Label 0 means an id was never reached from a headless rule, so it belongs to no
		// partition.
		Set<Integer> partitions = new TreeSet<Integer>();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] > 0) {
				partitions.add(ids[i]);
			}
		}
		System.out.println("Computed " + partitions.size() + " partitions.");
		
		try {
		// A stop raised here, or at the stop check after each search, is caught below, which
		// disconnects before rethrowing.
		for (int part : partitions) {
			checkForStop();
			
			Set<Integer> aboxSet = new TreeSet<Integer>();
			Map<OWLAxiom, List<int[]>> axiomMap = retrieveInPartition(part, ruleList.getRules(), aboxSet, ids, numAssertions);
			
			System.out.println("Deal with partition " + part + " with " + axiomMap.size() + 
					" TBox axioms and " + aboxSet.size() + " ABox axioms...");
			
			// Convert axioms.
    		tboxAxioms = new OWLAxiom[axiomMap.size()];
    		// Copied out of the TreeMap in iteration order, so tboxAxioms[i] and relatedLists[i]
    		// always describe the same axiom.
    		relatedLists = new List[axiomMap.size()];
    		int count = 0;
    		for (Map.Entry<OWLAxiom, List<int[]>> entry : axiomMap.entrySet()) {
    			tboxAxioms[count] = entry.getKey();
    			relatedLists[count] = entry.getValue();
    			count++;
    		}
    		
    		aboxAxioms = new int[aboxSet.size()];
    		count = 0;
    		for (int id : aboxSet) {
    			aboxAxioms[count++] = id;
    		}
			
			// No index is marked fixed; the array length sets the reasoner's index range to TBox
			// followed by ABox.
			boolean fixed[] = new boolean[tboxAxioms.length + aboxAxioms.length];
			// Once a stop is caught in findMaximalSuperset, aborted stays true and every callback
			// returns false, and no further degrees are counted.
			SatohDiagnosis reasoner = new SatohDiagnosis(fixed) {
				private boolean aborted = false;
				@Override
				public boolean handleDiagnosis(List<Integer> diag) {
					return !aborted;
				}

				@Override
				public boolean handleMinimalConflictSet(List<Integer> mcs) {
					if (!aborted) {
						for (int index : mcs) {
							// Axioms that came from rule origins but are not in the input list
							// give no tboxMap entry and are not counted.
							if (index < tboxAxioms.length) {
								int data[] = tboxMap.get(tboxAxioms[index]);
								if (data != null) {
									data[1]++;
								}
							} else {
								// aboxAxioms only holds ids up to numAssertions, so the id - 1
								// index stays inside aboxDegrees.
								aboxDegrees[aboxAxioms[index - tboxAxioms.length] - 1]++;
							}
						}
						System.out.println("Found " + getNumberOfMinimalConflictSets() + 
								" minimal inconsistent subsets.");
					}
					return !aborted;
				}
				
				// Converts a stop during the consistency check into the aborted flag and returns
				// false, since the override cannot throw ProcessStoppedException.
				@Override
				public boolean findMaximalSuperset(boolean flags[]) {
				    boolean found = false;
				    try {
				    	found = InconsistencyDegreeGenerator.this.findMaximalSuperset(flags);
				    } catch (ProcessStoppedException e) {
				    	aborted = true;
				    }
					return found;
				}
			};
			reasoner.execute();
			checkForStop();
		}
		} catch (ProcessStoppedException e) {
			// Closes the connection before rethrowing so a stopped process does not keep it open.
			disconnectQuietly();
			throw e;
		}
		
		try {
			// Degrees go to the database before disconnecting, because storing needs the open
			// connection.
			storeABoxDegrees(aboxDegrees);
			databaseHandler.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			disconnectQuietly();
			throw new OperatorException(e.getMessage());
		}
		
		// Now output.
		axiomListOutput.deliver(axiomList);
		// Inputs are delivered unchanged, matching the pass-through rules set in the constructor.
		ruleListOutput.deliver(ruleList);
		
		Attribute idAttr = AttributeFactory.createAttribute("id", Ontology.INTEGER);
		Attribute axiomAttr = AttributeFactory.createAttribute("axiom", Ontology.STRING);
		Attribute degreeAttr = AttributeFactory.createAttribute("degree", Ontology.INTEGER);
		// One row per input axiom in tboxMap order; the id column is the axiom's 1-based position
		// in the list.
		MemoryExampleTable table = new MemoryExampleTable(
				new Attribute[] {idAttr,axiomAttr,degreeAttr});
		for (Map.Entry<OWLAxiom, int[]> entry : tboxMap.entrySet()) {
			int row[] = new int[3];
			row[0] = entry.getValue()[0];
			// The nominal column stores the mapping index of the axiom text, read at position id -
			// 1.
			row[1] = axiomAttr.getMapping().mapString(axiomList.getAxiomAsString(row[0] - 1));
			row[2] = entry.getValue()[1];
			table.addDataRow(new IntArrayDataRow(row));
		}
		exampleSetOutput.deliver(table.createExampleSet(null, null, idAttr));
    }
    
    /**
     * Returns false if the axioms marked true in flags derive a conflict; otherwise it sets flags
     * for a subset of the unmarked axioms that keeps consistency and returns true. The model
     * starts with the marked ABox ids and is closed under the instances of the marked TBox axioms.
     */
    private boolean findMaximalSuperset(boolean flags[]) throws ProcessStoppedException {
    	Set<Integer> model = new TreeSet<Integer>();
    	
    	// See which ABox axioms exist.
    	for (int i = relatedLists.length; i < flags.length; i++) {
    		if (flags[i]) {
    			model.add(aboxAxioms[i - relatedLists.length]);
    		}
    	}
    	
    	// Initially check whether the existing TBox axioms can form an ABox.
    	boolean consistent = true;
    	// Repeats full passes until a pass adds no id, so a head derived late can still fire
    	// instances checked earlier in that pass; the loop also stops as soon as a conflict is
    	// found.
    	int size = -1;
    	while (consistent && model.size() > size) {
    		size = model.size();
    		for (int i = 0; i < relatedLists.length; i++) {
    			if (consistent && flags[i]) {
    				for (int instanceWithFlag[] : relatedLists[i]) {
    					// A head instance whose head is already in the model cannot add anything,
    					// so only constraints and instances with a missing head are tested.
    					if (instanceWithFlag[0] == 0 || !model.contains(instanceWithFlag[1])) {
    						// instanceWithFlag is {head count, head id, body ids...} for rules
    						// with a head and {0, body ids...} for headless ones, so body ids
    						// start at 2 or 1. A fact instance {1, h} has no body, so h is added
    						// whenever its axiom is marked.
    						int k = (instanceWithFlag[0] > 0) ? 2 : 1;
    						for (; k < instanceWithFlag.length; k++) {
    							if (!model.contains(instanceWithFlag[k])) {
    								break;
    							}
    						}
    						// k reaches the end only when every body id is in the model, i.e. the
    						// instance fires.
    						if (k == instanceWithFlag.length) {
    							// A headless instance that fires means the marked set is
    							// inconsistent.
    							if (instanceWithFlag[0] == 0) {
    								consistent = false;
    								break;
    							}
    							model.add(instanceWithFlag[1]);
    						}
    					}
    				}
    			}
    		}
    	}
    	model = null;
    	if (!consistent) {
    		return false;
    	}
    	
    	// The relaxation candidates are the unmarked indices, gathered in ascending order, which
    	// union relies on.
    	List<Integer> relaxation = new ArrayList<Integer>();
    	
    	// Find how many axioms are removed.
    	for (int i = 0; i < flags.length; i++) {
    		if (!flags[i]) {
    			relaxation.add(i);
    		}
    	}
    	
    	if (relaxation.size() > 0) {
    		// computeRelaxation returns indices that are consistent with the marked set when added
    		// together; setting them widens flags in place for the caller.
    		relaxation = computeRelaxation(flags, relaxation);
        	for (int index : relaxation) {
        		flags[index] = true;
        	}
            return true;
    	} else {
    		return true;
    	}
    }
    
    /**
     * Splits relax in halves to find which of its indices can be added to the true entries of
     * flags without a conflict, using the same closure as findMaximalSuperset on a copy. Example:
     * relax {3,5,7,9} clashes as a whole, so {3,5} is tested against flags, then {7,9} against
     * flags plus what {3,5} returned. An index is dropped only when it clashes alone against a
     * subset of the final set, and adding axioms only grows the model, so no dropped index can be
     * added back.
     */
    private List<Integer> computeRelaxation(boolean flags[], List<Integer> relax) throws ProcessStoppedException {
    	checkForStop();
    	
    	// A copy, so flags is never changed here; the caller owns it.
    	boolean flags1[] = flags.clone();
    	for (int index : relax) {
    		flags1[index] = true;
    	}
    	
    	Set<Integer> model = new TreeSet<Integer>();
    	
    	// See which ABox axioms exist.
    	for (int i = relatedLists.length; i < flags.length; i++) {
    		if (flags1[i]) {
    			model.add(aboxAxioms[i - relatedLists.length]);
    		}
    	}
    	
    	// Initially check whether the existing TBox axioms can form an ABox.
    	boolean consistent = true;
    	int size = -1;
    	while (consistent && model.size() > size) {
    		size = model.size();
    		for (int i = 0; i < relatedLists.length; i++) {
    			if (consistent && flags1[i]) {
    				for (int instanceWithFlag[] : relatedLists[i]) {
    					if (instanceWithFlag[0] == 0 || !model.contains(instanceWithFlag[1])) {
    						int k = (instanceWithFlag[0] > 0) ? 2 : 1;
    						for (; k < instanceWithFlag.length; k++) {
    							if (!model.contains(instanceWithFlag[k])) {
    								break;
    							}
    						}
    						if (k == instanceWithFlag.length) {
    							if (instanceWithFlag[0] == 0) {
    								consistent = false;
    								break;
    							}
    							model.add(instanceWithFlag[1]);
    						}
    					}
    				}
    			}
    		}
    	}
    	model = null;
    	if (consistent) {
        	return relax;
    	}
    	// A single index that still clashes cannot be added, so it is dropped.
    	if (relax.size() == 1) {
    		return new ArrayList<Integer>();
    	}
    	
    	// The first half is tested against the original flags only.
    	List<Integer> part1 = copy(relax, 0, relax.size() >> 1);
    	List<Integer> relax1 = computeRelaxation(flags, part1);
    	// Resets flags1 to flags plus the accepted first-half indices, so the second half is
    	// tested against what has been kept so far.
    	System.arraycopy(flags, 0, flags1, 0, flags.length);
    	for (int index : relax1) {
    		flags1[index] = true;
    	}
    	
    	List<Integer> part2 = copy(relax, relax.size() >> 1, relax.size());
    	List<Integer> relax2 = computeRelaxation(flags1, part2);
    	// Both halves keep ascending order, which union needs to merge them.
    	return union(relax1, relax2);
    }
    
    /**
     * Returns the elements at start up to end minus one as a new list; the source is not changed.
     */
    private List<Integer> copy(List<Integer> part, int start, int end) {
    	List<Integer> result = new ArrayList<Integer>();
    	for (int i = start; i < end; i++) {
    		result.add(part.get(i));
    	}
    	return result;
    }
    
    /**
     * Merges two ascending lists into one ascending list; a value in both lists is added once.
     * Example: {1,4} and {2,4,6} give {1,2,4,6}.
     */
    private List<Integer> union(List<Integer> part1, List<Integer> part2) {
    	List<Integer> result = new ArrayList<Integer>();
    	int i = 0, j = 0;
    	while (i < part1.size() && j < part2.size()) {
    		if (part1.get(i) < part2.get(j)) {
        		result.add(part1.get(i));
    			i++;
    		} else if (part1.get(i).intValue() == part2.get(j).intValue()) {
        		result.add(part1.get(i));
        		i++;
        		j++;
    		} else {
        		result.add(part2.get(j));
        		j++;
    		}
    	}
    	for (; i < part1.size(); i++) {
    		result.add(part1.get(i));
    	}
    	for (; j < part2.size(); j++) {
    		result.add(part2.get(j));
    	}
    	return result;
    }
    
    /**
     * Labels each id (slot id - 1 in ids) with a partition number, repeating passes until nothing
     * changes. A headless instance starts a partition if its first id has no label; a rule
     * instance joins one only when its head already has a label. Every id of a joined instance
     * takes the smallest label present. Example: headless {4,7} labels ids 4 and 7 with 1, and a
     * later instance {4,9,2} with head 4 then gives 9 and 2 label 1.
     */
    private void partitionRules(List<LogicalRule> rules, int ids[]) {
    	int k = 0;
    	boolean updated = true;
    	while (updated) {
    		updated = false;
    		for (LogicalRule rule : rules) {
        		if (rule.instances != null) {
        			for (int instance[] : rule.instances) {
        				if (instance.length > 0) {
        					boolean theSame = true;
        					// For rule instances the first element is the head id, so minId is the
        					// head's label.
        					int minId = ids[instance[0] - 1];
        					// Instances with a head but an unlabeled head id are left alone in
        					// this pass and may join on a later one.
        					if (rule.head.size() == 0 || minId > 0) {
		        				if (rule.head.size() == 0 && minId == 0) {
		        					k++;
		            				minId = ids[instance[0] - 1] = k;
		        				}
		        				// An unlabeled id gets a fresh label here that is immediately
		        				// replaced by minId below, but it marks the instance as not all
		        				// equal.
		        				for (int i = 1; i < instance.length; i++) {
		        					if (ids[instance[i] - 1] != minId) {
		        						theSame = false;
		        						if (ids[instance[i] - 1] == 0) {
		        							k++;
		        							ids[instance[i] - 1] = k;
		        						} else if (ids[instance[i] - 1] < minId) {
		        							minId = ids[instance[i] - 1];
		        						}
		        					}
		        				}
        					}
	        				// Any difference means labels moved, so another pass is needed to
	        				// spread the merged label.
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
    	}
    }
    
    /**
     * Groups the instances of partition part by their rule's origin axiom, each prefixed with the
     * rule's head count, and fills aboxSet with the ids in them that are original assertions.
     * Rules with the same origin share one list.
     */
    private Map<OWLAxiom, List<int[]>> retrieveInPartition(int part, List<LogicalRule> rules, Set<Integer> aboxSet, int[] ids, int numAssertions) {
    	Map<OWLAxiom, List<int[]>> axiomMap = new TreeMap<OWLAxiom, List<int[]>>();
    	for (LogicalRule rule : rules) {
    		// Rules without an origin still shape partitions but add no axiom to the search.
    		if (rule.instances != null && rule.origin != null) {
    			for (int instance[] : rule.instances) {
    				if (instance.length > 0 && ids[instance[0] - 1] == part) {
    					// Add this instance to the TBox axiom.
    					List<int[]> instances = axiomMap.get(rule.origin);
    					if (instances == null) {
    						instances = new ArrayList<int[]>();
    						axiomMap.put(rule.origin, instances);
    					}
    					int instanceWithFlag[] = new int[instance.length + 1];
    					// Only zero versus non-zero matters later: zero marks a headless instance.
    					instanceWithFlag[0] = rule.head.size();
    					System.arraycopy(instance, 0, instanceWithFlag, 1, instance.length);
    					
    					instances.add(instanceWithFlag);
    					
    					// Add related ABox axioms into a set.
    					for (int i = 0; i < instance.length; i++) {
    						// Derived ids above numAssertions are left to the closure and are
    						// never reasoner indices.
    						if (instance[i] <= numAssertions) {
    							aboxSet.add(instance[i]);
    						}
    					}
    				}
    			}
    		}
    	}
    	return axiomMap;
    }
    
    /**
     * Returns the largest id in any instance, or 0 when there is none, which sizes ids so id - 1
     * is always a valid index.
     */
    private int countDifferentAssertions(List<LogicalRule> rules) {
    	int maxId = 0;
    	for (LogicalRule rule : rules) {
    		if (rule.instances != null) {
    			for (int instance[] : rule.instances) {
    				for (int i = 0; i < instance.length; i++) {
    					if (instance[i] > maxId) {
    						maxId = instance[i];
    					}
    				}
    			}
    		}
    	}
    	return maxId;
    }
	
	/**
	 * Writes one tab-separated line per assertion (1-based id, degree) to a file in the working
	 * directory. It then replaces the inconsistency table and bulk-loads it with load data local
	 * infile, where ignore skips rows with a duplicate id. The file is deleted afterwards, also when
	 * a statement fails.
	 */
	private void storeABoxDegrees(int aboxDegrees[]) throws Exception {
		// Create a file.
    	PrintStream out = new PrintStream(TEMP_FILE);
    	for (int i = 0; i < aboxDegrees.length; i++) {
    		out.printf("%d\t%d\n", i + 1, aboxDegrees[i]);
    	}
    	out.close();
    	
    	Statement stmt = databaseHandler.createStatement(false);
    	try {
    	
    	// Drop table if exist.
		stmt.executeUpdate("drop table if exists `inconsistency`");
		// Create a table.
		stmt.executeUpdate("create table `inconsistency`(id int not null, degree int not null, primary key (id))");
		
		// Load data into the table.
		stmt.executeUpdate("load data local infile '" + TEMP_FILE + "' ignore into table `inconsistency`");
		
		} finally {
			stmt.close();
			FileUtils.delete(TEMP_FILE);
		}
	}
	
	/**
	 * Builds a select distinct over the body predicate tables (aliases b0, b1, …) that returns
	 * each body row id as bid<i> and each head row id as hid<i> through left joins. Returns null
	 * when a comparison uses a variable not bound earlier. Example: body P(?x,?y), Q(?y) with head
	 * R(?x) gives select distinct h0.id as hid0, b0.id as bid0, b1.id as bid1 from `P` b0 cross
	 * join `Q` b1 left join `R` h0 on h0.C0=b0.C0 where b1.C0=b0.C1.
	 */
	private String composeSQL(LogicalRule rule) {
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer condBuf = new StringBuffer();
		
		// Variable binding with predicates.
		Map<String, Integer> varBind = new TreeMap<String, Integer>();
		// Body order matters: a variable is bound at its first occurrence, and later uses become
		// equality conditions.
		for (int i = 0; i < rule.body.size(); i++) {
			// Body atoms with id <= 0 add no table, only a condition; their first argument must be
			// a variable bound by an earlier atom.
			if (rule.body.get(i).id <= 0) {
				Integer bind1 = varBind.get(rule.body.get(i).arguments[0]);
				if (bind1 == null) {
					System.out.printf("%s should appear earlier.%n", rule.body.get(i).arguments[0]);
					return null;
				}
				int v1 = (int)bind1;
				int v2;
				Integer bind2;
				if (rule.body.get(i).arguments[1].startsWith("?")) {
					bind2 = varBind.get(rule.body.get(i).arguments[1]);
					if (bind2 == null) {
						System.out.printf("%s should appear earlier.%n", rule.body.get(i).arguments[1]);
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
				// A constant second argument gives a <> test, and a variable gives a < test
				// between the two bound columns.
				if (bind2 == null) {
					condBuf.append(String.format("b%d.%s<>%d", 
							bind_atom(v1), bind_type(v1), v2));
				} else {
					condBuf.append(String.format("b%d.%s<b%d.%s", 
							bind_atom(v1), bind_type(v1), bind_atom(v2), bind_type(v2)));
				}
			} else {
				if (rule.body.get(i).arguments[0].startsWith("?")) {
					Integer bind = varBind.get(rule.body.get(i).arguments[0]);
					if (bind != null) {
						int v = (int)bind;
						if (condBuf.length() == 0) {
							condBuf.append(" where ");
						} else {
							condBuf.append(" and ");
						}	
						condBuf.append(String.format("b%d.C0=b%d.%s", i, bind_atom(v), bind_type(v)));
					} else {
						// First occurrence: the variable refers to column C0 of this atom from now
						// on.
						int v = make_bind(i, 0);
						varBind.put(rule.body.get(i).arguments[0], v);
					}
				} else {
					if (condBuf.length() == 0) {
						condBuf.append(" where ");
					} else {
						condBuf.append(" and ");
					}
					condBuf.append(String.format("b%d.C0=%s", i, quoteLiteral(rule.body.get(i).arguments[0])));
				}
				// Only atoms with two arguments have a C1 column to bind or test.
				if (rule.body.get(i).arguments.length > 1) {
					if (rule.body.get(i).arguments[1].startsWith("?")) {
						Integer bind = varBind.get(rule.body.get(i).arguments[1]);
						if (bind != null) {
							int v = (int)bind;
							if (condBuf.length() == 0) {
								condBuf.append(" where ");
							} else {
								condBuf.append(" and ");
							}	
							condBuf.append(String.format("b%d.C1=b%d.%s", i, bind_atom(v), bind_type(v)));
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
						condBuf.append(String.format("b%d.C1=%s", i, quoteLiteral(rule.body.get(i).arguments[1])));
					}
				}
			}
		}
		
		// Head columns come first in the select list, so processRule reads hid<i> and bid<i> by
		// alias.
		Set<String> variables = new TreeSet<String>(); 
		for (int i = 0; i < rule.head.size(); i++) {
			if (sqlBuf.length() == 0) {
				sqlBuf.append(String.format("select distinct h%d.id as hid%d", i, i));
			} else {
				sqlBuf.append(String.format(", h%d.id as hid%d", i, i));
			}
			
			for (int j = 0; j < rule.head.get(i).arguments.length; j++) {
				if (rule.head.get(i).arguments[j].startsWith("?")) {
					variables.add(rule.head.get(i).arguments[j]);
				}
			}
		}
		for (int i = 0; i < rule.body.size(); i++) {
			if (rule.body.get(i).id > 0) {
				if (sqlBuf.length() == 0) {
					sqlBuf.append(String.format("select distinct b%d.id as bid%d", i, i));
				} else {
					sqlBuf.append(String.format(", b%d.id as bid%d", i, i));
				}
			}
		}
		
		// Unbound head variables get their own `individual` aliases, numbered after the body atoms.
		int count = rule.body.size();
		// TreeMap and TreeSet give alias numbers in sorted variable order.
		Map<String, Integer> unboundVarMap = new TreeMap<String, Integer>();  
		for (String var : variables) {
			if (!varBind.containsKey(var)) {
				unboundVarMap.put(var, count++);
			}
		}
		// The first database table opens the from clause and the rest are cross joined, with the
		// where conditions turning them into the joins.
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
		for (int i = rule.body.size(); i < count; i++) {
			if (hasFrom) {
				sqlBuf.append(String.format(" cross join `individual` b%d", i));
			} else {
				sqlBuf.append(String.format(" from `individual` b%d", i));
				hasFrom = true;
			}
		}
		// Left joins keep body matches even when the head row is missing, in which case hid<i> is
		// NULL.
		for (int i = 0; i < rule.head.size(); i++) {
			sqlBuf.append(String.format(" left join %s h%d on ", quoteIdentifier(rule.head.get(i).predicate.getFragment()), i));
			// A head variable either reuses its body column or matches the id of its own
			// individual alias.
			if (rule.head.get(i).arguments[0].startsWith("?")) {
				Integer bind = varBind.get(rule.head.get(i).arguments[0]);
				if (bind != null) {
					int v = (int)bind;
					sqlBuf.append(String.format("h%d.C0=b%d.%s", i, bind_atom(v), bind_type(v)));
				} else {
					int k = unboundVarMap.get(rule.head.get(i).arguments[0]);
					sqlBuf.append(String.format("h%d.C0=b%d.id", i, k));
				}
			} else {
				sqlBuf.append(String.format("h%d.C0=%s", i, quoteLiteral(rule.head.get(i).arguments[0])));					
			}
			if (rule.head.get(i).arguments.length > 1) {
				if (rule.head.get(i).arguments[1].startsWith("?")) {
					Integer bind = varBind.get(rule.head.get(i).arguments[1]);
					if (bind != null) {
						int v = (int)bind;
						sqlBuf.append(String.format(" and h%d.C1=b%d.%s", i, bind_atom(v), bind_type(v)));
					} else {
						int k = unboundVarMap.get(rule.head.get(i).arguments[1]);
						sqlBuf.append(String.format(" and h%d.C1=b%d.id", i, k));
					}
				} else {
					sqlBuf.append(String.format(" and h%d.C1=%s", i, quoteLiteral(rule.head.get(i).arguments[1])));					
				}
			}
		}
		// Conditions go last because the where clause must follow all joins.
		sqlBuf.append(condBuf.toString());
		return sqlBuf.toString();
	}
	
	/**
	 * Doubles backticks inside the name and wraps it in backticks, so a name a`b becomes `a``b`.
	 */
	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}
	
	/**
	 * Doubles backslashes and single quotes, so the text a'b becomes 'a''b'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}
	
	/**
	 * Packs an atom index and column into one int: atom 3, column 1 gives 7.
	 */
	private int make_bind(int x, int t) {
		return x * 2 + t;
	}
	
	/**
	 * Even codes mean C0, odd codes C1; 7 gives C1.
	 */
	private String bind_type(int v) {
		return (v % 2 == 0) ? "C0" : "C1";
	}
	
	/**
	 * Recovers the atom index: 7 / 2 is 3.
	 */
	private int bind_atom(int v) {
		return v / 2;
	}
	
	/**
	 * Runs the query from composeSQL and appends one instance per result row to rule.instances:
	 * {body ids...} for headless rules, or {head id, body ids...} for rules with a head.
	 */
	private void processRule(LogicalRule rule, String sql, Map<Integer, int[]> predTriggers) throws SQLException {
		
		// Compute the optimal select index.
		int selIndex = 0;
		// Picks the head atom whose predTriggers entry is smallest, comparing element 0 and then
		// element 1; that atom's id is tried first.
		if (rule.head.size() > 1) {
			int optData[] = predTriggers.get(rule.head.get(0).id);
			for (int i = 1; i < rule.head.size(); i++) {
				int data[] = predTriggers.get(rule.head.get(i).id);
				if (data[0] < optData[0] || (data[0] == optData[0] && data[1] < optData[1])) {
					selIndex = i;
					optData = data;
				}
			}
		}
		
		// Counts only database atoms, since comparison atoms have no bid column.
		int bodySize = 0;
		for (int i = 0; i < rule.body.size(); i++) {
			if (rule.body.get(i).id > 0) {
				bodySize++;
			}
		}
		
		// Execute a query.
		Statement stmt = databaseHandler.createStatement(false);
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			// Headless rules keep every row.
			if (rule.head.size() == 0) {
				if (rule.instances == null) {
					rule.instances = new ArrayList<int[]>();
				}
				int instance[] = new int[bodySize];
				int k = 0;
				for (int i = 0; i < rule.body.size(); i++) {
					if (rule.body.get(i).id > 0) {
						instance[k++] = rs.getInt("bid" + i);
					}
				}
				rule.instances.add(instance);
			} else {
				// getInt returns 0 for SQL NULL, so 0 means that head row did not join; the other
				// head atoms are tried in order.
				int headId = rs.getInt("hid" + selIndex);
				if (headId <= 0) {
					for (int i = 0; i < rule.head.size(); i++) {
						if (i != selIndex && rs.getInt("hid" + i) > 0) {
							headId = rs.getInt("hid" + i);
							break;
						}
					}
				}
				// Rows where no head row exists are dropped, so each stored instance has a head
				// id.
				if (headId > 0) {
					if (rule.instances == null) {
						rule.instances = new ArrayList<int[]>();
					}
					int instance[] = new int[1 + bodySize];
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
		}
		rs.close();
		stmt.close();
	}
	
	/**
	 * Looks up the selected head atom of a ground fact by its constants and, when a row exists,
	 * replaces rule.instances with the single instance {row id}. Only the first matching row is
	 * used.
	 */
	private void processFact(LogicalRule rule, Map<Integer, int[]> predTriggers) throws SQLException {
		
		// Compute the optimal select index.
		int selIndex = 0;
		if (rule.head.size() > 1) {
			int optData[] = predTriggers.get(rule.head.get(0).id);
			for (int i = 1; i < rule.head.size(); i++) {
				int data[] = predTriggers.get(rule.head.get(i).id);
				if (data[0] < optData[0] || (data[0] == optData[0] && data[1] < optData[1])) {
					selIndex = i;
					optData = data;
				}
			}
		}
		
		Statement stmt = databaseHandler.createStatement(false);
		ResultSet rs;
		// Two arguments test both columns; otherwise only C0 is matched.
		if (rule.head.get(selIndex).arguments.length == 2) {
			rs = stmt.executeQuery(String.format("select id from %s where C0=%s and C1=%s",
					quoteIdentifier(rule.head.get(selIndex).predicate.getFragment()),
					quoteLiteral(rule.head.get(selIndex).arguments[0]),
					quoteLiteral(rule.head.get(selIndex).arguments[1])));
		} else {
			rs = stmt.executeQuery(String.format("select id from %s where C0=%s",
					quoteIdentifier(rule.head.get(selIndex).predicate.getFragment()),
					quoteLiteral(rule.head.get(selIndex).arguments[0])));
		}
		if (rs.next()) {
			rule.instances = new ArrayList<int[]>();
			rule.instances.add(new int[] {rs.getInt(1)});
		}
		rs.close();
		stmt.close();
	}
	
	/**
	 * True only for an empty body with no head argument starting with a question mark; an empty
	 * head also passes, so doWork checks the head size first.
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
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the number of original assertions from the stat table, or 0 when there is no row for
	 * them.
	 */
	private int getOriginalAssertions() throws SQLException {
		int count = 0;
		Statement stmt = databaseHandler.createStatement(false);
		ResultSet rs = stmt.executeQuery("select number from stat where name='assertions'");
		if (rs.next()) {
			count = rs.getInt(1);
		}
		rs.close();
		stmt.close();
		return count;
	}
	
	/**
	 * Logs any failure instead of throwing, so the exception that caused the cleanup is the one
	 * the caller sees.
	 */
	private void disconnectQuietly() {
		if (databaseHandler == null) {
			return;
		}
		try {
			databaseHandler.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
