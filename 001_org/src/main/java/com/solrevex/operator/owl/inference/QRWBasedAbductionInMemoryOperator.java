/*
 * Computes abductive explanations for a list of observed assertions against a triple set held in
 * memory. doWork gives every entity, concept name, literal and relation a dense integer id and
 * loads the triples and the constraint rules into a RelationStore. It then rewrites the
 * observation query together with the input clauses and asks the store whether any rewritten
 * clause body already holds. If none does, it widens the rewriting by unifying body atoms and
 * searches by increasing cardinality for sets of missing atoms that, with the rest of a body
 * matched in the store, would satisfy that clause. Candidates inconsistent with the constraints,
 * covered by a smaller explanation or more specific than one from another clause are dropped. The
 * helpers read the quotedEntity and extendedClauses fields, which doWork sets first, and the
 * enumeration fields set by getAllConfigs.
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
import com.solrevex.operator.owl.BufferedExplanation;
import com.solrevex.operator.owl.ClauseList;
import com.solrevex.operator.owl.IntArrayComparator;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.LogicalRule;
import com.solrevex.operator.owl.RelationStore;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.oxford.comlab.requiem.parser.ELHIOParser;
import org.oxford.comlab.requiem.rewriter.Clause;
import org.oxford.comlab.requiem.rewriter.Rewriter;
import org.oxford.comlab.requiem.rewriter.Substitution;
import org.oxford.comlab.requiem.rewriter.Term;
import org.oxford.comlab.requiem.rewriter.Variable;
import org.semanticweb.owlapi.model.IRI;

/**
 * The fields below are overwritten by each doWork call, so the helper methods only ever see state
 * from the current run.
 */
public class QRWBasedAbductionInMemoryOperator extends Operator {
	private static final String PARAMETER_HEAD_ATTRIBUTE = "head_attribute";
	private static final String PARAMETER_TAIL_ATTRIBUTE = "tail_attribute";
	private static final String PARAMETER_RELATION_ATTRIBUTE = "relation_attribute";
    /**
     * Parameter key for the observation text; doWork prefixes it with a fixed query head, converts
     * its constants to ids and parses it as a query body.
     */
    private static final String PARAMETER_QUERY = "observed_assertions";
    /**
     * When true, only unary atoms may be abduced, and binary atoms must be matched in the store or
     * must already be present.
     */
    private static final String PARAMETER_CONCEPT_ONLY = "only_concepts_are_abducible";
    /**
     * When true, the cardinality loop stops after the first level that yields any explanation.
     */
    private static final String PARAMETER_CARDINALITY_MIN = "only_cardinality_minimal";
    
    private InputPort tripleSetInput = getInputPorts().createPort("triple set", ExampleSet.class);    
    private InputPort clauseListInput = getInputPorts().createPort("clauses", ClauseList.class);
    /**
     * Created without a type and cast; the constructor attaches the ClauseList precondition, and
     * doWork reads it with getDataOrNull so a null or empty list turns constraint handling off.
     */
    private InputPort constraintListInput = (InputPort) getInputPorts().createPort("rewritten constraints");
    private OutputPort explanationOutput = (OutputPort) getOutputPorts().createPort("explanations");
    private OutputPort rewritingOutput = (OutputPort) getOutputPorts().createPort("rewriting");
    /**
     * Receives the input triple set unchanged, as declared by the pass-through rule in the
     * constructor.
     */
    private OutputPort originalOutput = (OutputPort) getOutputPorts().createPort("original");
    
    /**
     * True when entity names in the triple set keep their angle brackets; replaceConstants and
     * replaceConstant strip the brackets from query constants only when this is false, so lookups
     * match the stored names.
     */
    private boolean quotedEntity;
    /**
     * Rewritten clauses plus every clause derived from them by unifying two body atoms; filled by
     * expandClause and checked by isDuplicate.
     */
    private List<Clause> extendedClauses;
    /**
     * Orders int[] answers by content so the forbidden-answer TreeSet can test membership of a new
     * answer array.
     */
    private IntArrayComparator comparator = new IntArrayComparator();
    
    public QRWBasedAbductionInMemoryOperator(OperatorDescription description) {
        super(description);
        // The last argument makes the constraints input optional.
        constraintListInput.addPrecondition(new SimplePrecondition(constraintListInput, new MetaData(ClauseList.class), false));
        getTransformer().addGenerationRule(explanationOutput, ExampleSet.class);
        getTransformer().addGenerationRule(rewritingOutput, ClauseList.class);
        // Lets the metadata of the triple set flow to the original output before execution.
        getTransformer().addPassThroughRule(tripleSetInput, originalOutput);
    }
    
