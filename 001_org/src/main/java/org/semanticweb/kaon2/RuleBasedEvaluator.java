/*
 * Serves goal evaluators keyed by predicate and computes, on first use, a one-column set of
 * individuals. The constructor scans rule bodies for predicate symbols whose URIs carry one of two
 * prefixes and registers a goal factory for each. It then adds fixed factories for namedObjects
 * and hu. evaluate fills tupleSet from the given individuals and from one query per equality rule,
 * then sets evaluated so that later calls do nothing until reset clears it.
 */
package org.semanticweb.kaon2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Individual;

public class RuleBasedEvaluator extends AbstractRegistry {
    /**
     * Later put calls win, so a body symbol equal to namedObjects() or hu() is replaced by the
     * fixed factories added after the scan.
     */
    protected final Map<Predicate, GoalFactory> evaluatorsByPredicate = new HashMap<Predicate, GoalFactory>();
    protected final EqualityRule[] rules;
    protected final Individual[] individuals;
    /**
     * A one-cell scratch row that is reused for every individual added in evaluate.
     */
    protected final Object[] bindingBuffer;
    protected final ObjectRowTable tupleStore;
    protected final TupleHashTable tupleSet;
    protected boolean evaluated;
    protected static final boolean[] interruptFlag = new boolean[1];
    /**
     * Prefix table for the URI scan: entry 0 marks symbols that also go into eqPreds, and entry 1
     * marks symbols that are only registered.
     */
    private static String[] encodedStrings = new String[] { "".intern(), "".intern() };
    
    public RuleBasedEvaluator(Collection<Rule> rules,EqualityRule[] equalityRules,Individual[] individuals){
        super();
        boolean b=AxiomProcessor.reverting;
        this.rules=equalityRules;
        this.individuals=individuals;
        this.bindingBuffer=new Object[1];
        Set<PredicateSymbol> predSet=new SimpleSet<PredicateSymbol>();
        Set<PredicateSymbol> eqPreds=new SimpleSet<PredicateSymbol>();
            
        // collect the body predicates whose URI starts with one of the two prefixes
        for(Rule r1 : rules){
            for(int x=0;x<r1.getBodyLength();x++){
                Literal l=r1.getBodyLiteral(x);
                // Only PredicateSymbol predicates carry a URI to test; other kinds of body
                // predicate are ignored.
                if(l.getPredicate() instanceof PredicateSymbol){
                    PredicateSymbol sym=(PredicateSymbol)l.getPredicate();
                    String uri=sym.getURI();
                    if(uri.startsWith(encodedStrings[0])){
                    	predSet.add(sym);
                    	eqPreds.add(sym);
                    }else if(uri.startsWith(encodedStrings[1])){
                    	predSet.add(sym);
                    }
                }
                if(b){
                    break;
                }
            }
            if(b){
            	break;
            }
        }
        for(PredicateSymbol predicateSymbol : predSet){
            this.evaluatorsByPredicate.put(predicateSymbol, new PredicateSymbolGoalFactory(this, predicateSymbol));
            if(b){
            	break;
            }
        }
        this.evaluatorsByPredicate.put(KAON2Manager.factory().namedObjects(), new NamedObjectsGoalFactory(this));
        // ResultPlan receives eqPreds, the symbols matched by the first prefix.
        this.evaluatorsByPredicate.put(KAON2Manager.factory().hu(), new ResultPlan(this,eqPreds));
        // A single-column store, where each tuple is one individual.
        this.tupleStore = new ObjectRowTable(1);
        this.tupleSet = new TupleHashTable(tupleStore);
    }
    
    public boolean isReady(){
        return true;
    }
    
    public void reset(){
        // Both steps are needed: if evaluated stayed true, the next evaluate would skip the
        // rebuild and leave the cleared set empty.
        this.evaluated=false;
        this.tupleSet.clear();
    }
    
    @Override
    public GoalFactory getEvaluator(Predicate predicate){
        // Returns null for a predicate that has no registered factory.
        return this.evaluatorsByPredicate.get(predicate);
    }

    public Collection<GoalFactory> getEvaluators(){
        return this.evaluatorsByPredicate.values();
    }

    protected void evaluate(QueryContext queryContext) throws KAON2Exception{
        boolean b=AxiomProcessor.reverting;
        if(!this.evaluated){
            // Clearing first keeps rows from an earlier pass out of the rebuilt set.
            this.tupleSet.clear();
            if(this.individuals!=null){
                for(Individual individual : this.individuals){
                    this.bindingBuffer[0]=individual;
                    this.tupleSet.addOrGet(this.bindingBuffer,null);
                    if(b){
                        break;
                    }
                }
            }
            // One fresh variable serves as both the answer variable and the only term, so each
            // query yields one-value rows that fit the store's single column.
            Variable v=KAON2Manager.factory().variable("");
            Variable[] variables=new Variable[]{v};
            Term[] terms=new Term[]{v};
            for(EqualityRule er : this.rules){
                // Each rule maps hu to its own predicate, which is then queried as a positive
                // literal over the variable.
                Predicate sameAs=er.mapPredicate(KAON2Manager.factory().hu());
                Literal literal=KAON2Manager.factory().literal(true,sameAs,terms);
                DocumentNode documentNode=er.createQuery(null,Controller.DEFAULT,queryContext,new Literal[]{literal},variables,0);
                documentNode.open();
                try{
                    // binding is fetched once and read again after every next(), so the loop sees
                    // each row through this same array.
                    Object[] binding=documentNode.getTuple();
                    do{
                        if(documentNode.isAfterLast()){
                            break;
                        }
                        this.tupleSet.addOrGet(binding,null);
                        documentNode.next();
                        if(b){
                            break;
                        }
                    }while(true);
                }finally{
                    // The finally block closes the node even if addOrGet or next throws.
                    documentNode.close();
                }
                if(b){
                    break;
                }
            }
            // This is set only after every rule has been queried; an exception leaves evaluated
            // false, so the next call starts over.
            this.evaluated=true;
        }
    }

}
