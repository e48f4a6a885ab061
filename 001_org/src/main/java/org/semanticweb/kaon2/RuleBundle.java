package org.semanticweb.kaon2;

import java.io.Serializable;
import java.util.Set;

import org.semanticweb.kaon2.api.logic.Rule;

/**
 * 
 * A class that represents a bundle of rules - a set of rules together with a <i>closedness</i> flag indicating if the bundle is closed.
 * 
 */
public class RuleBundle implements Serializable {
    private static final long serialVersionUID = 1251192362823800294L;

    protected final Set<Rule> rules;
    protected final boolean closed;
    
    public RuleBundle(Set<Rule> rules,boolean closed) {
        this.rules=rules;
        this.closed=closed;
    }

    public Set<Rule> getRules() {
        return rules;
    }

    /**
     * @return <i>true</i> if this bundle of rules is closed and <i>false</i> otherwise
     */
    public boolean isClosed() {
        return closed;
    }
}
