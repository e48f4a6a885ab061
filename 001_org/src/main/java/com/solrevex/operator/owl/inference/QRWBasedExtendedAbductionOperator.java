/*
 * Computes abductive explanations for observed assertions over an ontology stored in a relational
 * database, that is, sets of absent facts whose addition would make the observation follow. doWork
 * parses the observation into a boolean query and maps individual and literal names to database
 * ids. It rewrites the query together with the input clauses and tests by SQL whether the
 * observation already holds. If it does not, it factors the rewritten clauses into extendedClauses
 * and searches candidate fact sets by increasing size, querying the database for bindings. It
 * rejects sets that clash with the rewritten constraints beyond the given minimal inconsistent
 * subsets (isConsistent, which inserts rows temporarily) and sets that contain an earlier
 * explanation (isMSubset). The fields are per-run state filled inside doWork, and the flags
 * written by updateDatabase are reset by restoreDatabase before the explanations are delivered as
 * an example set.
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
import com.solrevex.operator.owl.FileUtils;
import com.solrevex.operator.owl.IntArrayComparator;
import com.solrevex.operator.owl.IntArrayList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.oxford.comlab.requiem.rewriter.FunctionalTerm;
import org.oxford.comlab.requiem.rewriter.Rewriter;
import org.oxford.comlab.requiem.rewriter.Substitution;
import org.oxford.comlab.requiem.rewriter.Term;
import org.oxford.comlab.requiem.rewriter.Variable;

/**
 * This operator fetch all explanations.
 * 
 */
public class QRWBasedExtendedAbductionOperator extends Operator{
	private static final String PARAMETER_QUERY = "observed_assertions";
	private static final String PARAMETER_CONCEPT_ONLY = "only_concepts_are_abducible";
	private static final String PARAMETER_CARDINALITY_MIN = "only_cardinality_minimal";
	private InputPort clauseListInput = getInputPorts().createPort("clauses", ClauseList.class);
	private InputPort constraintListInput = getInputPorts().createPort("rewritten constraints", ClauseList.class);
	private InputPort misListInput = getInputPorts().createPort("minimal inconsistent subsets", IntArrayList.class);
	private OutputPort explanationOutput = getOutputPorts().createPort("explanations");
	private OutputPort rewritingOutput = getOutputPorts().createPort("rewriting");
	private OutputPort originalOutput = getOutputPorts().createPort("original");
	/**
	 * Maps a database id to the written form of its individual (<name>) or literal ('name');
	 * filled while constants are replaced and read by decodeAtom, so it is reset at the start of
	 * each doWork.
	 */
	private Map<Integer,String> idMap;
	/**
	 * Minimal inconsistent subsets as arrays of fact ids; isConsistent tests them with isSubset,
	 * which needs each array sorted ascending.
	 */
	private List<int[]> misList;
	/**
	 * Text of the most recent SQL statement, printed to standard error when a database call fails;
	 * the lookups record a readable form here, not the prepared text that actually runs.
	 */
	private String lastSQL = null;
	/**
	 * Rewritten clauses plus every clause reachable from them by unifying two body atoms; the
	 * search loop indexes cacheBadAtoms and bufferedExplanations by position in this list.
	 */
	private List<Clause> extendedClauses;
	/**
	 * Orders int[] keys so the TreeSet of forbidden head bindings finds arrays by the comparator
	 * instead of by array identity.
	 */
	private IntArrayComparator comparator=new IntArrayComparator();
	/**
	 * totalLength, path and configurations are scratch state for getAllConfigs and setPath,
	 * overwritten on each getAllConfigs call.
	 */
	private int totalLength;
	private int[] path;
	private List<boolean[]> configurations;
	
