/*
 * Derives abductive explanations for observed assertions from a list of rule-like patterns over a
 * relation store. doWork first caps the hypothesis size and builds a propagated copy of the store.
 * It then turns property and class assertion rows into id triples that the copy does not already
 * contain. For each such observation it fills every matching pattern's body with the observation's
 * ids, assumes each subset of body atoms up to the cap, and answers the rest as a query against
 * the store. It keeps the non-subsumed hypotheses that pass loop propagation. getAllConfigs and
 * setPath share three fields to enumerate the subsets, so they must not run concurrently.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.RelationStore;
import com.solrevex.operator.owl.StorePatternList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.semanticweb.owlapi.model.IRI;

public class PatternBasedAbductionOperator extends Operator {

	private static final String PARAMETER_SOURCE_ATTRIBUTE = "subject_attribute";
    private static final String PARAMETER_PROPERTY_ATTRIBUTE = "property_attribute";
    private static final String PARAMETER_OBJECT_ATTRIBUTE = "object_attribute";
    
    private static final String PARAMETER_INDIVIDUAL_ATTRIBUTE = "individual_attribute";
    private static final String PARAMETER_CLASS_ATTRIBUTE = "class_attribute";
	
    private static final String PARAMETER_MAX_CARDINALITY = "max_cardinality";
    
    /**
     * doWork reads this port with getDataOrNull, so no property observations are collected when
     * nothing is delivered here.
     */
    private InputPort passertSetInput = (InputPort) getInputPorts().createPort("property assertions");
    
    private InputPort cassertSetInput = (InputPort) getInputPorts().createPort("class assertions");

    /**
     * The only input doWork requires; its store, id mappings and patterns drive the whole
     * computation, and it is delivered again on the patterns output at the end.
     */
    private InputPort patternListInput = getInputPorts().createPort("patterns", StorePatternList.class);
	
    private OutputPort explanationOutput = (OutputPort) getOutputPorts().createPort("explanations");
    
    private OutputPort patternListOutput = (OutputPort) getOutputPorts().createPort("patterns");
    	
	/**
	 * Declares the two assertion inputs as example-set ports, the explanations output as a
	 * generated StorePatternList and the pattern list as passed through, matching what doWork
	 * delivers.
	 */
	public PatternBasedAbductionOperator(OperatorDescription description) {
		super(description);
		passertSetInput.addPrecondition(new SimplePrecondition(passertSetInput, new ExampleSetMetaData(), false));
		cassertSetInput.addPrecondition(new SimplePrecondition(cassertSetInput, new ExampleSetMetaData(), false));
	    getTransformer().addGenerationRule(explanationOutput, StorePatternList.class);
	    getTransformer().addPassThroughRule(patternListInput, patternListOutput);
	}

	@Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The three triple-attribute parameters register this condition, tying them to whether the
        // property assertions port is connected.
        PortConnectedCondition condition = new PortConnectedCondition(this, new PortProvider() {
            public Port getPort() {
                return passertSetInput;
            }
        }, true, true);
        
        ParameterType type = new ParameterTypeAttribute(PARAMETER_SOURCE_ATTRIBUTE, "The name of the attribute that stores the names of subjects in the property assertion set.", passertSetInput, true, false, new int[] {Ontology.NOMINAL});
        type.registerDependencyCondition(condition);
        types.add(type);
        type = new ParameterTypeAttribute(PARAMETER_PROPERTY_ATTRIBUTE, "The name of the attribute that stores the names of properties in the property assertion set.", passertSetInput, true, false, new int[] {Ontology.NOMINAL});
        type.registerDependencyCondition(condition);
        types.add(type);
        type = new ParameterTypeAttribute(PARAMETER_OBJECT_ATTRIBUTE, "The name of the attribute that stores the names of objects in the property assertion set.", passertSetInput, true, false, new int[] {Ontology.NOMINAL});
        type.registerDependencyCondition(condition);
        types.add(type);
        
        condition = new PortConnectedCondition(this, new PortProvider() {
            public Port getPort() {
                return cassertSetInput;
            }
        }, true, true);
        type = new ParameterTypeAttribute(PARAMETER_INDIVIDUAL_ATTRIBUTE, "The name of the attribute that stores the names of individuals in the class assertion set.", cassertSetInput, true, false, new int[] {Ontology.NOMINAL});
        type.registerDependencyCondition(condition);
        types.add(type);
        type = new ParameterTypeAttribute(PARAMETER_CLASS_ATTRIBUTE, "The name of the attribute that stores the names of classes in the class assertion set.", cassertSetInput, true, false, new int[] {Ontology.NOMINAL});
        type.registerDependencyCondition(condition);
        types.add(type);
          
        // The default 0 means unlimited; otherwise doWork uses this value only when it is smaller
        // than the longest pattern body.
        types.add(new ParameterTypeInt(PARAMETER_MAX_CARDINALITY, "The maximum cardinality for a computed abducitve explanation. 0 means no limitation on cardinality.", 0, Integer.MAX_VALUE, 0, false));
        
		return types;
	}

    public void doWork() throws OperatorException {
        StorePatternList patternList = patternListInput.getData(StorePatternList.class);
        
        // Starts from the longest pattern body, since no configuration can choose more atoms than
        // a body has.
        int maxCardinality = 0;
        for (Pair<Literal, Literal[]> pair : patternList.getPairList()) {
             if (pair.getSecond().length > maxCardinality) {
            	  maxCardinality = pair.getSecond().length;
             }
        }
        int maxCard = getParameterAsInt(PARAMETER_MAX_CARDINALITY);
        // Example: with a longest body of 4 atoms, parameter 2 gives 2, while parameter 6 or 0
        // leaves 4.
        if (maxCard > 0 && maxCard < maxCardinality) {
        	maxCardinality = maxCard;
        }
                
        RelationStore store = patternList.getStore();
        // fullStore holds the store's triples after loop propagation, and observations it already
        // contains are dropped. It later serves as the scratch store for testing explanations, and
        // the commit here pairs with the rollback after each test below.
        RelationStore fullStore = store.cloneWithoutTriples();
        fullStore.loopPropagation(store.getAllTriples());
        fullStore.commit();
        
        List<int[]> observations = new ArrayList<int[]>();
        
        Attribute subjAttr = null, objAttr = null, propAttr = null;
        
        ExampleSet tripleSet = passertSetInput.getDataOrNull(ExampleSet.class);
        if (tripleSet != null) {
        	subjAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_SOURCE_ATTRIBUTE));
        	objAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_OBJECT_ATTRIBUTE));
        	propAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_PROPERTY_ATTRIBUTE));
            
        	for (Example example: tripleSet) {
        		String head = example.getNominalValue(subjAttr);
            	String tail = example.getNominalValue(objAttr);
            	String relation = example.getNominalValue(propAttr);
            	Integer hid = patternList.mapEntitiy(head);
            	Integer tid = patternList.mapEntitiy(tail);
            	Integer rid = patternList.mapRelation(relation);
            	// Rows whose subject, object or property has no id in the pattern list are
            	// skipped, as are triples fullStore already contains.
            	if (hid != null && rid != null && tid != null && !fullStore.tripleExists(hid, rid, tid)) {
            		// Fills a missing relation IRI so the goal literal built for this observation
            		// below has a predicate.
            		if (store.getRelations()[rid] == null) store.getRelations()[rid] = IRI.create(relation);
            		observations.add(new int[]{hid, rid, tid});
            	}
        	}
        }
        
        Attribute indAttr = null, classAttr = null;
        ExampleSet pairSet = cassertSetInput.getDataOrNull(ExampleSet.class);
        if (pairSet != null) {
        	indAttr = pairSet.getAttributes().get(getParameterAsString(PARAMETER_INDIVIDUAL_ATTRIBUTE));
        	classAttr = pairSet.getAttributes().get(getParameterAsString(PARAMETER_CLASS_ATTRIBUTE));
            
        	for (Example example: pairSet) {
        		String head = example.getNominalValue(indAttr);
            	String tail = example.getNominalValue(classAttr);
            	Integer hid = patternList.mapEntitiy(head);
            	Integer tid = patternList.mapClass(tail);
            	// Class assertions become rdf:type triples; if the store's relation map has no
            	// entry for it, rid is null and every row is skipped.
            	Integer rid = store.getRelationMap().get(RelationStore.RDF_TYPE);
            	// Class ids are stored as -1 - tid, so class 0 becomes -1 and class 3 becomes -4;
            	// the same form is used for the existence check and for the observation.
            	if (hid != null && rid != null && tid != null && !fullStore.tripleExists(hid, rid, -1 - tid)) {
            		observations.add(new int[]{hid, rid, -1 - tid});
            	}
        	}
        }

        // explanationList starts with no pairs, so the only pairs it holds are the
        // goal-explanation pairs added below.
        StorePatternList explanationList = patternList.cloneWithoutPairs();
        List<Pair<Literal, Literal[]>> pairList = explanationList.getPairList();
        
        for (int[] triple: observations) {
        	checkForStop();
        	
        	// construct the goal.
        	Literal goal = new Literal(store.getRelations()[triple[1]], new String[] {String.valueOf(triple[0]), String.valueOf(triple[2])});
        	
        	// store the explanations.
        	List<Literal[]> explanations = new ArrayList<Literal[]>();
        	// The goal itself is the first candidate, so it is tested and can be emitted like any
        	// other explanation, and any later hypothesis it subsumes is dropped.
        	explanations.add(new Literal[]{goal});
        	
        	// for each pattern in the pattern list whose head predicate is the same as that of the goal.
        	for (Pair<Literal, Literal[]> pair: patternList.getPairList()) {
        		checkForStop();
        		// For rdf:type goals the pattern head must also name the same class as its second
        		// argument, compared as strings with the goal's -1 - tid form.
        		if (pair.getFirst().predicate.equals(goal.predicate) &&
        			(!goal.predicate.equals(RelationStore.RDF_TYPE) || pair.getFirst().arguments[1].equals(goal.arguments[1]))) {
        			// Copies the body, replacing only the head's two variables with the
        			// observation's subject and object ids; other variables keep their ?-names for
        			// the query step. Example: head p(?x,?y), body q(?x,?z) and observation
        			// (5,r,9) give q(5,?z).
        			Literal[] pattern = new Literal[pair.getSecond().length];
        			for (int i = 0; i < pattern.length; i++) {
        				String[] args = pair.getSecond()[i].arguments.clone();
        				for (int j = 0; j < args.length; j++) {
        					if (args[j].startsWith("?")) {
        						if (args[j].equals(pair.getFirst().arguments[0])) {
        							args[j] = String.valueOf(triple[0]);
        						}
        						else if (args[j].equals(pair.getFirst().arguments[1])) {
        							args[j] = String.valueOf(triple[2]);
        						}
        					}
        				}
        				pattern[i] = new Literal(pair.getSecond()[i].predicate, args);
        			}		

        			// enumerate all configurations of this pattern up to the maximum cardinality.
        			for (int card = 1; card <= maxCardinality && card <= pattern.length; card++) {
        				// Each config marks card of the pattern.length atoms as assumed; the
        				// unmarked atoms must be satisfied by the store.
        				for (boolean[] config: getAllConfigs(card, pattern.length)) {
        					checkForStop();
        					
        					// construct a query for this configuration.
        					List<Literal> qlist = new ArrayList<Literal>(pattern.length - card);
        					Set<String> varSet = new TreeSet<String>();
        					// Stops scanning once a failed ground atom has set qlist to null.
        					for (int i = 0; i < config.length && qlist != null; i++) {
        						if (!config[i]) {
        							boolean ground = true;
        							for (int j = 0; j < pattern[i].arguments.length; j++) {
        								if (pattern[i].arguments[j].startsWith("?")) {
        									varSet.add(pattern[i].arguments[j]);
        									ground = false;
        								}
        							}
        							// A fully ground unmarked atom is checked directly against the
        							// original store instead of being added to the query; one
        							// missing fact rejects the whole configuration.
        							if (ground) {
        								// check if this ground atom is a fact of the original store. If not, prune the query.
        								int s = Integer.parseInt(pattern[i].arguments[0]);
        								int r = store.getRelationMap().get(pattern[i].predicate);
        								int t = Integer.parseInt(pattern[i].arguments[1]);
        								if (!store.tripleExists(s, r, t)) qlist = null;
        							}
        							else {
        								qlist.add(pattern[i]);
        							}
        						}
        					}
        					
        					// prune a query whose ground atom is invalid wrt the original store.
        					if (qlist == null) continue;
        					
        					// if this query is ground
        					if (varSet.size() == 0) {
        						
        						// create a hypothesis
        						Literal[] explanation = new Literal[card];
        						// No unmarked atom has a variable, so the marked atoms are taken
        						// as they are; any variables they hold stay as ?-names until they
        						// become fresh ids below.
        						int k = 0;
        						for (int i = 0; i < config.length; i++) {
        							if (config[i]) explanation[k++] = pattern[i];
        						}
        						
        						// store the hypothesis if it is not subsumed by any of those recorded.
        						for (k = 0; k < explanations.size(); k++) {
        							if (RelationStore.subsumes(explanations.get(k), explanation)) break;         							
        						}
        						// k reaching explanations.size() means no recorded explanation
        						// subsumes the new one.
        						if (k >= explanations.size()) explanations.add(explanation);
        					}
        					else {
        						// The TreeSet keeps vars sorted, and getValue reads each answer
        						// array by position against this order.
        						String[] vars = varSet.toArray(new String[varSet.size()]);
        						Literal[] query = qlist.toArray(new Literal[qlist.size()]);
        						
        						// compute all the answers to the query
        						Set<int[]> answers = store.computeAllAnswers(query, vars);
        						
        						// for each computed answer
        						for (int[] answer: answers) {
        							
        							// create an explanation.
        							Literal[] explanation = new Literal[card];
	        						int k = 0;
	        						for (int i = 0; i < config.length; i++) {
	        							if (config[i]) {
	        								String[] args = new String[pattern[i].arguments.length];
	        								for (int j = 0; j < args.length; j++) {
	        									// Variables bound by the query take the answer's id;
	        									// variables that occur only in assumed atoms come
	        									// back unchanged from getValue.
	        									args[j] = getValue(pattern[i].arguments[j], vars, answer);
	        								}
	        								explanation[k++] = new Literal(pattern[i].predicate, args);
	        							}
	        						}
	        						
	        						// store the hypothesis if it is not subsumed by any of those recorded.
	        						for (k = 0; k < explanations.size(); k++) {
	        							if (RelationStore.subsumes(explanations.get(k), explanation)) break;         							
	        						}
	        						if (k >= explanations.size()) explanations.add(explanation);
        						}
        					}
        				}
        			}
        		}  
        	}
        	        	        	
        	// add each explanation that passes loop propagation, together with the goal, to the explanation list.
        	for (Literal[] explanation: explanations) {        		
        		// Turns the explanation into id triples for loopPropagation; each distinct
        		// ?-variable gets a fresh negative id (-1 for the first, -2 for the second) that
        		// is reused on repeats. Example: p(?a,4), q(?a,?b) give (-1,p,4) and (-1,q,-2).
        		Map<String, Integer> freshMap = new TreeMap<String, Integer>();    		
        		int[][] triples = new int[explanation.length][3];
        		for (int i = 0; i < explanation.length; i++) {
        			if (explanation[i].arguments[0].startsWith("?")) {
        				Integer id = freshMap.get(explanation[i].arguments[0]);
        				if (id == null) {
        					id = new Integer(-1 - freshMap.size());
        					freshMap.put(explanation[i].arguments[0], id);
        				}
        				triples[i][0] = id;
        			}
        			else triples[i][0] = Integer.parseInt(explanation[i].arguments[0]);
        			triples[i][1] = fullStore.getRelationMap().get(explanation[i].predicate);
        			if (explanation[i].arguments[1].startsWith("?")) {
        				Integer id = freshMap.get(explanation[i].arguments[1]);
        				if (id == null) {
        					id = new Integer(-1 - freshMap.size());
        					freshMap.put(explanation[i].arguments[1], id);
        				}
        				triples[i][2] = id;
        			}
        			else triples[i][2] = Integer.parseInt(explanation[i].arguments[1]);
        		}
        		// Only explanations for which loopPropagation returns true are paired with the
        		// goal; rollback follows every test, pass or fail, before the next explanation is
        		// tried.
        		if (fullStore.loopPropagation(triples)) {
        			pairList.add(new Pair<Literal, Literal[]>(goal, explanation));
        		}
        		fullStore.rollback();
        	}
        }
        // The explanation list is finished with createExtendedPairList before delivery, and the
        // input pattern list, including any relation IRIs filled in above, goes to the patterns
        // output.
        explanationList.createExtendedPairList();
        explanationOutput.deliver(explanationList);
        patternListOutput.deliver(patternList);
    }
    
    /**
     * Maps a ?-variable to the answer value at its index in vars; any other argument, including
     * unbound variables and ids, is returned as is.
     */
    private String getValue(String arg, String[] vars, int[] answer) {
    	for (int i = 0; i < vars.length; i++) {
    		if (arg.equals(vars[i])) {
    			return String.valueOf(answer[i]);
    		}
    	}
    	return arg;
    }
    
    /**
     * Scratch state for the recursive subset enumeration, reset by each getAllConfigs call.
     */
    private int totalLength;
    private int[] path;
    private List<boolean[]> configurations;
    
    /**
     * Returns each way to choose select of total positions as a boolean mask, C(total, select)
     * masks in all; choosing 2 of 3 gives three masks. Each call replaces the configurations
     * field, but lists returned earlier stay as they were.
     */
    private List<boolean[]> getAllConfigs(int select, int total) {
    	totalLength = total;
    	configurations = new ArrayList<boolean[]>();
    	path = new int[select];
    	setPath(0, 0);
    	return configurations;
    }
    
    /**
     * path holds the indices chosen so far and count tells how many; reaching the end with exactly
     * path.length chosen records a mask. Skipping index i is tried before choosing it, so later
     * indices are chosen first: choosing 1 of 3 yields masks for 2, then 1, then 0.
     */
    private void setPath(int i, int count) {
    	if (i == totalLength) {
    		if (count == path.length) {
    			boolean[] config = new boolean[totalLength];
    			for (int j = 0; j < count; j++) {
    				config[path[j]] = true;
    			}
    			configurations.add(config);
    		}
    		else return;
    	}
    	// Skipping i is allowed only if at least path.length - count positions remain after i, so
    	// no branch can end with too few chosen.
    	if (totalLength - i + count > path.length) {
    		setPath(i + 1, count);
    	}
    	if (count < path.length) {
    		path[count] = i;
    		setPath(i + 1, count + 1);
    	}
    }
}
