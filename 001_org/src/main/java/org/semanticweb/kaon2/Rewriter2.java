/*
 * Adapts RuleRewriter to the Rewriter extension interface, so that rules can be rewritten using
 * the state held in a rewriter context.
 */
package org.semanticweb.kaon2;

import java.util.Collection;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.extensionapi.rewriter.Rewriter;
import org.semanticweb.kaon2.extensionapi.rewriter.RewriterContext;

/**
 * An extension of {@link RuleRewriter} to be able to rewrite rules
 * within a rewriter context.
 */
public class Rewriter2 extends RuleRewriter implements Rewriter<Rule, Rule> {

    /**
     * Passes all arguments to RuleRewriter unchanged.
     */
    public Rewriter2(PredicateTable referenceTable,RuleEvaluatorFactory evaluatorFactory,Predicate predicate,boolean[] noCut) {
        super(referenceTable,evaluatorFactory,predicate,noCut);
    }
    
    /**
     * The context must be a RewriterContextImpl, or the cast throws ClassCastException; its state
     * and the rules go to rewriteRules.
     */
    public Collection<Rule> rewrite(RewriterContext context,Collection<Rule> rules) throws KAON2Exception,InterruptedException {
        return rewriteRules(((RewriterContextImpl)context).getState(),rules);
    }
    
}