    public List<ParameterType> getParameterTypes() {	
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeAttribute(PARAMETER_HEAD_ATTRIBUTE, "The name of the attribute that stores the names of the head entities in the triple set.", tripleSetInput, false, false, Ontology.NOMINAL));
        types.add(new ParameterTypeAttribute(PARAMETER_TAIL_ATTRIBUTE, "The name of the attribute that stores the names of the tail entities in the triple set.", tripleSetInput, false, false, Ontology.NOMINAL));
        types.add(new ParameterTypeAttribute(PARAMETER_RELATION_ATTRIBUTE, "The name of the attribute that stores the names of the relations in the triple set.", tripleSetInput, false, false, Ontology.NOMINAL));
        types.add(new ParameterTypeString(PARAMETER_QUERY, "The list of observed assertions of the form P1(X1),P2(X2),...,Pn(Xn) to be explained, where X1,...,Xn are lists of individuals of the form &lt;uri&gt;, or literals of the form 'literal', or variables of the form ?digits.", false, false));
        types.add(new ParameterTypeBoolean(PARAMETER_CONCEPT_ONLY, "Indicates whether only concept names are used as abducible predicates.", false, false));
        types.add(new ParameterTypeBoolean(PARAMETER_CARDINALITY_MIN, "Indicates whether to compute cardinality-minimal explanations only.", false, false));
        return types;
	}
    
    public void doWork() throws OperatorException {
        ExampleSet tripleSet = tripleSetInput.getData(ExampleSet.class);
        Attribute headAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_HEAD_ATTRIBUTE));
        Attribute tailAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_TAIL_ATTRIBUTE));
        Attribute relationAttr = tripleSet.getAttributes().get(getParameterAsString(PARAMETER_RELATION_ATTRIBUTE));
        // Relation id 0 is reserved for RDF_TYPE; every unary atom is stored and looked up as a
        // triple (individual, 0, concept id).
        Map<IRI, Integer> r2iMap = new TreeMap<IRI, Integer>();
        r2iMap.put(RelationStore.RDF_TYPE, 0);
        // Each new key receives the current map size as its id, so ids run densely from 0 in
        // first-seen order. Concept names and literals share this id space with individuals.
        Map<String, Integer> e2iMap = new TreeMap<String, Integer>();
        
        for (Example example : tripleSet) {
            String head = example.getNominalValue(headAttr);
            String tail = example.getNominalValue(tailAttr);
            // Only the last segment of the relation name is kept, so two relation names ending in
            // the same fragment share one id.
            IRI relation = IRI.create(getValidFragment(example.getNominalValue(relationAttr)));
            // Each triple can add up to two entities and one relation; names already mapped keep
            // their first id.
            if (!e2iMap.containsKey(head))
                e2iMap.put(head, e2iMap.size());
            if (!e2iMap.containsKey(tail))
                e2iMap.put(tail, e2iMap.size());
            if (!r2iMap.containsKey(relation))
                r2iMap.put(relation, r2iMap.size());
        }        
        // Only the first key of the sorted map, the lexicographically smallest name, is inspected;
        // an empty triple set leaves the flag false.
        quotedEntity = false;
        if (e2iMap.size() > 0) {
            String repr = e2iMap.keySet().iterator().next();
            quotedEntity = repr.startsWith("<") && repr.endsWith(">");
        }

        ClauseList clauseList = clauseListInput.getData(ClauseList.class);
        // The clause list is copied so adding the query and replacing the list after rewriting
        // leave the input object's list unchanged.
        List<Clause> clauses = new ArrayList<Clause>(clauseList.getClauses());
        // Constants must be turned into ids before the relation names are collected and before
        // rewriting, because later steps parse argument names as integers.
        replaceConstants(clauses, e2iMap);
        // Binary predicates of the clauses get relation ids here so the store is built knowing all
        // of them; these names are used as given, without getValidFragment.
        for (Clause cls : clauses) {
            Term head = cls.getHead();
            if (head.getArity() == 2) {
                IRI relation = IRI.create(head.getName());
                if (!r2iMap.containsKey(relation))
                    r2iMap.put(relation, r2iMap.size()); 
            }
            for (Term bodyAtom : cls.getBody()) {
                if (bodyAtom.getArity() == 2) {
                    IRI relation = IRI.create(bodyAtom.getName());
                    if (!r2iMap.containsKey(relation))
                        r2iMap.put(relation, r2iMap.size()); 
                }
            }
        }
        List<LogicalRule> rulesInStore = new ArrayList<LogicalRule>();
        // Stays null when no constraints are supplied; later branches test this to skip every
        // consistency check.
        List<Clause> constraints = null;
        ClauseList constraintList = constraintListInput.getDataOrNull(ClauseList.class);
        if (constraintList != null && constraintList.getClauses().size() > 0) {		
            constraints = constraintList.getClauses();
            for (Clause cls : constraints) {
                // Only the body of a constraint is turned into store literals; no head is set on
                // the rule here.
                LogicalRule rule = new LogicalRule();
                for (Term bodyAtom : cls.getBody()) {
                    Integer cid = null;
                    // A unary predicate name is given an entity id so it can act as the object of
                    // an rdf:type triple, as the triple set encodes class membership.
                    if (bodyAtom.getArity() == 1) {
                        cid = e2iMap.get(bodyAtom.getName());
                        if (cid == null) {
                            cid = new Integer(e2iMap.size());
                            e2iMap.put(bodyAtom.getName(), cid);
                        }
                    }
                    // Rewrites the atom's argument array in place, so the literals built next see
                    // id constants instead of bracketed names.
                    replaceConstants(bodyAtom.getArguments(), e2iMap);          
                    if (bodyAtom.getArity() == 2) {        
                        IRI relation = IRI.create(bodyAtom.getName());
                        if (!r2iMap.containsKey(relation))
                            r2iMap.put(relation, r2iMap.size()); 
                        String[] args = new String[2];
                        args[0] = bodyAtom.getArgument(0).getName();
                        args[1] = bodyAtom.getArgument(1).getName();
                        rule.body.add(new Literal(relation, args));
                    }
                    else if (bodyAtom.getArity() == 1) {
                        // A unary atom becomes an rdf:type literal whose second argument is the
                        // concept id; for example C(x) with C mapped to 12 gives arguments [x,
                        // "12"].
                        String[] args = new String[2];
                        args[0] = bodyAtom.getArgument(0).getName();
                        args[1] = cid.toString();
                        rule.body.add(new Literal(RelationStore.RDF_TYPE, args));
                    }
                }
                rulesInStore.add(rule);
            }
        }
        // The user's assertions become the body of a query clause with the fixed head Q("0"); for
        // example A(<a>) yields Q("0")<-A(<a>) before constant conversion.
        String queryStr = new StringBuilder("Q(\"0\")<-").append(getParameterAsString(PARAMETER_QUERY).trim()).toString();
        // Bracketed individuals and quoted literals in the text are replaced by quoted ids before
        // parsing.
        queryStr = replaceConstant(queryStr, e2iMap);
        getLog().log(queryStr);

        // Parse the query and add it to the rewriting
        Clause query = null;
        try {
            ELHIOParser parser = new ELHIOParser(Rewriter.m_termFactory);
            query = parser.getQuery(queryStr);
            if (query != null) {
                // Binary predicates that appear only in the observation still need relation ids
                // for store lookups.
                for (Term bodyAtom : query.getBody())
                    if (bodyAtom.getArity() == 2 && !r2iMap.containsKey(IRI.create(bodyAtom.getName())))
                        r2iMap.put(IRI.create(bodyAtom.getName()), r2iMap.size());
                // The query is rewritten together with the ontology clauses, and the result
                // replaces the clause list used from here on.
                clauses.add(query);
                Rewriter rewriter = new Rewriter();
                clauses = rewriter.rewrite(clauses, "G");
                // Constants in the rewritten clauses pass through the same id conversion, which
                // also registers any new unary predicate names.
                replaceConstants(clauses, e2iMap);
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
            throw new OperatorException(e.getMessage());				
        }
        // A null query means the parser accepted nothing; this is checked after the try block so
        // the error names the converted query text.
        if (query == null)
            throw new OperatorException("Invalid query: " + queryStr);        

        // Because ids are dense and no new ids are added after this point, every slot of both
        // reverse arrays is filled.
        String[] entities = new String[e2iMap.size()];
        for (Map.Entry<String, Integer> entry : e2iMap.entrySet())
            entities[entry.getValue()] = entry.getKey();
        IRI[] relations = new IRI[r2iMap.size()];
        for (Map.Entry<IRI, Integer> entry : r2iMap.entrySet())
            relations[entry.getValue()] = entry.getKey();
        // The store receives the constraint rules, the relation ids and the entity count; triples
        // are added next and take effect at commit.
        RelationStore store = new RelationStore(rulesInStore, r2iMap, relations, e2iMap.size());         
        
        // Add triples to relation store
        for (Example example : tripleSet) {
            String head = example.getNominalValue(headAttr);
            String tail = example.getNominalValue(tailAttr);
            IRI relation = IRI.create(getValidFragment(example.getNominalValue(relationAttr)));
            store.add(e2iMap.get(head), r2iMap.get(relation), e2iMap.get(tail));
        }
        store.commit();		
        System.out.printf("Created a relation store with %d triples, %d entitties and %d relations.%n", 
        		store.getTotalNumberOfRelations(), entities.length, relations.length);

        // The rewriting is delivered before the explanation search, so it is available even when
        // no explanation is found.
        rewritingOutput.deliver(new ClauseList(clauses)); 
        originalOutput.deliver(tripleSet);

        // Start to compute explanations
        List<Term[]> expList = null;
        // isEntailed becomes true as soon as the store reports one rewritten body as triggered;
        // later clauses are then skipped, and the search below never runs.
        boolean isEntailed = false;
        for (Clause cls : clauses) {
            if (!isEntailed) {
                Literal[] body = new Literal[cls.getBody().length];
                for (int i = 0; i < body.length; i++)
                    body[i] = convertToLiteral(cls.getBody()[i], e2iMap);
                isEntailed = store.isConstraintTriggered(body);
            }
        }
        // Caches of ground atoms keyed by their string form, so each fact is looked up in the
        // store at most once across the query and all clauses.
        Set<String> absentFacts = new HashSet<String>();
        Set<String> presentFacts = new HashSet<String>();
        // Before searching, the observation itself is tested: if its non-ground atoms together
        // with its missing facts cannot be added consistently, expList becomes empty, which skips
        // the search and reports cannot_be_entailed.
        if (!isEntailed && constraints != null) {
            // Variables are renamed to negative id strings in order of first use, shared across
            // the whole query; for example R(x,y), C(x) becomes R("-1","-2"), C("-1").
            Map<Integer, Integer> headMap = new HashMap<Integer, Integer>();
            Term[] bodyAtoms = new Term[query.getBody().length];
            int k = 0;
            for (int i = 0; i < query.getBody().length; i++) {
                if (!isGroundAtom(query.getBody()[i])) {				
                    Term[] args = new Term[query.getBody()[i].getArity()];
                    for (int j = 0; j < args.length; j++) {
                        if (query.getBody()[i].getArgument(j) instanceof Variable) {
                            int index = ((Variable)query.getBody()[i].getArgument(j)).getIndex();
                            Integer id = headMap.get(new Integer(index));
                            if (id == null) {
                                id = new Integer(-1-headMap.size());
                                headMap.put(index, id);
                            }
                            args[j] = Rewriter.m_termFactory.getConstant(id.toString());
                        }
                        else
                            args[j] = query.getBody()[i].getArgument(j);
                    }
                    bodyAtoms[k++] = Rewriter.m_termFactory.getFunctionalTerm(query.getBody()[i].getName(), args);
                }
                else {				
                    String theFact = query.getBody()[i].toString();
                    // Atoms of arity above two cannot be stored as triples, and an already
                    // classified fact is not added twice; present facts need no hypothesis and
                    // stay out of bodyAtoms.
                    if (query.getBody()[i].getArity() > 2 || absentFacts.contains(theFact) || presentFacts.contains(theFact))
                        continue;
                    int relation, source, target;
                    // A binary atom maps to (subject, relation id, object); a unary atom C(a) maps
                    // to (a, 0, id of C).
                    if (query.getBody()[i].getArity() == 2) {
                        relation = r2iMap.get(IRI.create(query.getBody()[i].getName()));
                        source = Integer.parseInt(query.getBody()[i].getArgument(0).getName());
                        target = Integer.parseInt(query.getBody()[i].getArgument(1).getName());
                    }
                    else {
                        relation = 0;
                        source = Integer.parseInt(query.getBody()[i].getArgument(0).getName());
                        target = e2iMap.get(query.getBody()[i].getName());
                    }
                    if (store.tripleExists(source, relation, target))
                        presentFacts.add(theFact);
                    else {
                        absentFacts.add(theFact);
                        bodyAtoms[k++] = query.getBody()[i];
                    }
                }
            }
            if (!isConsistent(bodyAtoms, k, constraints, store, e2iMap))
                expList = new ArrayList<Term[]>();
        }
        // The search runs only when the observation is not entailed and the preliminary
        // consistency check did not already settle the result.
        if (!isEntailed && expList == null) {
            extendedClauses = new ArrayList<Clause>(clauses);
            // expandClause appends to extendedClauses while this loop walks the separate clauses
            // list, so each rewritten clause is expanded once from the top.
            for (Clause clause : clauses)
                expandClause(clause);
            // Each extended body is wrapped in a clause carrying the first constraint's head and
            // tested with subsumes against every constraint; a subsumed body is removed. The loop
            // runs backwards so remove(i) shifts no unvisited entry.
            if (constraints != null && constraints.size() > 0) {
                for (int i = extendedClauses.size()-1; i >= 0; i--) {
                    Clause clause = new Clause(extendedClauses.get(i).getBody(), constraints.get(0).getHead());
                    for (int j = 0; j < constraints.size(); j++)
                        if (constraints.get(j).subsumes(clause, false)) {
                            extendedClauses.remove(i);
                            break;
                        }
                }
            }
            boolean conceptOnly = getParameterAsBoolean(PARAMETER_CONCEPT_ONLY);  
            int maxCardinality = 0;
            int maxPresent = 0;
            for (Clause clause : extendedClauses) {
                // Cardinality counts the abducible atoms of a body and the remainder must be
                // matched in the store; with conceptOnly, C(x), R(x,y), D(y) has cardinality 2 and
                // one non-abducible atom. The maxima size the scratch buffers.
                int cardinality = 0;
                for (int i = 0; i < clause.getBody().length; i++)
                    if (!conceptOnly || clause.getBody()[i].getArity() == 1)
                        cardinality++;
                if (cardinality > maxCardinality)
                    maxCardinality = cardinality;
                if (clause.getBody().length-cardinality > maxPresent)
                    maxPresent = clause.getBody().length-cardinality;
                // A ground body of a single atom is recorded as absent without a store lookup.
                if (clause.hasGroundBody() && clause.getBody().length == 1)
                    absentFacts.add(clause.getBody()[0].toString());
                else {
                    // Other ground body atoms are classified once through the store, exactly as
                    // for the query.
                    for (int i = 0; i < clause.getBody().length; i++) {
                        if (!isGroundAtom(clause.getBody()[i]))
                            continue;
                        String theFact = clause.getBody()[i].toString();
                        if (absentFacts.contains(theFact) || presentFacts.contains(theFact))
                            continue;
                        int relation, source, target;
                        if (clause.getBody()[i].getArity() == 2) {
                            relation = r2iMap.get(IRI.create(clause.getBody()[i].getName()));
                            source = Integer.parseInt(clause.getBody()[i].getArgument(0).getName());
                            target = Integer.parseInt(clause.getBody()[i].getArgument(1).getName());
                        }
                        else {
                            relation = 0;
                            source = Integer.parseInt(clause.getBody()[i].getArgument(0).getName());
                            target = e2iMap.get(clause.getBody()[i].getName());
                        }
                        if (store.tripleExists(source, relation, target))
                            presentFacts.add(theFact);
                        else
                            absentFacts.add(theFact);
                    }
                }
            }
            expList = new ArrayList<Term[]>();
            // Per clause: null means nothing is known, an empty list means the clause can yield no
            // explanation, and a non-empty list holds sets of undetermined-atom indices whose
            // joint abduction proved inconsistent.
            List<int[]>[] cacheBadAtoms = new ArrayList[extendedClauses.size()];
            // Scratch buffers reused for every clause; absentAtoms holds a clause's absent facts
            // plus instantiated chosen atoms, which never exceeds its body length and so never
            // exceeds maxCardinality+maxPresent.
            Term[] absentAtoms = new Term[maxCardinality+maxPresent];
            Term[] undetAtoms = new Term[maxCardinality];
            Term[] presentAtoms = new Term[maxPresent];
            for (int cardinality = 1; cardinality <= maxCardinality; cardinality++) {
                // orgSize marks the explanations found at smaller cardinalities; only those take
                // part in the subset tests, while equal-size explanations are compared through
                // bufferedExplanations.
                int orgSize = expList.size();
                if (orgSize > 0 && getParameterAsBoolean(PARAMETER_CARDINALITY_MIN))
                    break;
                // Buffers are per cardinality level, indexed by clause, and resolved after all
                // clauses of the level have been processed.
                List<BufferedExplanation>[] bufferedExplanations = new ArrayList[extendedClauses.size()];
                for (int n = 0; n < extendedClauses.size(); n++) {
                    if (cacheBadAtoms[n] != null && cacheBadAtoms[n].size() == 0)
                        continue;
                    // checkForStop is called inside all long-running loops so a stop request
                    // interrupts the search.
                    checkForStop();
                    Clause clause = extendedClauses.get(n);             
                    int nrOfPresent = 0;
                    int nrOfUndet = 0; 
                    int nrOfAbsent = 0;
                    // Ground atoms already present are neither abduced nor matched, so they land
                    // in no buffer; non-ground atoms are either matched in the store
                    // (presentAtoms) or may be abduced or matched (undetAtoms).
                    for (int i = 0; i < clause.getBody().length; i++) {
                        if (isGroundAtom(clause.getBody()[i])) {
                            String theFact = clause.getBody()[i].toString();
                            if (absentFacts.contains(theFact)) {
                                absentAtoms[nrOfAbsent++] = clause.getBody()[i];
                                // Under conceptOnly an absent binary fact can never be abduced, so
                                // the clause is ruled out for good and classification stops.
                                if (conceptOnly && clause.getBody()[i].getArity() > 1) {
                                    cacheBadAtoms[n] = new ArrayList<int[]>();
                                    break;
                                }
                            }
                        }
                        else if (conceptOnly && clause.getBody()[i].getArity() != 1)
                            presentAtoms[nrOfPresent++] = clause.getBody()[i];
                        else
                            undetAtoms[nrOfUndet++] = clause.getBody()[i];
                    }	
                    // Progress line: cardinality, clause, counts of absent, undetermined and
                    // present atoms, size of the bad-atom cache (-1 when unset) and explanations
                    // so far.
                    System.out.printf("[%d] %s [%d,%d,%d] [%d,%d]%n", cardinality, clause.toString(), nrOfAbsent, 
                            nrOfUndet, nrOfPresent, (cacheBadAtoms[n] != null)?cacheBadAtoms[n].size():-1, expList.size());
                    if (cacheBadAtoms[n] != null && cacheBadAtoms[n].size() == 0)
                        continue;
                    // The absent facts alone fill this cardinality, so the only candidate
                    // explanation is exactly those facts, with no undetermined atom abduced.
                    if (nrOfAbsent == cardinality) {
                        // The absent facts are needed by every explanation from this clause, so if
                        // they are inconsistent the clause gets an empty cache, unless it already
                        // has one, and is skipped at all later levels.
                        if (constraints != null && !isConsistent(absentAtoms, nrOfAbsent, constraints, store, e2iMap)) {
                            if (cacheBadAtoms[n] == null)
                                cacheBadAtoms[n] = new ArrayList<int[]>();
                            continue;
                        }
                        boolean exists = true;
                        // All remaining atoms must be matched together in the store; with none
                        // remaining the candidate needs no such check.
                        if (nrOfUndet + nrOfPresent > 0) {
                            Literal[] body = new Literal[nrOfUndet + nrOfPresent];
                            for (int t = 0; t < nrOfPresent; t++)
                                body[t] = convertToLiteral(presentAtoms[t], e2iMap);
                            for (int t = nrOfPresent; t < body.length; t++)
                                body[t] = convertToLiteral(undetAtoms[t-nrOfPresent], e2iMap);
                            exists = store.isConstraintTriggered(body);
                        }
                        if (!exists)
                            continue;
                        Term[] explanation = new Term[nrOfAbsent];
                        for (int t = 0; t < nrOfAbsent; t++)
                            explanation[t] = absentAtoms[t];
                        // A smaller explanation that maps into this one makes it non-minimal.
                        boolean foundSubset = false;
                        for (int t = 0; t < orgSize; t++) 
                            if (isMSubset(expList.get(t), explanation)) {
                                foundSubset = true;
                                break;
                            }
                        if (foundSubset)
                            continue;		
                        // Flag -1 from another clause means this explanation is a specific
                        // instance of a more general one, so it is not added; flag 1 records the
                        // clause as more general for the buffer checks.
                        boolean canBeAdded = true;
                        List<Integer> moreGeneralIndices = null;
                        for (int t = 0; t < extendedClauses.size(); t++) {
                            if (t == n)
                                continue;
                            int flag = isSubsetOfInstance(explanation, extendedClauses.get(t).getBody());
                            if (flag != 0) {
                                if (flag < 0)
                                    canBeAdded = false;
                                if (moreGeneralIndices == null)
                                    moreGeneralIndices = new ArrayList<Integer>();
                                moreGeneralIndices.add(new Integer(t));
                            }
                        }
                        // An explanation buffered by a more general clause in this level that maps
                        // into the candidate rules it out, and the candidate is then not buffered
                        // either.
                        if (canBeAdded && moreGeneralIndices != null) {
                            for (Integer integer : moreGeneralIndices) {
                                int generalIdx = integer;
                                if (bufferedExplanations[generalIdx] != null)
                                    for (int j = 0; j < bufferedExplanations[generalIdx].size(); j++) {
                                        if (isMSubset(bufferedExplanations[generalIdx].get(j).getAtoms(), explanation)) {
                                            canBeAdded = false;
                                            break;
                                        }
                                    }	
                                if (!canBeAdded)
                                    break;
                            }
                            if (!canBeAdded)
                                moreGeneralIndices = null;
                        }		
                        // Candidates related to other clauses are buffered with their added flag;
                        // those not added are reconsidered after the level ends.
                        if (moreGeneralIndices != null) {
                            if (bufferedExplanations[n] == null)
                                bufferedExplanations[n] = new ArrayList<BufferedExplanation>();
                            bufferedExplanations[n].add(
                                    new BufferedExplanation(explanation, moreGeneralIndices, canBeAdded));
                        }						
                        if (canBeAdded)
                            expList.add(explanation);
                        continue;
                    }
                    else if (nrOfAbsent >= cardinality || cardinality - nrOfAbsent > nrOfUndet || 
                            nrOfAbsent + nrOfUndet == cardinality && cacheBadAtoms[n] != null)
                        continue;
                    // Each configuration marks which undetermined atoms are abduced, choosing
                    // cardinality minus nrOfAbsent of them; for example 1 absent fact, 3
                    // undetermined atoms and cardinality 3 give 3 configurations.
                    for (boolean[] config : getAllConfigs(cardinality - nrOfAbsent, nrOfUndet)) {
                        checkForStop();
                        // A configuration that selects every index of a recorded inconsistent set
                        // is skipped without querying the store.
                        if (cacheBadAtoms[n] != null) {
                            int k = cacheBadAtoms[n].size()-1;
                            while (k >= 0) {
                                if (isCoveredBy(cacheBadAtoms[n].get(k), config))
                                    break;
                                k--;
                            }
                            if (k >= 0)
                                continue;
                        }
                        // When smaller explanations exist, the chosen atoms are first built in a
                        // general form with negative placeholders; if a smaller explanation maps
                        // into it, the whole configuration is dropped before any store query.
                        if (orgSize > 0) {
                            int k = nrOfAbsent;
                            Map<Integer, Integer> headMap = new HashMap<Integer, Integer>();
                            for (int t = 0; t < config.length; t++)
                                if (config[t]) {
                                    Term[] args = new Term[undetAtoms[t].getArity()];
                                    for (int j = 0; j < args.length; j++) {
                                        if (undetAtoms[t].getArgument(j) instanceof Variable) {
                                            int index = ((Variable)undetAtoms[t].getArgument(j)).getIndex();
                                            Integer id = headMap.get(new Integer(index));
                                            if (id == null) {
                                                id = new Integer(-1-headMap.size());
                                                headMap.put(index, id);
                                            }
                                            args[j] = Rewriter.m_termFactory.getConstant(id.toString());
                                        }
                                        else
                                            args[j] = undetAtoms[t].getArgument(j);
                                    }
                                    absentAtoms[k++] = Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[t].getName(), args);
                                }
                            Term[] explanation = new Term[k];
                            for (int t = 0; t < k; t++)
                                explanation[t] = absentAtoms[t];
                            boolean foundSubset = false;
                            for (int t = 0; t < orgSize; t++) 
                                if (isMSubset(expList.get(t), explanation)) {
                                    foundSubset = true;
                                    break;
                                }
                            if (foundSubset)
                                continue;		
                        }						
                        // The body to match holds the present atoms plus the unchosen undetermined
                        // atoms; for example 1 present, 3 undetermined, 1 absent and cardinality 3
                        // leaves 1+3+1-3 = 2 atoms.
                        Term[] body = new Term[nrOfUndet + nrOfAbsent + nrOfPresent - cardinality];
                        for (int t = 0; t < nrOfPresent; t++)
                            body[t] = presentAtoms[t];
                        int k = nrOfPresent;
                        for (int t = 0; t < config.length; t++)
                            if (!config[t])
                                body[k++] = undetAtoms[t];
                        // Variables of the matched body are the only ones the store answers can
                        // bind.
                        Set<Integer> bodyIndices = new HashSet<Integer>();
                        for (int t = 0; t < body.length; t++)
                            for (int j = 0; j < body[t].getArity(); j++)
                                if (body[t].getArgument(j) instanceof Variable)
                                    bodyIndices.add(new Integer(((Variable)body[t].getArgument(j)).getIndex()));
                        // Variables of chosen atoms that also occur in the body become answer
                        // variables; a chosen atom whose variables all occur in the body is fully
                        // fixed by an answer and goes into exTerms.
                        List<Term> exTerms = new ArrayList<Term>();
                        Set<Integer> headIndices = new TreeSet<Integer>();
                        for (int t = 0; t < config.length; t++)
                            if (config[t]) {
                                boolean covered = true;
                                for (int j = 0; j < undetAtoms[t].getArity(); j++)
                                    if (undetAtoms[t].getArgument(j) instanceof Variable) {
                                        int index = ((Variable)undetAtoms[t].getArgument(j)).getIndex();
                                        if (bodyIndices.contains(new Integer(index)))
                                            headIndices.add(new Integer(index));
                                        else
                                            covered = false;
                                    }
                                if (covered)
                                    exTerms.add(undetAtoms[t]);
                            }
                        Literal[] realBody = new Literal[body.length];
                        for (int t = 0; t < body.length; t++)
                            realBody[t] = convertToLiteral(body[t], e2iMap);

                        // The TreeSet yields answer variables in ascending index order, and vars
                        // and indices keep that order, so answer[t] belongs to indices[t].
                        String[] vars = new String[headIndices.size()];
                        int[] indices = new int[headIndices.size()];
                        k = 0;
                        for (Integer integer : headIndices) {
                            int index = integer;
                            vars[k] = (new StringBuilder("?").append(index)).toString();
                            indices[k] = index;
                            k++;
                        }			

                        // Answers for which some fully fixed chosen atom already holds in the
                        // store are collected here and skipped below, since that atom would not be
                        // missing.
                        Set<int[]> forbiddenSet = new TreeSet<int[]>(comparator);
                        if (exTerms.size() > 0) {
                            Literal[] exBody = new Literal[body.length+1];
                            System.arraycopy(realBody, 0, exBody, 0, realBody.length);
                            for (int t = 0; t < body.length; t++)
                                exBody[t] = convertToLiteral(body[t], e2iMap);
                            for (int t = 0; t < exTerms.size(); t++) {
                                exBody[body.length] = convertToLiteral(exTerms.get(t), e2iMap);
                                forbiddenSet.addAll(store.computeAllAnswers(exBody, vars));
                            }
                        }

                        Map<Integer, Integer> headMap = null;
                        for (int[] answer : store.computeAllAnswers(realBody, vars)) {
                            checkForStop();
                            // On the first answer only, the chosen atoms are checked for
                            // consistency in placeholder form, unless a single atom with only
                            // variable arguments is chosen. On failure the configuration is cached
                            // as bad and all its answers are skipped.
                            if (headMap == null && constraints != null && 
                                    (cardinality - nrOfAbsent > 1 || !isFreeSingleAtom(config, undetAtoms))) {
                                k = nrOfAbsent;
                                headMap = new HashMap<Integer, Integer>();
                                for (int t = 0; t < config.length; t++)
                                    if (config[t]) {
                                        Term[] args = new Term[undetAtoms[t].getArity()];
                                        for (int j = 0; j < args.length; j++) {
                                            if (undetAtoms[t].getArgument(j) instanceof Variable) {
                                                int index = ((Variable)undetAtoms[t].getArgument(j)).getIndex();
                                                Integer id = headMap.get(new Integer(index));
                                                if (id == null) {
                                                    id = new Integer(-1-headMap.size());
                                                    headMap.put(index, id);
                                                }
                                                args[j] = Rewriter.m_termFactory.getConstant(id.toString());
                                            }
                                            else
                                                args[j] = undetAtoms[t].getArgument(j);
                                        }
                                        absentAtoms[k++] = Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[t].getName(), args);
                                    }
                                if (!isConsistent(absentAtoms, k, constraints, store, e2iMap)) {
                                    if (cacheBadAtoms[n] == null)
                                        cacheBadAtoms[n] = new ArrayList<int[]>();
                                    // Records the indices of the chosen undetermined atoms so
                                    // later configurations containing all of them are skipped.
                                    int[] badAtoms = new int[cardinality-nrOfAbsent];
                                    k = 0;
                                    for (int t = 0; t < nrOfUndet; t++)
                                        if (config[t])
                                            badAtoms[k++] = t;
                                    cacheBadAtoms[n].add(badAtoms);
                                    break;
                                }
                            }
                            // A fresh map per answer binds each answer variable to its entity id,
                            // and it also ends the one-time check above, since headMap is no
                            // longer null.
                            headMap = new HashMap<Integer, Integer>();
                            if (!forbiddenSet.contains(answer)) {
                                for (int t = 0; t < indices.length; t++)
                                    headMap.put(indices[t], answer[t]);
                                k = nrOfAbsent;
                                for (int t = 0; t < config.length; t++)
                                    if (config[t]) {
                                        Term[] args = new Term[undetAtoms[t].getArity()];
                                        for (int j = 0; j < args.length; j++) {
                                            if (undetAtoms[t].getArgument(j) instanceof Variable) {
                                                int index = ((Variable)undetAtoms[t].getArgument(j)).getIndex();
                                                Integer id = headMap.get(new Integer(index));
                                                if (id == null) {
                                                    // Variables not bound by the answer get negative
                                                    // placeholders continuing after the bound ones; with
                                                    // two answer variables the map already holds 2
                                                    // entries, so the first free variable gets 2-1-2 =
                                                    // -1 and the next -2.
                                                    id = new Integer(vars.length-1-headMap.size());
                                                    headMap.put(index, id);
                                                }
                                                args[j] = Rewriter.m_termFactory.getConstant(id.toString());
                                            }
                                            else
                                                args[j] = undetAtoms[t].getArgument(j);
                                        }
                                        absentAtoms[k++] = Rewriter.m_termFactory.getFunctionalTerm(undetAtoms[t].getName(), args);
                                    }
                                Term[] explanation = new Term[k];
                                System.arraycopy(absentAtoms, 0, explanation, 0, k);
                                boolean foundSubset = false;
                                for (int t = 0; t < orgSize; t++)
                                    if (isMSubset(expList.get(t), explanation)) {
                                        foundSubset = true;
                                        break;
                                    }	
                                // Each instantiated explanation must be minimal against smaller
                                // levels and consistent with the constraints before the generality
                                // checks, which work as in the exact case above.
                                if (foundSubset || constraints != null && !isConsistent(absentAtoms, k, constraints, store, e2iMap))
                                    continue;
                                boolean canBeAdded = true;
                                List<Integer> moreGeneralIndices = null;							
                                for (int t = 0; t < extendedClauses.size(); t++) {
                                    if (t == n)
                                        continue;
                                    int flag = isSubsetOfInstance(explanation, extendedClauses.get(t).getBody());
                                    if (flag != 0) {
                                        if (flag < 0)
                                            canBeAdded = false;
                                        if (moreGeneralIndices == null)
                                            moreGeneralIndices = new ArrayList<Integer>();
                                        moreGeneralIndices.add(new Integer(t));
                                    }
                                }
                                if (canBeAdded && moreGeneralIndices != null) {
                                    for (Integer integer : moreGeneralIndices) {
                                        int generalIdx = integer;
                                        if (bufferedExplanations[generalIdx] != null)
                                            for (int j = 0; j < bufferedExplanations[generalIdx].size(); j++) {
                                                if (isMSubset(bufferedExplanations[generalIdx].get(j).getAtoms(), explanation)) {
                                                    canBeAdded = false;
                                                    break;
                                                }
                                            }	
                                        if (!canBeAdded)
                                            break;
                                    }
                                    if (!canBeAdded)
                                        moreGeneralIndices = null;
                                }
                                if (moreGeneralIndices != null) {
                                    if (bufferedExplanations[n] == null)
                                        bufferedExplanations[n] = new ArrayList<BufferedExplanation>();
                                    bufferedExplanations[n].add(
                                            new BufferedExplanation(explanation, moreGeneralIndices, canBeAdded));
                                }
                                if (canBeAdded)
                                    expList.add(explanation);
                            }									
                        }
                    }
                }				
                // Buffered candidates not yet added are kept only if no buffered explanation of a
                // more general clause maps into them; the reverse loop makes remove(i) safe.
                for (int n = 0; n < extendedClauses.size(); n++) {
                    if (bufferedExplanations[n] != null)
                        for (int i = bufferedExplanations[n].size()-1; i >= 0; i--) {
                            if (!bufferedExplanations[n].get(i).isAdded()) {
                                checkForStop();
                                List<Integer> moreGeneralIndices = bufferedExplanations[n].get(i).getMoreGeneralIndices();
                                boolean foundSubset = false;
                                for (int idx : moreGeneralIndices) {
                                    if (bufferedExplanations[idx] == null)
                                        continue;
                                    for (int j = 0; j < bufferedExplanations[idx].size(); j++)
                                        if (isMSubset(bufferedExplanations[idx].get(j).getAtoms(), 
                                                bufferedExplanations[n].get(i).getAtoms())) {
                                            foundSubset = true;
                                            break;
                                        }
                                    if (foundSubset)
                                        break;
                                }
                                if (foundSubset)
                                    bufferedExplanations[n].remove(i);
                                else 
                                    expList.add(bufferedExplanations[n].get(i).getAtoms());
                            }
                        }
                }
            }
        }
        // A single-row result reports either entailment or that no explanation was found.
        if (isEntailed || expList.size() == 0) {
            Attribute attrExplanation = AttributeFactory.createAttribute("explanation", Ontology.NOMINAL);
            MemoryExampleTable table = new MemoryExampleTable(new Attribute[] {attrExplanation});
            int[] row = new int[1];
            if (isEntailed)
                row[0] = attrExplanation.getMapping().mapString("has_been_entailed");
            else 
                row[0] = attrExplanation.getMapping().mapString("cannot_be_entailed");
            table.addDataRow(new IntArrayDataRow(row));
            explanationOutput.deliver(table.createExampleSet());
            return;
    	}		
        // Each explanation added at cardinality c has exactly c atoms and the levels ascend, so
        // the last explanation is the longest and fixes the number of fact columns.
        int size = expList.get(expList.size()-1).length;
        List<Attribute> attributes = new ArrayList<Attribute>(size);
        for (int i = 1; i <= size; i++)
            attributes.add(AttributeFactory.createAttribute((new StringBuilder("fact_").append(i)).toString(), Ontology.NOMINAL));
        // Caches the mapped index of the empty string per column, so shorter explanations are
        // padded with one shared value.
        int[] nullIndices = new int[attributes.size()];
        for (int i = 0; i < size; i++)
            nullIndices[i] = -1;

        MemoryExampleTable table = new MemoryExampleTable(attributes);		
        for (int i = 0; i < expList.size(); i++) {
            Term[] explanation = expList.get(i);
            int[] row = new int[attributes.size()];
            for (int j = 0; j < row.length; j++) {
                // Atoms are written back as readable text, with entity ids replaced by names and
                // placeholders by variables.
                if (j < explanation.length)
                    row[j] = attributes.get(j).getMapping().mapString(decodeAtom(explanation[j], entities));
                else {
                    if (nullIndices[j] < 0)
                        nullIndices[j] = attributes.get(j).getMapping().mapString("");
                    row[j] = nullIndices[j];									 
                }
            }
            table.addDataRow(new IntArrayDataRow(row));				
        }
        explanationOutput.deliver(table.createExampleSet());		
    }

    /**
     * Builds the store literal for an atom; a unary atom becomes rdf:type with the concept's
     * entity id as second argument, matching how the triples encode membership.
     */
    private Literal convertToLiteral(Term source, Map<String, Integer> e2iMap) {
        if (source.getArity() == 2) {
            IRI relation = IRI.create(source.getName());
            String[] args = new String[2];
            args[0] = source.getArgument(0).getName();
            args[1] = source.getArgument(1).getName();
            return new Literal(relation, args);            
        }
        String[] args = new String[2];
        args[0] = source.getArgument(0).getName();
        args[1] = String.valueOf(e2iMap.get(source.getName()));
        return new Literal(RelationStore.RDF_TYPE, args);
    }
    
    /**
     * Returns the text after the last '#', or else after the last '/' once one trailing slash is
     * removed; for example "a/b#c" gives "c" and "a/b/" gives "b", and a name with neither is
     * returned whole.
     */
    private String getValidFragment(String uri) {
        int last = uri.lastIndexOf('#');
        if (last >= 0) 
            return uri.substring(last+1);
        if (uri.endsWith("/")) 
            uri = uri.substring(0, uri.length()-1);
        last = uri.lastIndexOf('/');
        if (last >= 0) 
            return uri.substring(last+1);            
        return uri;
    }
    
    /**
     * For every pair of unifiable body atoms, builds a clause with the second atom dropped and the
     * unifier applied to the rest, adds it when new and recurses, so every clause reachable by
     * repeated merging ends up in extendedClauses.
     */
    private void expandClause(Clause clause) {
        for (int i = 0; i < clause.getBody().length; i++)
            for (int j = i+1; j < clause.getBody().length; j++) {
                Substitution substitution = Substitution.mostGeneralUnifier(
                        clause.getBody()[i], clause.getBody()[j], Rewriter.m_termFactory);
                if (substitution != null) {
                    Term[] bodyAtoms = new Term[clause.getBody().length-1];
                    for (int k = 0; k < clause.getBody().length; k++)
                        if (k < j)
                            bodyAtoms[k] = clause.getBody()[k].apply(substitution, Rewriter.m_termFactory);
                        else if (k > j)
                            bodyAtoms[k-1] = clause.getBody()[k].apply(substitution, Rewriter.m_termFactory);
                    Clause extended = new Clause(bodyAtoms, clause.getHead());
                    if (!isDuplicate(extended)) {
                        extendedClauses.add(extended);
                        expandClause(extended);
                    }
                }
            }
    }
    
    /**
     * Compares against the whole list, including the original rewritten clauses, so a merge that
     * reproduces any existing clause up to variable renaming is not added or expanded again.
     */
    private boolean isDuplicate(Clause extended) {
        for (Clause clause : extendedClauses) {
            if (clause.isEquivalentUpToVariableRenaming(extended))
                return true;
        }
        return false;
    }
    
    /**
     * True when every chosen atom has only variable arguments; used when exactly one atom is
     * chosen, to decide whether the placeholder consistency check is run.
     */
    private boolean isFreeSingleAtom(boolean[] config, Term[] undetAtoms) {
        for (int i = 0; i < config.length; i++)
            if (config[i]) {
                for (int j = 0; j < undetAtoms[i].getArity(); j++)
                    if (!(undetAtoms[i].getArgument(j) instanceof Variable))
                        return false;
            }
        return true;
    }
    
    /**
     * A bad set covers a configuration when every one of its indices is chosen; chosen atoms
     * beyond it do not matter.
     */
    private boolean isCoveredBy(int[] badAtoms, boolean[] config) {
        for (int i = 0; i < badAtoms.length; i++) {
            if (!config[badAtoms[i]])
                return false;
        }
        return true;
    }
    
    /**
     * Placeholder "-k" is shown as variable "?k-1", so "-1" prints as "?0"; any other argument is
     * parsed as an entity id and replaced by that entity's name.
     */
    private String decodeAtom(Term atom, String[] entities) {
        StringBuffer atomBuf = new StringBuffer();
        atomBuf.append(atom.getName());
        atomBuf.append('(');
        for (int i = 0; i < atom.getArity(); i++) {
            if (i > 0)
                atomBuf.append(',');
            if (atom.getArgument(i).getName().startsWith("-")) {
                int index = Integer.parseInt(atom.getArgument(i).getName().substring(1))-1;
                atomBuf.append('?');
                atomBuf.append(index);
            }
            else {
                int id = Integer.parseInt(atom.getArgument(i).getName());
                atomBuf.append(entities[id]);
            }			
        }
        atomBuf.append(')');
        return atomBuf.toString();
    }

    /**
     * Tests whether each atom of subset can be matched to a distinct atom of set, with placeholder
     * arguments mapped consistently. Placeholders are names of the form "-k",
     * with k starting at 1; for example "-3" uses varMap slot 2. An atom tries the free atoms that
     * fit, going back to an earlier choice when a later atom cannot be placed.
     */
    private boolean isMSubset(Term[] subset, Term[] set) {
        // maxNumber is the largest k among the subset's placeholders, so slot k-1 always fits; a
        // subset without placeholders gets an empty varMap, and placeholders of set are never
        // parsed.
        int maxNumber = 0;
        for (int i = 0; i < subset.length; i++)
            for (int j = 0; j < subset[i].getArity(); j++)
                if (subset[i].getArgument(j).getName().startsWith("-")) {
                    int length = subset[i].getArgument(j).getName().length();
                    int number = Integer.parseInt(subset[i].getArgument(j).getName().substring(1, length));
                    if (number > maxNumber)
                        maxNumber = number;
                }
        String[] varMap = new String[maxNumber];
        boolean[] visited = new boolean[set.length];
        return mapFrom(0, subset, set, visited, varMap);
    }

    /**
     * Depth-first search over atom i of subset: each unused atom of set that matches is tried in
     * turn, and on failure deeper down the atom is freed and varMap restored from the saved copy
     * before the next try.
     */
    private boolean mapFrom(int i, Term[] subset, Term[] set, boolean[] visited, String[] varMap) {
        if (i >= subset.length)
            return true;
        for (int j = 0; j < set.length; j++) {
            if (visited[j])
                continue;
            String[] saved = varMap.clone();
            if (!canMapAtom(subset[i], set[j], varMap))
                continue;
            visited[j] = true;
            if (mapFrom(i+1, subset, set, visited, varMap))
                return true;
            visited[j] = false;
            System.arraycopy(saved, 0, varMap, 0, varMap.length);
        }
        return false;
    }

    /**
     * Placeholder k of atom1 must always map to the same argument of atom2, a placeholder or an
     * entity, and other arguments must be equal. On failure, bindings made by this call are
     * undone, so varMap holds only those of matched atoms.
     */
    private boolean canMapAtom(Term atom1, Term atom2, String[] varMap) {
        if (!atom1.getName().equals(atom2.getName()) || atom1.getArity() != atom2.getArity())
            return false;
        boolean[] changed = new boolean[varMap.length];
        for (int i = 0; i < atom1.getArity(); i++) {
            if (atom1.getArgument(i).getName().startsWith("-")) {
                int length = atom1.getArgument(i).getName().length();
                int index = Integer.parseInt(atom1.getArgument(i).getName().substring(1, length))-1;
                if (varMap[index] == null) {
                    varMap[index] = atom2.getArgument(i).getName();
                    changed[index] = true;
                    continue;
                }
                if (varMap[index].equals(atom2.getArgument(i).getName()))
                    continue;
                for (int j = 0; j < changed.length; j++)
                    if (changed[j])
                        varMap[j] = null;
                return false;
            }
            // Arguments that are not placeholders must match by name exactly.
            if (!atom1.getArgument(i).getName().equals(atom2.getArgument(i).getName())) {
                for (int j = 0; j < changed.length; j++)
                    if (changed[j])
                        varMap[j] = null;
                return false;
            }
        }
        return true;
    }
    
    /**
     * Matches each atom of subset to the first free atom of setWithVar it instantiates, with no
     * backtracking, and returns 0 if some atom finds none. Otherwise it returns -1 when a bound
     * variable occurs only in the matched atoms and 1 when every bound variable also occurs in an
     * unmatched atom.
     */
    private int isSubsetOfInstance(Term[] subset, Term[] setWithVar) {
        int maxIndex = -1;
        for (int i = 0; i < setWithVar.length; i++)
            for (int j = 0; j < setWithVar[i].getArity(); j++)
                if (setWithVar[i].getArgument(j) instanceof Variable) {
                    int index = ((Variable)setWithVar[i].getArgument(j)).getIndex();
                    if (index > maxIndex)
                        maxIndex = index;
                }
        // varMap is indexed directly by variable index, so it is sized by the largest index among
        // setWithVar's variables.
        String[] varMap = new String[maxIndex+1];
        boolean[] visited = new boolean[setWithVar.length];
        for (int i = 0; i < subset.length; i++) {
            int j = 0;
            for ( ; j < setWithVar.length; j++) {
                if (visited[j] || !isInstanceOf(subset[i], setWithVar[j], varMap))
                    continue;
                visited[j] = true;
                break;
            }
            if (j >= setWithVar.length)
                return 0;
        } 
        // Bindings of variables that also appear in unmatched atoms are cleared, so only variables
        // private to the matched part remain set.
        for (int i = 0; i < setWithVar.length; i++)
            if (!visited[i])
                for (int j = 0; j < setWithVar[i].getArity(); j++)
                    if (setWithVar[i].getArgument(j) instanceof Variable) {
                        int index = ((Variable)setWithVar[i].getArgument(j)).getIndex();
                        varMap[index] = null;
                    }
        for (int i = 0; i < varMap.length; i++)
            if (varMap[i] != null)
                return -1;
        return 1;
    }

    /**
     * atom1 is an instance of atom2 when the predicate and arity agree, each variable of atom2
     * binds consistently to atom1's argument name across calls sharing varMap, and constant
     * arguments are equal; bindings made by a failing call are undone.
     */
    private boolean isInstanceOf(Term atom1, Term atom2, String[] varMap) {
        if (!atom1.getName().equals(atom2.getName()) || atom1.getArity() != atom2.getArity())
            return false;
        boolean[] changed = new boolean[varMap.length];
        for (int i = 0; i < atom2.getArity(); i++) {
            if (atom2.getArgument(i) instanceof Variable) {
                int index = ((Variable)atom2.getArgument(i)).getIndex();
                if (varMap[index] == null) {
                    varMap[index] = atom1.getArgument(i).getName();
                    changed[index] = true;                    
                }
                else if (!varMap[index].equals(atom1.getArgument(i).getName())) {
                    for (int j = 0; j < changed.length; j++)
                        if (changed[j])
                            varMap[j] = null;
                    return false;
                }
            }
            else if (!atom1.getArgument(i).getName().equals(atom2.getArgument(i).getName())) {
                for (int j = 0; j < changed.length; j++)
                    if (changed[j])
                        varMap[j] = null;
                return false;
            }
        }
        return true;
    }
    
    /**
     * Turns the first nrOfAbsent atoms into (subject, relation, object) triples, unary atoms as
     * rdf:type membership, and lets the store propagate them against its rules.
     */
    private boolean isConsistent(Term[] absentAtoms, int nrOfAbsent, List<Clause> constraints, 
            RelationStore store, Map<String, Integer> e2iMap) {
        int[][] triples = new int[nrOfAbsent][3];
        for (int i = 0; i < nrOfAbsent; i++)
            if (absentAtoms[i].getArity() == 2) {
                triples[i][0] = Integer.parseInt(absentAtoms[i].getArgument(0).getName());
                triples[i][1] = store.getRelationMap().get(IRI.create(absentAtoms[i].getName()));
                triples[i][2] = Integer.parseInt(absentAtoms[i].getArgument(1).getName());                        
            }
            else {
                triples[i][0] = Integer.parseInt(absentAtoms[i].getArgument(0).getName());
                triples[i][1] = 0;
                triples[i][2] = e2iMap.get(absentAtoms[i].getName());
            }
        boolean consistent = store.loopPropagation(triples);
        // Rollback after every test keeps the hypothetical triples out of the store, which is
        // reused for all later checks and answer queries.
        store.rollback();
        return consistent;
    }

    /**
     * Shared state for getAllConfigs and setPath, reset on each getAllConfigs call.
     */
    private int totalLength;
    private int[] path;
    private List<boolean[]> configurations;
    /**
     * Returns every boolean array of length total with exactly select entries true; for select 2
     * and total 3 the order is [F,T,T], [T,F,T], [T,T,F].
     */
    private List<boolean[]> getAllConfigs(int select, int total) {
        totalLength = total;
        configurations = new ArrayList<boolean[]>();
        path = new int[select];
        setPath(0, 0);    
        return configurations;
    }
    /**
     * Position i is either skipped or chosen, recording chosen positions in path; a full-length
     * path with the required count becomes one configuration.
     */
    private void setPath(int i, int count) {
        if (i == totalLength) {
            if (count == path.length) {
                boolean[] config = new boolean[totalLength];
                for (int j = 0; j < count; j++)
                    config[path[j]] = true;
                configurations.add(config);
            }
            return;
        }
        // Skipping position i is tried only while enough positions remain to still reach the
        // required count.
        if (totalLength - i + count > path.length)
            setPath(i+1, count);
        if (count < path.length) {
            path[count] = i;
            setPath(i+1, count+1);
        }
    }
    /**
     * An atom is ground when none of its arguments is a Variable; an atom without arguments counts
     * as ground.
     */
    private boolean isGroundAtom(Term atom) {
        Term[] arguments = atom.getArguments();
        for (int i = 0; i < arguments.length; i++)
            if (arguments[i] instanceof Variable)
                return false;
        return true;
    }
    /**
     * Registers each unary predicate name of heads and bodies as an entity so it can serve as an
     * rdf:type object, then converts the constant arguments of each atom.
     */
    private void replaceConstants(List<Clause> clauses, Map<String, Integer> e2iMap) {
        for (Clause clause : clauses) {
            Term[] arguments = clause.getHead().getArguments();
            if (arguments.length == 1 && !e2iMap.containsKey(clause.getHead().getName()))
                e2iMap.put(clause.getHead().getName(), e2iMap.size());
            replaceConstants(arguments, e2iMap);                
            for (Term bodyAtom : clause.getBody()) {
                arguments = bodyAtom.getArguments();
                if (arguments.length == 1 && !e2iMap.containsKey(bodyAtom.getName()))
                    e2iMap.put(bodyAtom.getName(), e2iMap.size());
                replaceConstants(arguments, e2iMap);                    
            }
        }
    }
    /**
     * Writes new constants back into the given array. "<x>" becomes its entity id, found or newly
     * assigned, with the brackets kept only when quotedEntity is set; "\"x\"" loses its quotes and
     * keeps its text.
     */
    private void replaceConstants(Term[] arguments, Map<String, Integer> e2iMap) {
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i].getName().startsWith("<") && arguments[i].getName().endsWith(">")) {
                String individual = arguments[i].getName();
                if (!quotedEntity)
                    individual = individual.substring(1, individual.length()-1);
                Integer eid = e2iMap.get(individual);
                if (eid == null) {
                    eid = new Integer(e2iMap.size());
                    e2iMap.put(individual, eid);
                }
                arguments[i] = Rewriter.m_termFactory.getConstant(eid.toString());
                continue;
            }
            if (arguments[i].getName().startsWith("\"") && arguments[i].getName().endsWith("\"")) {
                String individual = arguments[i].getName();
                individual = individual.substring(1, individual.length()-1);
                arguments[i] = Rewriter.m_termFactory.getConstant(individual);
            }
        }
    }
    private String replaceConstant(String queryStr, Map<String, Integer> e2iMap) {
        // Works on the raw query text before parsing: each bracketed individual is replaced by its
        // quoted id, and a new matcher is built after every replaceFirst because the string
        // changed.
        Pattern pattern = Pattern.compile("<[^<>]+>");
        Matcher m = pattern.matcher(queryStr);
        while (m.find()) {
            String individual = queryStr.substring(m.start(), m.end());
            if (!quotedEntity)
                individual = individual.substring(1, individual.length()-1);
            Integer eid = e2iMap.get(individual);
            if (eid == null) {
                eid = new Integer(e2iMap.size());
                e2iMap.put(individual, eid);
            }
            queryStr = m.replaceFirst("\""+eid.toString()+"\"");
            m = pattern.matcher(queryStr);
        }	
        // Single-quoted literals are treated as entities keyed by their inner text; with a mapped
        // to 3 and x new at map size 7, P("3",'x') becomes P("3","7").
        pattern = Pattern.compile("'[^']+'");
        m = pattern.matcher(queryStr);
        while (m.find()) {
            String literal = queryStr.substring(m.start()+1, m.end()-1);
            Integer eid = e2iMap.get(literal);
            if (eid == null) {
                eid = new Integer(e2iMap.size());
                e2iMap.put(literal, eid);
            }
            queryStr = m.replaceFirst("\""+eid.toString()+"\"");
            m = pattern.matcher(queryStr);
        }	
        return queryStr;
    }
}
