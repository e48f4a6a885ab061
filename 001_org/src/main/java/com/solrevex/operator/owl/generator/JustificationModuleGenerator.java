/*
 * Finds modules of rules that derive one given fact (the entailment) and outputs the axiom ids and
 * assertion ids used by each module. doWork first looks up the entailment's atom id and the
 * assertion count in the database, then disconnects and works only on the int-array rules from the
 * detail port. Each rule array holds a module id at [0], an axiom id at [1] and a head size h at
 * [2]. Head atom ids sit at [3..h+2] and body atom ids follow them. Atom ids start at 1 and index
 * the boolean and module arrays at id-1. For each rule with the entailment in its head, a top-down
 * pass collects candidate atoms, and a bottom-up pass from the assertions keeps what actually
 * derives the entailment, giving one numbered module.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.IntArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.IntArrayList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This operator derives the justification-preserving modules for the entailment
 * given by the input parameter.
 */
public class JustificationModuleGenerator extends Operator {

	/**
	 * Key of the string parameter holding the fact, parsed by getEntailmentId as "predicate(arg)"
	 * or "predicate(arg1,arg2)".
	 */
	private static final String PARAMETER_ENTAILMENT = "entailment";
	
	/**
	 * The (input) port for the data obtained from the original datalog rules.
	 */
	private InputPort moduleDetailInput = getInputPorts().createPort("detail", IntArrayList.class);

	/**
	 * The (input) port for an ExampleSet with the attributes 'source' and 'target'.
	 */
	private InputPort mappingsInput;

	/**
	 * The (output) port for an ExampleSet that lists the axioms and assertions of each
	 * module computed for the 'entailment' parameter.
	 */
	private OutputPort modulesOutput;
	