	public QRWBasedExtendedAbductionOperator(OperatorDescription description){
		super(description);
		// The explanations and rewriting ports are declared as newly generated data, while the
		// original port passes the input clause list through unchanged.
		getTransformer().addGenerationRule(explanationOutput, ExampleSet.class);
		getTransformer().addGenerationRule(rewritingOutput, ClauseList.class);
		getTransformer().addPassThroughRule(clauseListInput, originalOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Adds the observation text, the two search switches and the database connection
		// parameters to the inherited parameter list.
		List<ParameterType> types=super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_QUERY, "The list of observed assertions of the form P1(X1),P2(X2),...,Pn(Xn) to be explained, where X1,...,Xn are lists of individuals of the form &lt;uri&gt;, or literals of the form 'literal', or variables of the form ?digits.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_CONCEPT_ONLY,"Indicates whether only concept names are used as abducible predicates.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_CARDINALITY_MIN,"Indicates whether to compute cardinality-minimal explanations only.", false, false));
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
	    // Cleared here because both constant-replacement passes add to it and decodeAtom reads it
	    // when the output is built.
	    idMap=new HashMap<Integer, String>();
	    ELHIOParser parser=new ELHIOParser(Rewriter.m_termFactory);
	    Clause query=null;
	    DatabaseHandler databaseHandler=null;
	    try{
	    try{
	    	databaseHandler=DatabaseHandler.getConnectedDatabaseHandler(this);
	    	// The head is the constant "0", so the query has no answer variables and only asks
	    	// whether its body can be matched.
	    	String queryStr="Q(\"0\")<-"+getParameterAsString(PARAMETER_QUERY).trim();
	    	// Individual and literal names in the text become quoted database ids before parsing,
	    	// e.g. A(<a>),R(<a>,'x') becomes A("5"),R("5","9") when those are the stored ids.
	    	queryStr=replaceConstant(queryStr, databaseHandler);
	    	getLog().log(queryStr);
	    	query=parser.getQuery(queryStr);
	    }catch(Exception e){
	    	e.printStackTrace();
	    	throw new OperatorException(e.getMessage());
	    }
	    if(query==null){
	    	throw new OperatorException("Invalid query!");
	    }
	    misList=misListInput.getData(IntArrayList.class).getIntArrayList();
	    // Union of the ids in all minimal inconsistent subsets; a fact in this set may not support
	    // an explanation.
	    Set<Integer> incSet=new TreeSet<Integer>();
	    for(int[] mis:misList){
	    	for(int i=0;i<mis.length;i++){
	    		incSet.add(mis[i]);
	    	}
	    }
	    List<Clause> constraints=null;
        ClauseList constraintList=constraintListInput.getDataOrNull(ClauseList.class);
        // An absent or empty constraint input leaves constraints null, which turns off every
        // consistency check below.
        if(constraintList!=null&&constraintList.getClauses().size()>0){
        	constraints=new ArrayList<Clause>(constraintList.getClauses());
        }
        ClauseList clauseList=clauseListInput.getData(ClauseList.class);
    	List<Clause> clauses=new ArrayList<Clause>(clauseList.getClauses());
	    try{
        	if(constraints!=null){
        		replaceConstants(constraints, databaseHandler);
        	}
        	// Constraints and clauses must use the same numeric constants as the query before
        	// rewriting, or their atoms would not unify.
        	replaceConstants(clauses, databaseHandler);
        	clauses.add(query);
        	Rewriter rewriter=new Rewriter();
        	// The query is added last and the whole list is rewritten; from here on clauses holds
        	// the rewriting, not the input clauses.
        	clauses=rewriter.rewrite(clauses, "G");
        }catch(Exception e){
	    	e.printStackTrace();
	    	throw new OperatorException(e.getMessage());
	    }
        // Every predicate used in a rewritten body names a table whose is_new column
        // updateDatabase sets and restoreDatabase resets.
        Set<String> predicates=new TreeSet<String>();
        for(Clause clause:clauses){
        	for(Term atom:clause.getBody()){
        		predicates.add(atom.getName());
        	}
        }
        rewritingOutput.deliver(new ClauseList(clauses));
        originalOutput.deliver(clauseList);
        boolean conceptOnly=getParameterAsBoolean(PARAMETER_CONCEPT_ONLY);
        List<Term[]> expList=null;
        boolean isEntailed=false;
        Set<String> absentFacts=new HashSet<String>();
        Map<String,Integer> presentFacts=new HashMap<String,Integer>();
        try{
        	// Flags the rows of inconsistent facts in every used table before any query over them
        	// runs.
        	updateDatabase(incSet, predicates, databaseHandler);
	        lastSQL=Evaluator.getSimpleSQL(clauses, true);
	        Statement stmt=databaseHandler.createStatement(false);
	        ResultSet rs=stmt.executeQuery(lastSQL);
	        // A single returned row is enough to show the observation already follows from the
	        // stored facts.
	        isEntailed=rs.next();
	        getLog().log(isEntailed?"Query is entailed.":"Query cannot be entailed.");
	        rs.close();
	        // Maps a query variable index to its existential id, so the same variable always gets
	        // the same constant.
	        Map<Integer,Integer> headMap=new HashMap<Integer,Integer>();
	        Term[] bodyAtoms=new Term[query.getBody().length];
	        int k=0;
	        for(int i=0;i<query.getBody().length;i++){
	        	// A non-ground observed atom must be abduced, so its variables become existential
	        	// constants "-1", "-2", ... in order of first use; e.g. P(x),R(x,y) becomes
	        	// P("-1"),R("-1","-2").
	        	if(!isGroundAtom(query.getBody()[i])){
	        		Term[] args=new Term[query.getBody()[i].getArity()];
	    	        for(int j=0;j<args.length;j++){
	    	        	if(query.getBody()[i].getArgument(j) instanceof Variable){
	        				int index=((Variable)query.getBody()[i].getArgument(j)).getIndex();
	        				Integer id=headMap.get(index);
	        				if(id==null){
	        					id=-1-headMap.size();
	        					headMap.put(index, id);
	        				}
	        				args[j]=Rewriter.m_termFactory.getConstant("\""+id.toString()+"\"");
	        			}else{
	        				args[j]=query.getBody()[i].getArgument(j);
	        			}
	    	        }
	    	        bodyAtoms[k++]=Rewriter.m_termFactory.getFunctionalTerm(query.getBody()[i].getName(), args);
	        	}else{
	        		// A ground observed atom is looked up once; repeated atoms are skipped through
	        		// the present and absent caches.
	        		String theFact=query.getBody()[i].toString();
		    		if(absentFacts.contains(theFact)||presentFacts.containsKey(theFact)){
		    			continue;
		    		}
		    		// Index -1 adds no id filter, and column 1 is the matching row id.
		    		lastSQL=getBodySQL(new Term[]{query.getBody()[i]},-1);
		    		rs=stmt.executeQuery(lastSQL);
		    		if(rs.next()){
		    			int id=rs.getInt(1);
		    			presentFacts.put(theFact, id);
		    			// A present observed fact that belongs to an inconsistent subset makes
		    			// every explanation impossible, so k is set to -1 and the scan stops.
		    			if(incSet.contains(id)){
		    				k=-1;
		    				break;
		    			}
		    		}else{
		    			absentFacts.add(theFact);
		    			// A missing ground fact must itself be part of any explanation, so it
		    			// joins the atoms tested for consistency below.
		    			bodyAtoms[k++]=query.getBody()[i];
		    		}
		    		rs.close();
	        	}
	        }
	        stmt.close();
	        if(k>=0){
	        	// The observation's own abduced atoms are tested against the constraints only when
	        	// it is not entailed and constraints exist; a clash also yields an empty result.
	        	if(!(isEntailed||constraints==null||isConsistent(bodyAtoms,k,constraints,databaseHandler,conceptOnly))){
	        		k=-1;
	        	}
	        }
	        // A non-null empty list both skips the search and leads to the "cannot_be_entailed"
	        // row in the output.
	        if(k<0){
	        	expList=new ArrayList<Term[]>();
	        }
        }catch(Exception e){
        	if(lastSQL!=null){
        		System.err.println(lastSQL);
        	}
        	e.printStackTrace();
	    	throw new OperatorException(e.getMessage());
        }
        // The search runs only when the observation is not entailed and nothing has ruled it out.
        if(!isEntailed&&expList==null){
	        // Starting with the rewritten clauses in the list lets isDuplicate also reject
	        // factored clauses that equal an original one.
	        extendedClauses=new ArrayList<Clause>(clauses);
        	for(Clause clause:clauses){
	        	expandClause(clause);
	        }
	        if(constraints!=null&&constraints.size()>0){
	        	//drop extended clauses whose body is subsumed by a constraint
	        	for(int i=extendedClauses.size()-1;i>=0;i--){
	        		// The body is paired with the first constraint's head because subsumes
	        		// compares whole clauses, and all constraints share that head here.
	        		Clause clause=new Clause(extendedClauses.get(i).getBody(),constraints.get(0).getHead());
	        		for(int j=0;j<constraints.size();j++){
	        			if(constraints.get(j).subsumes(clause, false)){
	        				extendedClauses.remove(i);
	        				break;
	        			}
	        		}
	        	}
	        }
        	//init counters
        	int maxCardinality=0;
        	int maxPresent=0;
	        // maxCardinality is the largest count of abducible atoms in one body (all atoms, or
	        // unary ones under conceptOnly); maxPresent is the largest count of atoms that must
	        // match stored facts. Factored clauses are only shorter, so these bounds cover them
	        // too.
	        for(Clause clause:clauses){
	        	int cardinality=0;
	        	for(int i=0;i<clause.getBody().length;i++){
	        		if(!conceptOnly||clause.getBody()[i].getArity()==1){
	        			cardinality++;
	        		}
	        	}
	        	if(cardinality>maxCardinality){
	        		maxCardinality=cardinality;
	        	}
	        	if(clause.getBody().length-cardinality>maxPresent){
	        		maxPresent=clause.getBody().length-cardinality;
	        	}
	        	// A body made of one ground atom had no match when the rewriting was evaluated
	        	// above, so that fact is taken as absent without another query.
	        	if(clause.hasGroundBody()&&clause.getBody().length==1){
	        		absentFacts.add(clause.getBody()[0].toString());
	        	}else{
	        		try {
			        	Statement stmt = databaseHandler.createStatement(false);
			        	// Each ground atom is looked up once and cached as present (with its row
			        	// id) or absent; the search loop reads only these caches.
			        	for(int i=0;i<clause.getBody().length;i++){
			        		if(isGroundAtom(clause.getBody()[i])){
			        			String theFact=clause.getBody()[i].toString();
			    	    		if(absentFacts.contains(theFact)||presentFacts.containsKey(theFact)){
			    	    			continue;
			    	    		}
			    	    		lastSQL=getBodySQL(new Term[]{clause.getBody()[i]},-1);
			    	    		ResultSet rs=stmt.executeQuery(lastSQL);
			    	    		if(rs.next()){
			    	    			presentFacts.put(theFact, rs.getInt(1));
			    	    		}else{
			    	    			absentFacts.add(theFact);
			    	    		}
			    	    		rs.close();
			        		}
			        	}
			        	stmt.close();
	        		}catch(SQLException e){
	        			if(lastSQL!=null){
	        				System.err.println(lastSQL);
	        			}
	        			e.printStackTrace();
	        			throw new OperatorException(e.getMessage());
	        		}
	        	}
	        }
	        expList=new ArrayList<Term[]>();
	        // Per extended clause: null means nothing is known yet, an empty list means the clause
	        // can never yield an explanation, and a non-empty list holds index sets of
	        // undetermined atoms whose joint abduction was found inconsistent.
	        List<int[]>[] cacheBadAtoms=new List[extendedClauses.size()];
	        // Reused buffers sized by the bounds above: absentAtoms holds the clause's absent
	        // ground atoms followed by the atoms chosen for abduction.
	        Term[] absentAtoms=new Term[maxCardinality+maxPresent];
	        Term[] undetAtoms=new Term[maxCardinality];
	        Term[] presentAtoms=new Term[maxPresent];
        	// Explanations are searched by size; every explanation found at level c has exactly c
        	// atoms, so expList stays ordered by length.
        	for(int cardinality=1;cardinality<=maxCardinality;cardinality++){
        		// orgSize marks the explanations from smaller sizes; only these are used to reject
        		// non-minimal candidates at this level.
        		int orgSize=expList.size();
	        	//check if cardinality-minimal explanation found
	        	if(orgSize>0&&getParameterAsBoolean(PARAMETER_CARDINALITY_MIN)){
	        		break;
	        	}
	        	// Explanations deferred at this level because another clause relates to them,
	        	// resolved in the pass after the clause loop.
	        	List<BufferedExplanation>[] bufferedExplanations=new List[extendedClauses.size()];
        	inner:for(int n=0;n<extendedClauses.size();n++){
        			// Clauses already shown useless are skipped at every later level.
        			if(cacheBadAtoms[n]!=null&&cacheBadAtoms[n].size()==0){
        				continue inner;
        			}
        			checkForStop();
		        	Clause clause=extendedClauses.get(n);
		        	// The loop sorts the body atoms into absent ground facts, atoms that must
		        	// match stored facts (present), and non-ground atoms that may be matched or
		        	// abduced (undetermined).
		        	int nrOfPresent=0;
		        	int nrOfUndet=0;
		        	int nrOfAbsent=0;
		        	int i=0;
		        	while(true){
		        		if(i<clause.getBody().length){
			        		if(isGroundAtom(clause.getBody()[i])){
			        			String theFact=clause.getBody()[i].toString();
			        			Integer id=presentFacts.get(theFact);
			    	    		if(id==null){
			    	    			absentAtoms[nrOfAbsent++]=clause.getBody()[i];
			    	    			// Under conceptOnly an absent ground atom of arity above one
			    	    			// cannot be abduced, so the clause is marked useless and
			    	    			// sorting stops early.
			    	    			if(!conceptOnly||clause.getBody()[i].getArity()<=1){
			    	    				i++;
			    	    				continue;
			    	    			}else{
			    	    				cacheBadAtoms[n]=new ArrayList<int[]>();
			    	    			}
			    	    		}else{
			    	    			// A present ground fact that lies in an inconsistent subset
			    	    			// cannot support an explanation, so the clause is marked
			    	    			// useless.
			    	    			if(incSet.contains(id)){
			    	    				cacheBadAtoms[n]=new ArrayList<int[]>();
			    	    			}else{
			    	    				i++;
			    	    				continue;
			    	    			}
			    	    		}
			        		}else if(conceptOnly&&clause.getBody()[i].getArity()!=1){
			        			presentAtoms[nrOfPresent++]=clause.getBody()[i];
			        			i++;
			        			continue;
			        		}else{
			        			undetAtoms[nrOfUndet++]=clause.getBody()[i];
		    	    			i++;
		    	    			continue;
			        		}
		        		}
			        	// Progress line: size, clause, counts of absent, undetermined and present
			        	// atoms, the bad-combination cache size (-1 when unknown) and the
			        	// explanations found so far.
			        	System.out.printf("[%d] %s [%d,%d,%d] [%d,%d]%n",cardinality,clause.toString(),nrOfAbsent,nrOfUndet,nrOfPresent,(cacheBadAtoms[n]!=null?cacheBadAtoms[n].size():-1),expList.size());
		    			if(cacheBadAtoms[n]!=null&&cacheBadAtoms[n].size()==0){
		    				//all the instances cannot lead to explanations
		    				continue inner;
		    			}
		    			try{
		    				// When the absent ground atoms alone reach the current size, they are
		    				// the only candidate, and the remaining atoms must match stored facts.
		    				if(nrOfAbsent==cardinality){
		    					if(constraints==null||isConsistent(absentAtoms,nrOfAbsent,constraints,databaseHandler,conceptOnly)){
		    						boolean exists=true;
			    					if(nrOfUndet+nrOfPresent>0){
			    						//check if already entailed;
			    						Term[] body=new Term[nrOfUndet+nrOfPresent];
			    						for(int p=0;p<nrOfPresent;p++){
			    							body[p]=presentAtoms[p];
			    						}
			    						for(int p=nrOfPresent;p<body.length;p++){
			    							body[p]=undetAtoms[p-nrOfPresent];
			    						}
				    			        lastSQL=Evaluator.getSimpleSQL(new Clause(body,null), true);
				    			        Statement stmt=databaseHandler.createStatement(false);
				    			        ResultSet rs=stmt.executeQuery(lastSQL);
				    			        exists=rs.next();
				    			        rs.close();
				    			        stmt.close();
			    					}
			    					if(exists){
			    						Term[] explanation=new Term[nrOfAbsent];
			    						for(int p=0;p<nrOfAbsent;p++){
			    							explanation[p]=absentAtoms[p];
			    						}
			    						// A candidate that contains an explanation of smaller size
			    						// is not minimal.
			    						boolean foundSubset=false;
			    						//check subsumption
			    						for(int p=0;p<orgSize;p++){
			    							if(isMSubset(expList.get(p),explanation)){
			    								foundSubset=true;
			    								break;
			    							}
			    						}
			    						if(!foundSubset){
			    							boolean canBeAdded=true;
			    							List<Integer> moreGeneralIndices=null;
			    							// For every other extended clause, isSubsetOfInstance
			    							// returns 0 when the candidate does not fit its body,
			    							// -1 when a matched variable occurs in no unmatched
			    							// atom, and 1 otherwise; -1 defers the candidate, and
			    							// both non-zero results record the clause.
			    							outer3:for(int p=0;p<extendedClauses.size();p++){
				    							if(p==n){
				    								continue outer3;
				    							}
				    							int flag=isSubsetOfInstance(explanation,extendedClauses.get(p).getBody());
				    							if(flag!=0){
				    								if(flag<0){
				    									canBeAdded=false;
				    								}
				    								if(moreGeneralIndices==null){
				    									moreGeneralIndices=new ArrayList<Integer>();
				    								}
				    								moreGeneralIndices.add(p);
				    							}
				    						}
			    							// A buffered explanation of a related clause that fits
			    							// inside this candidate rejects it outright, so it is
			    							// neither added nor buffered.
			    							if(canBeAdded&&moreGeneralIndices!=null){
			    								for(int generalIdx:moreGeneralIndices){
			    									if(bufferedExplanations[generalIdx]!=null){
														for(int j=0;j<bufferedExplanations[generalIdx].size();j++){
															if(isMSubset(bufferedExplanations[generalIdx].get(j).getAtoms(), explanation)){
																canBeAdded=false;
																break;
															}
														}
														if(!canBeAdded){
															break;
														}
			    									}
			    								}
			    								if(!canBeAdded){
			    									moreGeneralIndices=null;
			    								}
			    							}
			    							// Related clauses are remembered so the pass after the
			    							// clause loop can still reject or accept a deferred
			    							// candidate.
			    							if(moreGeneralIndices!=null){
			    								if(bufferedExplanations[n]==null){
			    									bufferedExplanations[n]=new ArrayList<BufferedExplanation>();
			    								}
				    							bufferedExplanations[n].add(new BufferedExplanation(explanation,moreGeneralIndices,canBeAdded));
				    						}
				    						if(canBeAdded){
				    							//all the checkings are passed, insert it.
		    									expList.add(explanation);
		    								}
										}
			    					}
		    					}else if(cacheBadAtoms[n]==null){
		    						// The absent ground atoms of this clause clash on their own,
		    						// so the clause is marked useless for every larger size.
		    						cacheBadAtoms[n]=new ArrayList<int[]>();
		    					}
		    					continue inner;
		    				}else if(nrOfAbsent<cardinality&&cardinality-nrOfAbsent<=nrOfUndet){
		    					// When every undetermined atom must be chosen there is one
		    					// configuration, and any recorded bad combination lies inside it,
		    					// so the clause is skipped.
		    					if(!(nrOfAbsent+nrOfUndet==cardinality&&cacheBadAtoms[n]!=null)){
			    					// Each configuration marks exactly cardinality-nrOfAbsent of
			    					// the undetermined atoms for abduction; the rest must be
			    					// matched in the database.
			    					List<boolean[]> configs=getAllConfigs(cardinality-nrOfAbsent,nrOfUndet);
			    	        		for(boolean[] config:configs){
			    	        			checkForStop();
			    	        			// A configuration that selects all atoms of a known bad
			    	        			// combination would fail the consistency check again.
			    	        			if(cacheBadAtoms[n]!=null){
			    	        				int k;
			    	        				for(k=cacheBadAtoms[n].size()-1;k>=0;k--){
			    	        					if(isCoveredBy(cacheBadAtoms[n].get(k),config)){
			    	        						break;
			    	        					}
			    	        				}
			    	        				if(k>=0){
					    						continue;
					    					}
			    	        			}
			    	        			// The chosen atoms are turned into existential constants
			    	        			// and checked against smaller explanations first, so that
			    	        			// no database query runs for a configuration whose every
			    	        			// instance is non-minimal.
			    	        			if(orgSize>0){
			    	        				int k=nrOfAbsent;
			    	        				Map<Integer,Integer> headMap=new HashMap<Integer,Integer>();
		    			        			for(int p=0;p<config.length;p++){
		    			        				if(config[p]){
		    			        					Term[] args=new Term[undetAtoms[p].getArity()];
		    			                	        for(int j=0;j<args.length;j++){
		    			                	        	if(undetAtoms[p].getArgument(j) instanceof Variable){
		    			                        				int index=((Variable)undetAtoms[p].getArgument(j)).getIndex();
		    			                        				Integer id=headMap.get(index);
		    			                        				if(id==null){
		    			                        					id=-1-headMap.size();
		    			                        					headMap.put(index, id);
		    			                        				}
		    			                        				args[j]=Rewriter.m_termFactory.getConstant("\""+id.toString()+"\"");
		    			                        			}else{
		    			                        				args[j]=undetAtoms[p].getArgument(j);
		    			                        			}
		    			                	        }
		    			                	        absentAtoms[k++]=Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[p].getName(), args);
		    			        				}
		    			        			}
		    			        			Term[] explanation=new Term[k];
		    			        			System.arraycopy(absentAtoms, 0, explanation, 0, k);
		    			        			boolean foundSubset=false;
		    			        			//check subsumption
		    			        			for(int p=0;p<orgSize;p++){
					    							if(isMSubset(expList.get(p),explanation)){
					    								foundSubset=true;
					    								break;
					    							}
					    						}
		    			        			if(foundSubset){
		    			        				continue;
		    			        			}
			    	        			}
			    	        			// Size is nrOfPresent plus the unselected undetermined
			    	        			// atoms, i.e. nrOfUndet minus (cardinality-nrOfAbsent).
			    	        			Term[] body=new Term[nrOfUndet+nrOfAbsent+nrOfPresent-cardinality];
                           		        for(int p=0;p<nrOfPresent;p++){
                        		        	body[p]=presentAtoms[p];
                        		        }
                        		        int k=nrOfPresent;
			    	        			for(int p=0;p<config.length;p++){
		            		        		if(!config[p]){
		            		        			body[k++]=undetAtoms[p];
		            		        		}
		            		        	}
		            		        	// Variables of the matched atoms; a selected atom sharing
		            		        	// them gets those values from each database row.
		            		        	Set<Integer> bodyIndices=new HashSet<Integer>();
		            		        	for(int p=0;p<body.length;p++){
		            		        		for(int j=0;j<body[p].getArity();j++){
		            		        			if(body[p].getArgument(j) instanceof Variable){
		            		        				bodyIndices.add(((Variable)body[p].getArgument(j)).getIndex());
		            		        			}
		            		        		}
		            		        	}
			    	        			List<Term> exTerms=new ArrayList<Term>();
	            		        		Set<Integer> headIndices=new HashSet<Integer>();
		            		        	for(int p=0;p<config.length;p++){
		            		        		if(config[p]){
		            		        			// A selected atom whose variables all occur in the
		            		        			// matched body can be tested for already holding;
		            		        			// its shared variables become head variables.
		            		        			boolean covered=true;
		            		        			for(int j=0;j<undetAtoms[p].getArity();j++){
		            		        				if(undetAtoms[p].getArgument(j) instanceof Variable){
		            		        					int index=((Variable)undetAtoms[p].getArgument(j)).getIndex();
		            		        					if(bodyIndices.contains(index)){
		            		        						headIndices.add(index);
		            		        					}else{
		            		        						covered=false;
		            		        					}
		            		        				}
		            		        			}
		            		        			if(covered){
		            		        				exTerms.add(undetAtoms[p]);
		            		        			}
		            		        		}
		            		        	}
		            		        	// The head variables are taken in the set's iteration
		            		        	// order once; the keys built from result columns below use
		            		        	// this same order.
		            		        	Variable[] arguments=new Variable[headIndices.size()];
		            		        	//generate key
		            		        	k=0;
		            		        	for(int index:headIndices){
		            		        		arguments[k++]=Rewriter.m_termFactory.getVariable(index);
		            		        	}
			            		        Term head=Rewriter.m_termFactory.getFunctionalTerm("Q", arguments);
			                	        //compute the keys for which a selected atom already holds
			                	        Set<int[]> forbiddenSet=new TreeSet<int[]>(comparator);
			                	        if(exTerms.size()>0){
			                	        	Term[] exBody=new Term[body.length+1];
					                        System.arraycopy(body, 0, exBody, 0, body.length);
			                	        	Statement stmt=databaseHandler.createStatement(false);
			                	        	for(k=0;k<exTerms.size();k++){
			                	        		exBody[body.length]=exTerms.get(k);
				                	        	lastSQL=Evaluator.getSimpleSQL(new Clause(exBody, head),false);
				                	        	ResultSet rs=stmt.executeQuery(lastSQL);
				                	        	while(rs.next()){
				                	        		int[] key=new int[arguments.length];
							    	        		for(int p=0;p<arguments.length;p++){
							    	        			key[p]=rs.getInt(p+1);
							    	        		}
				                	        		forbiddenSet.add(key);
				                	        	}
				                	        	rs.close();
			                	        	}
			                	        	stmt.close();
			                	        }
			    	        			// Each row of this query is a binding of the head
			    	        			// variables under which the unselected atoms match stored
			    	        			// facts.
			    	        			lastSQL=Evaluator.getSimpleSQL(new Clause(body, head), false);
					            		Statement stmt=databaseHandler.createStatement(false);
					                	ResultSet rs=stmt.executeQuery(lastSQL);
					                	Map<Integer,Integer> headMap=null;
					                	while(rs.next()){
					                		checkForStop();
					                		//only checks the first one in the solution, 
					                		//because the result contains individuals with all possible combinations.
					                		if(headMap==null&&constraints!=null){ //when cardinality-nrOfAbsent==1 and the remaining atom does not contain shared constants (variables in the resulted query), the checking can be skipped.
					                			// Skipped only when exactly one atom is abduced and
					                			// all its arguments are variables.
					                			if(cardinality-nrOfAbsent>1||!isFreeSingleAtom(config,undetAtoms)){
							                		// The selected atoms get existential constants
							                		// everywhere, and the whole pattern is tested once;
							                		// if it clashes, the configuration is recorded as
							                		// bad and no rows are read.
							                		k=nrOfAbsent;
							                		headMap=new HashMap<Integer,Integer>();
							        				for(int p=0;p<config.length;p++){
							        					if(config[p]){
							        						Term[] args=new Term[undetAtoms[p].getArity()];
							        						for(int j=0;j<args.length;j++){
							        							if(undetAtoms[p].getArgument(j) instanceof Variable){
							                        				int index=((Variable)undetAtoms[p].getArgument(j)).getIndex();
							                        				Integer id=headMap.get(index);
							                        				if(id==null){
							                        					id=-1-headMap.size();
							                        					headMap.put(index, id);
							                        				}
							                        				args[j]=Rewriter.m_termFactory.getConstant("\""+id.toString()+"\"");
							                        			}else{
							                        				args[j]=undetAtoms[p].getArgument(j);
							                        			}
							                	        	}
							                	        	absentAtoms[k++]=Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[p].getName(), args);
							        					}
							        				}
							        				if(!isConsistent(absentAtoms,k,constraints,databaseHandler,conceptOnly)){
							        					if(cacheBadAtoms[n]==null){
							        						cacheBadAtoms[n]=new ArrayList<int[]>();
							        					}
							        					int[] badAtoms=new int[cardinality-nrOfAbsent];
							        					k=0;
							        					for(int p=0;p<nrOfUndet;p++){
							        						if(config[p]){
							        							badAtoms[k++]=p;
							        						}
							        					}
							        					cacheBadAtoms[n].add(badAtoms);
							        					break;
							        				}
					                			}
					                		}
					                		// A fresh map per row; being non-null it also keeps
					                		// the one-time check above from running again for this
					                		// configuration.
					                		headMap=new HashMap<Integer,Integer>();
					                		int[] key=new int[arguments.length];
					        	        	for(int p=0;p<arguments.length;p++){
					        	        		key[p]=rs.getInt(p+1);
					        	        	}
					        	        	// Rows where a selected atom already holds are
					        	        	// skipped.
					        	        	if(forbiddenSet.contains(key)){
					        	        		continue;
					        	        	}
					        	        	for(int p=0;p<arguments.length;p++){
					        	        		headMap.put(arguments[p].getIndex(), key[p]);
					        	        	}
	        	        					// Head variables take the row's ids; other variables
	        	        					// get existential ids starting at
	        	        					// arguments.length-1-headMap.size(). With two head
	        	        					// variables the map has two entries, so the first free
	        	        					// variable gets -1 and the next -2.
	        	        					k=nrOfAbsent;
	        	        					for(int p=0;p<config.length;p++){
	        	        						if(config[p]){
	        	        							Term[] args=new Term[undetAtoms[p].getArity()];
	        	        							for(int j=0;j<args.length;j++){
	        	        								if(undetAtoms[p].getArgument(j) instanceof Variable){
	        	                        				int index=((Variable)undetAtoms[p].getArgument(j)).getIndex();
	        	                        				Integer id=headMap.get(index);
	        	                        				if(id==null){
	        	                        					id=arguments.length-1-headMap.size();
	        	                        					headMap.put(index, id);
	        	                        				}
	        	                        				args[j]=Rewriter.m_termFactory.getConstant("\""+id.toString()+"\"");
	        	                        			}else{
	        	                        				args[j]=undetAtoms[p].getArgument(j);
	        	                        			}
	        	                	        	}
	        	        							absentAtoms[k++]=Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[p].getName(), args);
	        	        						}
	        	        					}
			            			        Term[] explanation=new Term[k];
	        	        					System.arraycopy(absentAtoms, 0, explanation, 0, k);
	        	        					boolean foundSubset=false;
	        	        					//check subsumption
	        	        					for(int p=0;p<orgSize;p++){
	        	        						if(isMSubset(expList.get(p),explanation)){
	        	        							foundSubset=true;
	        	        							break;
	        	        						}
	        	        					}
		    			        			if(!foundSubset){
		    			        				// Unlike the generic check, this one tests the
		    			        				// concrete atoms of this row.
		    			        				if(constraints==null||isConsistent(absentAtoms,k,constraints,databaseHandler,conceptOnly)){
		    			        					boolean canBeAdded=true;
		    			    	        			List<Integer> moreGeneralIndices=null;
			    			        				outer4:for(int p=0;p<extendedClauses.size();p++){
							        					if(p==n){
								        					continue outer4;
								        				}
				    			        				int flag=isSubsetOfInstance(explanation,extendedClauses.get(p).getBody());
			    									    if(flag!=0){
			    									    	if(flag<0){
			    									    		canBeAdded=false;
			    									    	}
			    									    	if(moreGeneralIndices==null){
			    									    		moreGeneralIndices=new ArrayList<Integer>();
			    									    	}
			    									    	moreGeneralIndices.add(p);
			    									    }
			    								    }
			    									if(canBeAdded&&moreGeneralIndices!=null){
			    			    						for(int generalIdx:moreGeneralIndices){
			    			    							if(bufferedExplanations[generalIdx]!=null){
			    			    								for(int j=0;j<bufferedExplanations[generalIdx].size();j++){
			    			    									if(isMSubset(bufferedExplanations[generalIdx].get(j).getAtoms(), explanation)){
			    			    										canBeAdded=false;
			    			    										break;
			    			    									}
			    			    								}
			    			    								if(!canBeAdded){
			    			    									break;
			    			    								}
			    			    							}
			    			    						}
			    			    						if(!canBeAdded){
			    			    							moreGeneralIndices=null;
			    			    						}
			    		    		    			}
			    		    		    			if(moreGeneralIndices!=null){
			    		    		    				if(bufferedExplanations[n]==null){
			    		    		    					bufferedExplanations[n]=new ArrayList<BufferedExplanation>();
			    												}
			    			    							bufferedExplanations[n].add(new BufferedExplanation(explanation,moreGeneralIndices,canBeAdded));
			    			    						}
					    				    			if(canBeAdded){
						    				    			//all the checkings are passed, insert it.
			    			    							expList.add(explanation);
			    			    						}
		    			        				}
		    			        			}
					        	        }
				                		rs.close();
				                		stmt.close();
		            		    }
			    			}
		    				}
		    				// The classification loop runs once per clause; this break ends it
		    				// after the candidates are handled.
		    				break;
		    			}catch(SQLException e){
		    				if(lastSQL!=null){
		        				System.err.println(lastSQL);
		        			}
		    				e.printStackTrace();
		        			throw new OperatorException(e.getMessage());
		    			}
	        		}
	        	}
	        	// After all clauses at this size, each deferred candidate is dropped if an
	        	// explanation buffered for a related clause fits inside it, and is added
	        	// otherwise.
	        	for(int n=0;n<extendedClauses.size();n++){
	        		if(bufferedExplanations[n]!=null){
	        			for(int i=bufferedExplanations[n].size()-1;i>=0;i--){
	        				if(!bufferedExplanations[n].get(i).isAdded()){
	        					checkForStop();
	        					List<Integer> moreGeneralIndices=bufferedExplanations[n].get(i).getMoreGeneralIndices();
	        					boolean foundSubset=false;
	        					for(int k:moreGeneralIndices){
	        						if(bufferedExplanations[k]==null){
	        							continue;
	        						}
		    						for(int j=0;j<bufferedExplanations[k].size();j++){
		    							if(isMSubset(bufferedExplanations[k].get(j).getAtoms(), bufferedExplanations[n].get(i).getAtoms())){
		    								foundSubset=true;
		    								break;
		    							}
		    						}
		    						if(!foundSubset){
		    							continue;
		    						}
		    						break;
		    					}
	        					if(foundSubset){
		    						bufferedExplanations[n].remove(i);
	        					}else{
	        						expList.add(bufferedExplanations[n].get(i).getAtoms());
	        					}
	    					}
		    			}
	        		}
	        	}
         	}
        }
        try{
        	// The database flags are reset before the result is built.
        	restoreDatabase(predicates,databaseHandler);
	        // Entailment or an empty search gives a one-column table holding one status row.
	        if(isEntailed||expList.size()==0){
	        	Attribute attrExplanation=AttributeFactory.createAttribute("explanation", Ontology.NOMINAL);
		        MemoryExampleTable table=new MemoryExampleTable(new Attribute[]{attrExplanation});
        		int[] row=new int[1];
	        	if(isEntailed){
	        		row[0]=attrExplanation.getMapping().mapString("has_been_entailed");
	        	}else{
	        		row[0]=attrExplanation.getMapping().mapString("cannot_be_entailed");
	        	}
	        	table.addDataRow(new IntArrayDataRow(row));
	        	explanationOutput.deliver(table.createExampleSet());
	        }else{
		        //convert to exampleset
		        int size=expList.get(expList.size()-1).length;
		        List<Attribute> attributes=new ArrayList<Attribute>(size);
		        for(int i=1;i<=size;i++){
		        	attributes.add(AttributeFactory.createAttribute("fact_"+i, Ontology.NOMINAL));
		        }
		        // Filled lazily with each column's mapping index for the empty string, so the
		        // padding value is mapped once per column.
		        int[] nullIndices=new int[attributes.size()];
		        for(int i=0;i<size;i++){
		        	nullIndices[i]=-1;
		        }
		        MemoryExampleTable table=new MemoryExampleTable(attributes);
		        for(int i=0;i<expList.size();i++){
		        	Term[] explanation=expList.get(i);
		        	int[] row=new int[attributes.size()];
		        	for(int j=0;j<row.length;j++){
		        		if(j<explanation.length){
		        			row[j]=attributes.get(j).getMapping().mapString(decodeAtom(explanation[j],databaseHandler));
		        		}else{
		        			if(nullIndices[j]<0){
		        				nullIndices[j]=attributes.get(j).getMapping().mapString("");
		        			}
		        			row[j]=nullIndices[j];
		        		}
		        	}
		        	table.addDataRow(new IntArrayDataRow(row));
		        }
		        explanationOutput.deliver(table.createExampleSet());
	        }
	        databaseHandler.disconnect();
        }catch(SQLException e){
        	e.printStackTrace();
        	throw new OperatorException(e.getMessage());
        }
	    }finally{
	    	// Disconnecting here also covers runs that end by an exception.
	    	if(databaseHandler!=null){
	    		try{
	    			databaseHandler.disconnect();
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    	}
	    }
	}

	/**
	 * Unifies each pair of body atoms, keeps the first with the unifier applied, drops the second,
	 * and recurses on the new clause; e.g. A(x),A(y),R(x,y) gives A(x),R(x,x). Each body shrinks
	 * by one per step, so recursion ends, and isDuplicate keeps the list free of clauses equal up
	 * to renaming.
	 */
	private void expandClause(Clause clause) {
		for(int i=0;i<clause.getBody().length;i++){
			for(int j=i+1;j<clause.getBody().length;j++){
				Substitution substitution=Substitution.mostGeneralUnifier(clause.getBody()[i],clause.getBody()[j], Rewriter.m_termFactory);
				if(substitution==null){
					continue;
				}
				Term[] bodyAtoms=new Term[clause.getBody().length-1];
				for(int k=0;k<clause.getBody().length;k++){
					if(k<j){
						bodyAtoms[k]=clause.getBody()[k].apply(substitution, Rewriter.m_termFactory);
					}else if(k>j){
						bodyAtoms[k-1]=clause.getBody()[k].apply(substitution, Rewriter.m_termFactory);
					}
				}
				Clause extended=new Clause(bodyAtoms,clause.getHead());
				if(!isDuplicate(extended)){
					extendedClauses.add(extended);
					expandClause(extended);
				}
			}
		}
	}

	/**
	 * Compares against every clause collected so far, including the rewritten clauses placed first
	 * in the list.
	 */
	private boolean isDuplicate(Clause extended) {
		for(Clause clause:extendedClauses){
			if(clause.isEquivalentUpToVariableRenaming(extended)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the flag column in every used table and drops the id table, undoing updateDatabase.
	 */
	private void restoreDatabase(Set<String> predicates, DatabaseHandler databaseHandler) throws SQLException {
		Statement stmt=databaseHandler.createStatement(false);
        for(String predicate:predicates){
        	lastSQL=("update "+quoteIdentifier(predicate)+" set is_new=0");
        	stmt.executeUpdate(lastSQL);
        }
		lastSQL="drop table if exists `_temp`";
        stmt.executeUpdate(lastSQL);
        stmt.close();
	}

	/**
	 * Writes the inconsistent fact ids one per line to a local file, loads them into a table keyed
	 * by id, and in each predicate table sets is_new to 2 for rows with those ids and 0 for all
	 * others. Each table needs id and is_new columns, and the file lies in the working directory.
	 */
	private void updateDatabase(Set<Integer> incSet, Set<String> predicates,DatabaseHandler databaseHandler) throws SQLException, IOException {
		PrintStream out=new PrintStream("inconsistency.tmp");
        for(int id:incSet){
        	out.println(id);
        }
        out.close();
        Statement stmt=databaseHandler.createStatement(false);
        lastSQL="drop table if exists `_temp`";
        stmt.executeUpdate(lastSQL);
        lastSQL="create table `_temp`(id int not null, primary key(id))";
        stmt.executeUpdate(lastSQL);
        // The ignore keyword makes rows whose id is already in the table get skipped instead of
        // failing the load.
        lastSQL="load data local infile 'inconsistency.tmp' ignore into table `_temp`";
        stmt.executeUpdate(lastSQL);
        for(String predicate:predicates){
        	lastSQL=("update "+quoteIdentifier(predicate)+" set is_new=0");
        	stmt.executeUpdate(lastSQL);
        	lastSQL=("update "+quoteIdentifier(predicate)+" set is_new=2 where id in (select id from `_temp`)");
        	stmt.executeUpdate(lastSQL);
        }
        stmt.close();
        FileUtils.delete("inconsistency.tmp");
	}

	/**
	 * True when every selected atom has only variable arguments; atoms left unselected are not
	 * checked.
	 */
	private boolean isFreeSingleAtom(boolean[] config, Term[] undetAtoms) {
		for(int i=0;i<config.length;i++){
			if(config[i]){
				for(int j=0;j<undetAtoms[i].getArity();j++){
					if(!(undetAtoms[i].getArgument(j) instanceof Variable)){
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * True when every index of the bad combination is selected in the configuration; e.g. {0,2} is
	 * covered by [T,F,T] but not by [T,T,F].
	 */
	private boolean isCoveredBy(int[] badAtoms, boolean[] config) {
		for(int i=0;i<badAtoms.length;i++){
			if(!config[badAtoms[i]]){
				return false;
			}
		}
		return true;
	}

	/**
	 * Renders an atom as Name(arg,...) for the output: an existential constant "-N" prints as
	 * ?(N-1), and any other argument is parsed as an id and shown by idMap, then by the individual
	 * table, then by its raw name.
	 */
	private String decodeAtom(Term atom, DatabaseHandler databaseHandler) throws SQLException {
		Statement stmt=null;
		StringBuffer atomBuf=new StringBuffer();
		atomBuf.append(atom.getName());
		atomBuf.append('(');
		for(int i=0;i<atom.getArity();i++){
			if(i>0){
				atomBuf.append(',');
			}
			int length=atom.getArgument(i).getName().length();
			// "-1" becomes ?0 and "-2" becomes ?1.
			if(atom.getArgument(i).getName().startsWith("\"-")){
				//this is an ASK existential constant
				int index=Integer.parseInt(atom.getArgument(i).getName().substring(2,length-1))-1;
				atomBuf.append('?');
				atomBuf.append(index);
			}else{
				int id=Integer.parseInt(atom.getArgument(i).getName().substring(1,length-1));
				String name=idMap.get(id);
				if(name==null){
					if(stmt==null){
						stmt=databaseHandler.createStatement(false);
					}
					lastSQL="select name from individual where id="+id;
			    	ResultSet rs=stmt.executeQuery(lastSQL);
			    	if(rs.next()){
				    	name="<"+rs.getString(1)+">";
			    	}else{
			    		name=atom.getArgument(i).getName();
			    	}
			    	rs.close();
				}
				atomBuf.append(name);
			}
		}
		atomBuf.append(')');
		if(stmt!=null){
			stmt.close();
		}
		return atomBuf.toString();
	}

	/**
	 * Returns true when each atom of subset maps to a distinct atom of set. An existential
	 * constant "-N" is bound consistently in slot N-1, and other constants must match exactly. An
	 * atom tries the free atoms of set, going back to an earlier choice when a later atom cannot be
	 * placed. Example: "-3" uses varMap[2], so varMap is as long as the
	 * largest N.
	 */
	private boolean isMSubset(Term[] subset, Term[] set) {
        int maxNumber=0;
        for(int i=0;i<subset.length;i++){
        	for(int j=0;j<subset[i].getArity();j++){
        		if(subset[i].getArgument(j).getName().startsWith("\"-")){
        			int length=subset[i].getArgument(j).getName().length();
        			int number=Integer.parseInt(subset[i].getArgument(j).getName().substring(2, length-1));
        			if(number>maxNumber){
        				maxNumber=number;
        			}
        		}
        	}
        }
        // With no existential constants the map is empty and every argument must match exactly.
        String[] varMap=new String[maxNumber];
        boolean[] visited=new boolean[set.length];
        return mapFrom(0,subset,set,visited,varMap);
	}

	/**
	 * Places subset[i..] into unused atoms of set by depth-first search; an empty remainder counts
	 * as success.
	 */
	private boolean mapFrom(int i,Term[] subset,Term[] set,boolean[] visited,String[] varMap){
		if(i>=subset.length){
			return true;
		}
		for(int j=0;j<set.length;j++){
			if(visited[j]){
				continue;
			}
			// canMapAtom keeps its bindings on success, so a snapshot is needed to undo them when
			// the deeper search fails.
			String[] saved=varMap.clone();
			if(canMapAtom(subset[i],set[j],varMap)){
				visited[j]=true;
				if(mapFrom(i+1,subset,set,visited,varMap)){
					return true;
				}
				visited[j]=false;
				System.arraycopy(saved,0,varMap,0,varMap.length);
			}
		}
		//the current atom subset[i] cannot be mapped to any other atoms in set
		return false;
	}

	/**
	 * Requires the same predicate name and arity; an existential constant in atom1 binds its slot
	 * to atom2's argument or must agree with an earlier binding, and any other argument must be
	 * equal. On failure only the slots bound during this call are cleared.
	 */
	private boolean canMapAtom(Term atom1, Term atom2, String[] varMap) {
		if(atom1.getName().equals(atom2.getName())&&atom1.getArity()==atom2.getArity()){
			boolean[] changed=new boolean[varMap.length];
			for(int i=0;i<atom1.getArity();i++){
				if(atom1.getArgument(i).getName().startsWith("\"-")){ //an ASK constant
						int length=atom1.getArgument(i).getName().length();
						int index=Integer.parseInt(atom1.getArgument(i).getName().substring(2, length-1))-1;
						if(varMap[index]==null){
							varMap[index]=atom2.getArgument(i).getName();
							changed[index]=true;
						}else if(!varMap[index].equals(atom2.getArgument(i).getName())){
							for(int j=0;j<changed.length;j++){
								if(changed[j]){
									varMap[j]=null;
								}
							}
							return false;
						}
				}else{ //an identical individual
					if(!atom1.getArgument(i).getName().equals(atom2.getArgument(i).getName())){
						for(int j=0;j<changed.length;j++){
							if(changed[j]){
								varMap[j]=null;
							}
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
	 * Matches each subset atom greedily, without backtracking, to the first unused body atom it is
	 * an instance of: 0 when some atom finds none, else -1 if a bound variable occurs in no
	 * unmatched body atom, else 1. An empty subset gives 1.
	 */
	private int isSubsetOfInstance(Term[] subset, Term[] setWithVar) {
        int maxIndex=-1;
        for(int i=0;i<setWithVar.length;i++){
        	for(int j=0;j<setWithVar[i].getArity();j++){
        		if(setWithVar[i].getArgument(j) instanceof Variable){
        			int index=((Variable)setWithVar[i].getArgument(j)).getIndex();
        			if(index>maxIndex){
        				maxIndex=index;
        			}
        		}
        	}
        }
        String[] varMap=new String[maxIndex+1];
        boolean[] visited=new boolean[setWithVar.length];
        for(int i=0;i<subset.length;i++){
        	int j;
            for(j=0;j<setWithVar.length;j++){
            	if(visited[j]){
            		continue;
        		}
            	if(isInstanceOf(subset[i],setWithVar[j],varMap)){
            		visited[j]=true;
            		break;
            	}
            }
            if(j>=setWithVar.length){
            	//the current atom subset[i] cannot be mapped to any other atoms in set
            	return 0;
            }
        }
        // Bindings of variables that also occur in unmatched atoms are cleared, so only bound
        // variables confined to the matched atoms remain.
        for(int i=0;i<setWithVar.length;i++){
        	if(!visited[i]){
        		for(int j=0;j<setWithVar[i].getArity();j++){
            		if(setWithVar[i].getArgument(j) instanceof Variable){
            			int index=((Variable)setWithVar[i].getArgument(j)).getIndex();
            			varMap[index]=null;
            		}
            	}
        	}
        }
        //check if a variable become a individual.
        for(int i=0;i<varMap.length;i++){
        	if(varMap[i]!=null){
        		return -1;
        	}
        }
        return 1;
	}

	/**
	 * A variable in atom2 binds to atom1's argument name or must agree with its earlier binding;
	 * other arguments must be equal. On failure only the slots bound during this call are cleared.
	 */
	private boolean isInstanceOf(Term atom1, Term atom2, String[] varMap) {
		if(atom1.getName().equals(atom2.getName())&&atom1.getArity()==atom2.getArity()){
			boolean[] changed=new boolean[varMap.length];
			for(int i=0;i<atom2.getArity();i++){
				if(atom2.getArgument(i) instanceof Variable){ //a variable
					int index=((Variable)atom2.getArgument(i)).getIndex();
					if(varMap[index]==null){
						varMap[index]=atom1.getArgument(i).getName();
						changed[index]=true;
					}else if(!varMap[index].equals(atom1.getArgument(i).getName())){
						for(int j=0;j<changed.length;j++){
							if(changed[j]){
								varMap[j]=null;
							}
						}
						return false;
					}
				}else{ //an identical individual
					if(!atom1.getArgument(i).getName().equals(atom2.getArgument(i).getName())){
						for(int j=0;j<changed.length;j++){
							if(changed[j]){
								varMap[j]=null;
							}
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
	 * Checks the first nrOfAbsent atoms: any that already exists makes the set fail, then the
	 * atoms are inserted with ids -1, -2, ... and every constraint match using at least one
	 * inserted row must contain a known inconsistent subset among its stored fact ids. The
	 * inserted rows are deleted in the finally block, even when a query fails.
	 */
	private boolean isConsistent(Term[] absentAtoms, int nrOfAbsent, List<Clause> constraints, DatabaseHandler databaseHandler, boolean conceptOnly) throws SQLException {
		boolean consistent=true;
		//the absent atoms must not already be in the database
		Statement stmt=databaseHandler.createStatement(false);
		for(int i=0;i<nrOfAbsent&&consistent;i++){
			StringBuffer sqlBuf=new StringBuffer("select id from ");
			sqlBuf.append(quoteIdentifier(absentAtoms[i].getName()));
			sqlBuf.append(" where ");
			for(int j=0;j<absentAtoms[i].getArity();j++){
				if(j>0){
					sqlBuf.append(" and ");
				}
				sqlBuf.append("C");
				sqlBuf.append(j);
				sqlBuf.append("=");
				int len=absentAtoms[i].getArgument(j).getName().length();
				// Argument names are quoted ids, so the surrounding quotes are stripped.
				String id=absentAtoms[i].getArgument(j).getName().substring(1,len-1);
				// An atom with an existential argument matches no single stored row, so it is not
				// looked up.
				if(id.startsWith("-")) //skip the existential case
				{
					sqlBuf=null;
					break;
				}
				sqlBuf.append(id);
			}
			if(sqlBuf!=null){
				lastSQL=sqlBuf.toString();
				ResultSet rs=stmt.executeQuery(lastSQL);
				consistent=!rs.next();
				rs.close();
			}
		}
		if(!consistent){
			stmt.close();
			return false;
		}
		//temporarily insert the absent atoms
		Set<String> predicates=new TreeSet<String>();
		try{
		for(int i=0;i<nrOfAbsent;i++){
			StringBuffer sqlBuf=new StringBuffer("insert into ");
			sqlBuf.append(quoteIdentifier(absentAtoms[i].getName()));
			predicates.add(absentAtoms[i].getName());
			sqlBuf.append("(id");
			for(int j=0;j<absentAtoms[i].getArity();j++){
				sqlBuf.append(",C");
				sqlBuf.append(j);
			}
			sqlBuf.append(",is_new) values(");
			// Negative ids keep the inserted rows apart from stored facts and let the constraint
			// query demand them with id < 0.
			sqlBuf.append(-i-1);
			for(int j=0;j<absentAtoms[i].getArity();j++){
				sqlBuf.append(",");
				int len=absentAtoms[i].getArgument(j).getName().length();
				sqlBuf.append(absentAtoms[i].getArgument(j).getName().substring(1,len-1));
			}
			sqlBuf.append(",0)");
			lastSQL=sqlBuf.toString();
			try{
				stmt.executeUpdate(lastSQL);
			}catch(MySQLIntegrityConstraintViolationException e){
				// A rejected insert counts as a clash, and the constraint checks are then skipped.
				consistent=false;
			}
		}
		for(Clause clause:constraints){
			if(!consistent){
				break;
			}
			Term[] body=clause.getBody();
			int k;
			// Constraints that use none of the inserted predicates cannot be triggered by the new
			// rows and are skipped.
			for(k=body.length-1;k>=0;k--){
				if(predicates.contains(body[k].getName())){
					break;
				}
			}
			if(k<0){
				continue;
			}
			List<Integer> indices=new ArrayList<Integer>(k+1);
			indices.add(k);
			for(k--;k>=0;k--){
				if(predicates.contains(body[k].getName())){
					indices.add(k);
				}
			}
			lastSQL=getBodySQL(body, indices);
        	ResultSet rs=stmt.executeQuery(lastSQL);
            // Only positive ids (stored facts) are collected, and under conceptOnly only those of
            // unary atoms; a match built from inserted rows alone is a clash by itself.
            while(rs.next()&&consistent){
            	List<Integer> ids=new ArrayList<Integer>(body.length);
            	for(int i=0;i<body.length;i++){
            		if(!conceptOnly||body[i].getArity()==1){
	            		int id=rs.getInt("bid"+i);
	        			if(id>0){
	        				ids.add(id);
	        			}
            		}
            	}
        		if(ids.size()>0){
        			int[] mis=new int[ids.size()];
            		for(int i=0;i<ids.size();i++)
        	    	{
        	    		mis[i]=ids.get(i);
        	    	}
            		// Sorted so isSubset can walk both arrays in one pass.
            		Arrays.sort(mis);
	    			for(k=misList.size()-1;k>=0;k--){
	    				if(misList.get(k).length<=mis.length&&isSubset(misList.get(k),mis)){
	    					break;
	    				}
	    			}
	    			if(k<0){
	    				consistent=false;
	    			}
	    		}else{
	    			consistent=false;
	    		}
            }
            rs.close();
		}
		}finally{
		try{
		for(int i=0;i<nrOfAbsent;i++){
			StringBuffer sqlBuf=new StringBuffer("delete from ");
			sqlBuf.append(quoteIdentifier(absentAtoms[i].getName()));
			sqlBuf.append(" where id=");
			sqlBuf.append(-i-1);
			lastSQL=sqlBuf.toString();
			stmt.executeUpdate(lastSQL);
		}
		}finally{
			stmt.close();
		}
		}
		return consistent;
	}

	/**
	 * Both arrays must be sorted ascending; e.g. {2,5} is found in {1,2,5,7}, but {2,6} is not.
	 */
	private boolean isSubset(int[] is1, int[] is2) {
		for(int i=0,j=0;i<is1.length;i++){
			while(j<is2.length&&is2[j]<is1[i]){
				j++;
			}
			if(j<is2.length&&is2[j]==is1[i]){
				continue;
			}else{
				return false;
			}
		}
		return true;
	}

	/**
	 * One SELECT per listed atom position, each requiring an inserted row there; UNION drops
	 * duplicate rows.
	 */
	private String getBodySQL(Term[] body, List<Integer> indices) {
		StringBuffer result=new StringBuffer();
    	for(int i=0;i<indices.size();i++){
    		if(result.length()>0){
    			result.append(" UNION \n");
    		}
    		result.append(getBodySQL(body, indices.get(i)));
    	}
    	result.append(";");
    	return result.toString();
	}

	/**
	 * Builds a join with one aliased table per atom: repeated variables become equalities,
	 * constants are compared unquoted, and index marks the atom that must be an inserted row (id <
	 * 0); -1 marks none. E.g. A(x),R(x,y) gives SELECT DISTINCT T0.id AS bid0, T1.id AS bid1 FROM
	 * `A` AS T0, `R` AS T1 WHERE T0.C0 = T1.C0.
	 */
	private String getBodySQL(Term[] body, int index) {
		List<String> fromParts=new ArrayList<String>();
		List<String> whereParts=new ArrayList<String>();
		Map<String,String> mappingVariables=new HashMap<String,String>();
		for(int i=0;i<body.length;i++){
			Term bodyAtom=body[i];
			fromParts.add(quoteIdentifier(bodyAtom.getName())+" AS T"+i);
    		if(i==index){
    			whereParts.add("T"+i+".id < 0");
    		}
			for(int j=0;j<bodyAtom.getArity();j++){
				if(bodyAtom.getArgument(j) instanceof Variable){
					Variable var=(Variable)bodyAtom.getArgument(j);
					if(!mappingVariables.containsKey(var.getName())){
						mappingVariables.put(var.getName(), "T"+i+".C"+j);
					}else{
						// Each later occurrence is equated to the previous one, so every
						// occurrence of a variable ends up joined in a chain.
						whereParts.add(mappingVariables.get(var.getName())+" = "+"T"+i+".C"+j);
						mappingVariables.put(var.getName(), "T"+i+".C"+j);
					}
				}
				if(bodyAtom.getArgument(j) instanceof FunctionalTerm){
					FunctionalTerm constant=(FunctionalTerm)bodyAtom.getArgument(j);
					whereParts.add("T"+i+".C"+j+" = "+constant.getName().substring(1,constant.getName().length()-1));
				}
			}
		}
		//generate the SQL code
    	StringBuffer result=new StringBuffer("SELECT DISTINCT ");
    	for(int i=0;i<body.length;i++){
    		if(i>0){
    			result.append(", ");
    		}
    		result.append('T');
    		result.append(i);
    		result.append(".id AS bid");
    		result.append(i);
    	}
    	if(fromParts.size()>0){
	    	result.append(" FROM ");
	    	for(int i=0;i<fromParts.size();i++){
	    		if(i>0){
	    			result.append(", ");
	    		}
	    		result.append(fromParts.get(i));
	    	}
    	}
    	if(whereParts.size()>0){
	    	result.append(" WHERE ");
	    	for(int i=0;i<whereParts.size();i++){
	    		if(i>0){
	    			result.append(" AND ");
	    		}
	    		result.append(whereParts.get(i));
	    	}
    	}
    	return result.toString();
	}

	private static String quoteIdentifier(String name) {
		// Backtick quoting with inner backticks doubled, e.g. a`b becomes `a``b`.
		return "`"+name.replace("`", "``")+"`";
	}

	/**
	 * Returns every way to pick select of total positions as a boolean mask; e.g. 1 of 3 gives
	 * [F,F,T], [F,T,F], [T,F,F] in that order.
	 */
	private List<boolean[]> getAllConfigs(int select, int total) {
		totalLength=total;
		configurations=new ArrayList<boolean[]>();
		path=new int[select];
		setPath(0,0);
		return configurations;
	}

	private void setPath(int i, int count) {
		if(i==totalLength){
			if(count==path.length){
				boolean[] config=new boolean[totalLength];
				for(int j=0;j<count;j++){
					config[path[j]]=true;
				}
				configurations.add(config);
			}
			return;
		}
		// Skipping position i is allowed only if the positions left after it can still supply the
		// picks still needed: totalLength-i-1 >= path.length-count.
		if(totalLength-i+count>path.length){
			setPath(i+1,count);
		}
		if(count<path.length){
			path[count]=i;
			setPath(i+1,count+1);
		}
	}

	private boolean isGroundAtom(Term atom) {
		Term[] arguments=atom.getArguments();
		for(int i=0;i<arguments.length;i++){
			if(arguments[i] instanceof Variable){
				return false;
			}
		}
		return true;
	}

	/**
	 * Rebuilds each clause with named individuals in head and body replaced by id constants; the
	 * arguments are copied before the copy is edited.
	 */
	private void replaceConstants(List<Clause> clauses, DatabaseHandler databaseHandler) throws SQLException {
		for(int c=0;c<clauses.size();c++){
			Clause clause=clauses.get(c);
			Term[] arguments=clause.getHead().getArguments().clone();
			replaceConstants(arguments,databaseHandler);
			Term head=Rewriter.m_termFactory.getFunctionalTerm(clause.getHead().getName(), arguments);
			Term[] body=new Term[clause.getBody().length];
			for(int i=0;i<body.length;i++){
				Term term=clause.getBody()[i];
				arguments=term.getArguments().clone();
				replaceConstants(arguments,databaseHandler);
				body[i]=Rewriter.m_termFactory.getFunctionalTerm(term.getName(), arguments);
			}
			clauses.set(c, new Clause(body,head));
		}
	}

	private void replaceConstants(Term[] arguments, DatabaseHandler databaseHandler) throws SQLException {
		PreparedStatement stmt=null;
		for(int i=0;i<arguments.length;i++){
			// Only <name> arguments are looked up; anything else is kept. An unknown name becomes
			// "0" and is logged.
			if(arguments[i].getName().startsWith("<")&&arguments[i].getName().endsWith(">")){
				String individual=arguments[i].getName().substring(1,arguments[i].getName().length()-1);
				if(stmt==null){
					//first time execution
					stmt=databaseHandler.getConnection().prepareStatement("select id from individual where name=?");
				}
				int id=0;
				lastSQL="select id from individual where name='"+individual+"'";
				stmt.setString(1, individual);
		        ResultSet rs=stmt.executeQuery();
				if(rs.next()){
					id=rs.getInt(1);
				}
				rs.close();
				arguments[i]=Rewriter.m_termFactory.getConstant("\""+id+"\"");
				if(id==0){
					getLog().logError("Cannot find individual <"+individual+"> in the ontology!");
				}else{
					idMap.put(id, "<"+individual+">");
				}
			}
		}
		if(stmt!=null){
			stmt.close();
		}
	}

	/**
	 * Replaces each <name> and then each 'literal' in the query text with its quoted id, one match
	 * at a time; the matcher is rebuilt after each replacement because the text has changed. An
	 * unknown name or literal becomes "0" and is logged.
	 */
	private String replaceConstant(String queryStr, DatabaseHandler databaseHandler) throws SQLException {
		PreparedStatement stmt=null;
		Pattern pattern=Pattern.compile("<[^<>]+>");
		Matcher m=pattern.matcher(queryStr);
		while(m.find()){
			String individual=queryStr.substring(m.start()+1,m.end()-1);
			if(stmt==null){
				//first time execution
				stmt=databaseHandler.getConnection().prepareStatement("select id from individual where name=?");
			}
			int id=0;
			lastSQL="select id from individual where name='"+individual+"'";
			stmt.setString(1, individual);
	        ResultSet rs=stmt.executeQuery();
			if(rs.next()){
				id=rs.getInt(1);
			}
			rs.close();
			queryStr=m.replaceFirst("\""+id+"\"");
			if(id==0){
				getLog().logError("Cannot find individual <"+individual+"> in the ontology!");
			}else{
				idMap.put(id, "<"+individual+">");
			}
			m=pattern.matcher(queryStr);
		}
		if(stmt!=null){
			stmt.close();
			stmt=null;
		}
		// Literals are looked up in the literal table; the pattern does not match the empty
		// literal ''.
		pattern=Pattern.compile("'[^']+'");
		m=pattern.matcher(queryStr);
		while(m.find()){
			String literal=queryStr.substring(m.start()+1,m.end()-1);
			if(stmt==null){
				//first time execution
				stmt=databaseHandler.getConnection().prepareStatement("select id from literal where name=?");
			}
			int id=0;
			lastSQL="select id from literal where name='"+literal+"'";
			stmt.setString(1, literal);
	        ResultSet rs=stmt.executeQuery();
			if(rs.next()){
				id=rs.getInt(1);
			}
			rs.close();
			queryStr=m.replaceFirst("\""+id+"\"");
			if(id==0){
				getLog().logError("Cannot find literal '"+literal+"' in the ontology!%n");
			}else{
				idMap.put(id, "'"+literal+"'");
			}
			m=pattern.matcher(queryStr);
		}
		if(stmt!=null){
			stmt.close();
		}
		return queryStr;
	}
}
