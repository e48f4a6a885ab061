package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.logic.Rule;

public class RuleNode {

    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////

    /**
     * A rule.
     */
    public final Rule rule;

    /**
     * The depth of this node.
     */
    public final int depth;

    /**
     * The next node.
     */
    public final RuleNode next;

    public RuleNode(Rule rule,int depth,RuleNode next) {
        this.rule=rule;
        this.depth=depth;
        this.next=next;
    }

}