	public JustificationModuleGenerator(OperatorDescription description) {
		super(description);
		mappingsInput = getInputPorts().createPort("mappings");

		// Metadata check that the mappings input carries source and target attributes.
		mappingsInput.addPrecondition(new ExampleSetPrecondition(mappingsInput,new String[] { "source", "target" },3, new String[0]));
		modulesOutput = getOutputPorts().createPort("modules");
		// Declares at design time the three columns that doWork fills, so their names and types
		// must stay in step with the attributes created there.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(modulesOutput) {
			@Override
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				metaData.addAttribute(new AttributeMetaData("module_id", Ontology.INTEGER));
				metaData.addAttribute(new AttributeMetaData("axiom_id", Ontology.INTEGER));
				metaData.addAttribute(new AttributeMetaData("in_ABox", Ontology.BINOMINAL));
				return metaData;
			}
		});
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_ENTAILMENT, "The entailment for which the justification-preserving modules are to be computed.", false, false));
		// Connection parameters read by DatabaseHandler.getConnectedDatabaseHandler in doWork.
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		// Both stay 0 if the lookups fail; a zero entailmentId is rejected below.
		int entailmentId=0;
		int numAssertions=0;

		DatabaseHandler databaseHandler = null;
		try {
			// The database is needed only for the two lookups; a failure while disconnecting is
			// printed rather than thrown, so it cannot hide the result or the first error.
			databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
			
			entailmentId=getEntailmentId(getParameterAsString(PARAMETER_ENTAILMENT),databaseHandler);
			numAssertions=getNumberOfAssertions(databaseHandler);
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		} finally {
			if(databaseHandler!=null){
				try {
					databaseHandler.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// getEntailmentId returns 0 when the text cannot be parsed, an individual is unknown, or
		// the predicate table has no matching row.
		if(entailmentId<=0){
			throw new OperatorException("Cannot find the entailment from the database.");
		}

		List<int[]> proRules=moduleDetailInput.getData(IntArrayList.class).getIntArrayList();
		
		// inModules[a-1] is the module id of atom a, or 0 if it has none; its length is the
		// largest atom id and sizes every related array.
		int[] inModules=getModuleIdOfAtoms(proRules);
		List<int[]> targetRules=getRulesWithEntailmentInHead(proRules,entailmentId);
		
		Attribute attrModuleId=AttributeFactory.createAttribute("module_id", Ontology.INTEGER);
		Attribute attrAxiomId=AttributeFactory.createAttribute("axiom_id", Ontology.INTEGER);
		Attribute attrInABox=AttributeFactory.createAttribute("in_ABox", Ontology.BINOMINAL);
		// The third row value, 0 or 1, maps to these labels: axioms get false, assertions true.
		attrInABox.getMapping().setMapping("false", 0);
		attrInABox.getMapping().setMapping("true", 1);
		
		MemoryExampleTable table=new MemoryExampleTable(new Attribute[]{attrModuleId,attrAxiomId,attrInABox});
		
		// Numbers the modules found, starting at 1, and is written as module_id.
		int count=0;
		for(int i=0;i<targetRules.size();i++){
			// Fresh per target rule; the entailment starts marked, which needs entailmentId to be
			// at most inModules.length.
			boolean[] related=new boolean[inModules.length];
			related[entailmentId-1]=true;
			Set<Integer> relModules=new TreeSet<Integer>();
			
			// With several head atoms, each head atom in a module pulls in every atom of that
			// module, recorded once in relModules. Example: if head atom 4 is in module 2, all
			// atoms whose inModules value is 2 become related.
			if(targetRules.get(i)[2]>1){
				for(int j=targetRules.get(i)[2]+2;j>=3;j--){
					if(inModules[targetRules.get(i)[j]-1]>0 && !relModules.contains(inModules[targetRules.get(i)[j]-1])){
						int id=inModules[targetRules.get(i)[j]-1];
						relModules.add(id);
						for(int k=0;k<inModules.length;k++){
							if(inModules[k]==id){
								related[k]=true;
							}
						}
					}
				}
			}
			
			int k;
			// Ends below 3 only if every head atom is related, otherwise it stops at the first
			// unrelated one.
			for(k=targetRules.get(i)[2]+2;k>=3;k--){
				if(!related[targetRules.get(i)[k]-1]){
					break;
				}
			}
			if(k>=3){
				//skip target rules whose head atoms are not all related
				continue;
			}
			
			System.out.println("Top down extracting a module...");
			
			//mark the body atoms of the target rule as related
			for(k=targetRules.get(i)[2]+3;k<targetRules.get(i).length;k++){
				related[targetRules.get(i)[k]-1]=true;
			}
			// Top-down closure: grows related and relModules until no rule adds anything.
			updateRelated(related,inModules,relModules,proRules);
			
			System.out.println("Bottom up refining the module...");
			
			List<int[]> relatedRules=new ArrayList<int[]>();
			//all the rules whose head atoms are related
			for(int[] rule:proRules){
				for(k=rule[2]+2;k>=3;k--){
					if(!related[rule[k]-1]){
						break;
					}
				}
				if(k<3){
					relatedRules.add(rule);
				}
			}
			
			// transform to Horn-ALC by treating the atoms stands for assertions as facts
			Arrays.fill(related, 0, numAssertions, true);
			Arrays.fill(related, numAssertions,related.length, false);
			
			//update the relevant rules in the forward manner
			updateRelated(related,relatedRules);
			
			// The entailment follows from the assertions through the kept rules, so these rules
			// form a module.
			if(related[entailmentId-1]==true){
				//a new module is obtained
				
				count++;
				
				//relevant axioms and assertions are obtained and delivered
				Set<Integer> axioms=new TreeSet<Integer>();
				Set<Integer> assertions=new TreeSet<Integer>();
				
				// A kept rule contributes when its whole body was derived: its axiom id if
				// positive, and each head or body atom id that is an assertion.
				for(int[] rule:relatedRules){
					for(k=rule[2]+3;k<rule.length;k++){
						if(!related[rule[k]-1]){
							break;
						}
					}
					if(k>=rule.length){
						if(rule[1]>0){
							axioms.add(rule[1]);
						}
						for(k=3;k<rule.length;k++){
							if(rule[k]<=numAssertions){
								assertions.add(rule[k]);
							}
						}
					}
				}
				
				for(int id:axioms){
					table.addDataRow(new IntArrayDataRow(new int[]{count,id,0}));
				}
				for(int id:assertions){
					table.addDataRow(new IntArrayDataRow(new int[]{count,id,1}));
				}
				
				//remove all the target rules that are already covered by the current module 
				for(int j=targetRules.size()-1;j>i;j--){
					for(k=targetRules.get(j).length-1;k>=3;k--){
						if(!related[targetRules.get(j)[k]-1]){
							break;
						}
					}
					if(k<3){
						targetRules.remove(j);
					}
				}
			}
		}

	
		// Delivered even when no module is found, as an empty ExampleSet.
		modulesOutput.deliver(table.createExampleSet());
	}

	/**
	 * Forward chaining to a fixpoint: once all body atoms of a rule are marked, its head atoms are
	 * marked, and passes repeat until one pass marks nothing. Marks are only added, so there are
	 * at most one more pass than atoms.
	 */
	private void updateRelated(boolean[] related, List<int[]> relatedRules) {
		boolean updated=true;
		int k;
		
		while(updated){
			updated=false;
			for(int[] rule:relatedRules){
				
				// k reaches rule.length only if every body atom is marked; a rule with an empty
				// body fires at once.
				for(k=rule[2]+3;k<rule.length;k++){
					if(!related[rule[k]-1])
						break;
				}
				if(k>=rule.length){
					for(k=rule[2]+2;k>=3;k--){
						if(!related[rule[k]-1]){
							related[rule[k]-1]=true;
							updated=true;
						}
					}
				}
			}	
		}
	}

	/**
	 * Top-down closure. A rule is used when each head atom is either marked or in some module; it
	 * then pulls in the whole modules of its head atoms not yet in relModules and marks its body
	 * atoms, repeating until nothing new is marked.
	 */
	private void updateRelated(boolean[] related, int[] inModules, Set<Integer> relModules, List<int[]> proRules) {
		boolean updated=true;
		int k;
		
		while(updated){
			updated=false;
			for(int[] rule:proRules){
				for(k=rule[2]+2;k>=3;k--){
					// Stops at the first head atom that is neither marked nor in a module; k>=3
					// then means the rule is skipped.
					if(!related[rule[k]-1] && inModules[rule[k]-1]<=0){
						break;
					}
				}
				if(k>=3){
					continue;
				}
					
				for(k=rule[2]+2;k>=3;k--){
					// Each module is expanded once, as relModules remembers it; updated is set
					// only when an atom is newly marked.
					if(inModules[rule[k]-1]>0 && !relModules.contains(inModules[rule[k]-1])){
						int id=inModules[rule[k]-1];
						relModules.add(id);
						for(int j=0;j<inModules.length;j++){
							if(inModules[j]==id && !related[j]){
								related[j]=true;
								updated=true;
							}
						}
					}
				}
				for(k=rule[2]+3;k<rule.length;k++){
					if(!related[rule[k]-1]){
						related[rule[k]-1]=true;
						updated=true;
					}
				}
			}
		}		
	}

	/**
	 * Reads the assertion count from the 'assertions' row of the stat table; returns 0 if that row
	 * is missing.
	 */
	private int getNumberOfAssertions(DatabaseHandler databaseHandler) throws SQLException {
		int numAssertions=0;
		
		Statement stmt = databaseHandler.createStatement(false);
		ResultSet rs=stmt.executeQuery("select number from stat where name='assertions'");
		if(rs.next()){
			numAssertions=rs.getInt(1);
		}
		rs.close();
		stmt.close();
		
		return numAssertions;
	}

	/**
	 * Keeps, in input order, the rules having entailmentId among their head atoms; the list holds
	 * the same arrays, not copies.
	 */
	private List<int[]> getRulesWithEntailmentInHead(List<int[]> proRules, int entailmentId) {
		List<int[]> targetRules=new ArrayList<int[]>();
		
		for(int[] rule:proRules){
			int k;
			for(k=rule[2]+2;k>=3;k--){
				if(rule[k]==entailmentId){
					break;
				}
			}
			if(k>=3){
				targetRules.add(rule);
			}
		}
		
		return targetRules;
	}

	/**
	 * The first pass finds the largest atom id, which becomes the array length; an empty rule list
	 * gives an empty array. The second pass stamps every atom of a rule with a positive rule[0],
	 * so an atom in several modules keeps the last one. Example: atoms {1,5} in module 2 and {5,7}
	 * in module 3 give length 7 and inModules[4]=3.
	 */
	private int[] getModuleIdOfAtoms(List<int[]> proRules) {
		int numAssertions=0;
		for(int[] rule:proRules){
			for(int i=3;i<rule.length;i++){
				if(rule[i]>numAssertions){
					numAssertions=rule[i];
				}
			}
		}
		
		int[] inModules=new int[numAssertions];
		for(int[] rule:proRules){
			if(rule[0]>0){
				for(int i=3;i<rule.length;i++){
					inModules[rule[i]-1]=rule[0];
				}
			}
		}
		
		return inModules;
	}

	/**
	 * Maps "P(a,b)" or "P(a)" to an atom id, returning 0 without '(' or a later ')'. For "R(a,
	 * b)": '(' at 1 gives predicate "R", the comma at 3 gives arg1 "a", and ')' at 6 gives arg2
	 * "b". Without a comma, the text inside the parentheses becomes arg1 and arg2 stays null.
	 */
	private int getEntailmentId(String entailment, DatabaseHandler databaseHandler) throws SQLException {
		
		int index1=entailment.indexOf('(');
		if(index1<0){
			return 0;
		}
		String predicate=entailment.substring(0,index1).trim();
		
		String arg1=null;
		int index2=entailment.indexOf(',',index1);
		if(index2>index1){
			arg1=entailment.substring(index1+1,index2).trim();
			index1=index2;
		}
		index2=entailment.indexOf(')',index1);
		if(index2<0){
			return 0;
		}
		
		String arg2=null;
		if(arg1!=null){
			arg2=entailment.substring(index1+1,index2).trim();
		}
		else{
			arg1=entailment.substring(index1+1,index2).trim();
		}
		
		Statement stmt = databaseHandler.createStatement(false);
		PreparedStatement pstmt = null;
		try {
		pstmt = databaseHandler.createPreparedStatement("select id from individual where name=?", false);
		
		int id1=0;
		pstmt.setString(1, arg1);
		ResultSet rs=pstmt.executeQuery();
		if(rs.next()){
			id1=rs.getInt(1);
		}
		rs.close();
		
		// Unknown individual: 0 is returned, and doWork then fails with its own message.
		if(id1<=0){
			System.err.println("Cannot find "+arg1+" in the individual table.");
			pstmt.close();
			stmt.close();
			return 0;
		}
		
		int id2=0;
		if(arg2!=null){
			pstmt.setString(1, arg2);
			rs=pstmt.executeQuery();
			if(rs.next()){
				id2=rs.getInt(1);
			}
			rs.close();
			
			if(id2<=0){
				System.err.println("Cannot find "+arg2+" in the individual table.");
				pstmt.close();
				stmt.close();
				return 0;
			}
		}
		pstmt.close();
		
		// the predicate is a table name, so backticks inside it are escaped
		String table=predicate.replace("`", "``");
		ResultSet rs1;
		// One argument matches column C0 only, two match C0 and C1; the first row's id is taken,
		// or 0 if there is none.
		if(id2==0){
			rs1=stmt.executeQuery("select id from `"+table+"` where C0="+id1);
		}
		else{
			rs1=stmt.executeQuery("select id from `"+table+"` where C0="+id1+" and C1="+id2);
		}
		
		int entId=0;
		if(rs1.next()){
			entId=rs1.getInt(1);
		}
		rs1.close();
		stmt.close();
		
		return entId;
		} finally {
			// Closing again after the explicit closes above is allowed, since JDBC defines close
			// on a closed statement as having no effect.
			if(pstmt!=null){
				pstmt.close();
			}
			stmt.close();
		}
	}
}
