/*
 * Keeps one node per predicate in a hash map. getNode creates nodes on demand, and callers can
 * register, replace or remove them.
 */
package org.semanticweb.kaon2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.semanticweb.kaon2.api.logic.Predicate;

/**
 * The registry of the nodes of the predicates.
 * 
 */
public class PredicateRegistry extends AbstractRegistry {
    protected final Map<Predicate,AbstractPredicateLiteral> nodes=new HashMap<Predicate,AbstractPredicateLiteral>();

    public AbstractPredicateLiteral getNode(Predicate predicate,boolean backward) {
        AbstractPredicateLiteral result=nodes.get(predicate);
        if (result==null ) {
			// The sum is zero only for a nullary forward lookup, which gets a PredicateBinding. A
			// nullary backward lookup (0+2) and any predicate with arguments get a
			// PredicateCursor.
			if(predicate.getArity()+(backward ? 2 : 0)==0 ) {
				result=new PredicateBinding(predicate,this,null);
				if (AbstractPredicateLiteral.dummyFlag != 0) {
					result=new PredicateCursor(predicate,this,backward);
				}
			}
			else {
				result=new PredicateCursor(predicate,this,backward);
			}
            // The new node is cached, so later calls return it whatever backward flag they pass.
            nodes.put(predicate,result);
        }
        return result;
    }          
        
    public boolean isReadOnly() {
        return false;
    }
    
    public void register(AbstractPredicateLiteral node) {
        nodes.put(node.getPredicate(),node);
    }
    
    public void unregister(Predicate predicate) {
    	nodes.remove(predicate);
    }

    @Override
    public GoalFactory findNode(Predicate predicate) {
        return nodes.get(predicate);
    }
    
    public AbstractPredicateLiteral lookupNode(Predicate predicate) {
        return nodes.get(predicate);
    }
    
    /**
     * Returns the map's live values view, which reflects later registrations and removals.
     */
    public Collection<AbstractPredicateLiteral> getAllNodes() {
    	return nodes.values();
    }
    
    public void closeAll() {
        for (AbstractPredicateLiteral node : getAllNodes()) {
            node.reset();
        	if (AbstractPredicateLiteral.dummyFlag!=0) return;
        }
    }
}
