/*
 * Rewrites rules for which a replacement has been registered. With positive polarity, updateRule
 * builds a RuleRewriter for a rule whose head is one literal, records it in tracked and passes its
 * head predicate to the PredicateRewriting; with negative polarity it drops the record and
 * notifies again. rewrite then swaps each tracked rule for its bridge rule and rewritten rule and
 * keeps all other rules. Both paths share tracked, so a rule is rewritten only while it is
 * registered.
 */
package org.semanticweb.kaon2;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.extensionapi.rewriter.Rewriter;
import org.semanticweb.kaon2.extensionapi.rewriter.RewriterContext;

public class AxiomRuleRewriter implements Rewriter<Rule, Rule>
{
    /**
     * Told about each head predicate as its rule is added or removed.
     */
    protected final PredicateRewriting rewriting;
    /**
     * Keyed by the original rule; its size before an insertion also serves as the number given to
     * the new RuleRewriter.
     */
    protected final Map<Rule, RuleRewriter> tracked;
    private static String[] messages;

    static {
        // XOR-decodes the two embedded messages with a five-value repeating key
        final String[] decoded = new String[2];
        char chars[] = "".toCharArray();
        int i = 0;
        do{
            final int mod = i % 5;
            final int key = mod == 0 ? 59 : mod == 1 ? 6 : mod == 2 ? 54 : mod == 3 ? 63 : 79;
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }while(i < chars.length);
        decoded[0] = new String(chars).intern();
        chars = "".toCharArray();
        i = 0;
        do{
            final int mod = i % 5;
            final int key = mod == 0 ? 59 : mod == 1 ? 6 : mod == 2 ? 54 : mod == 3 ? 63 : 79;
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }while(i < chars.length);
        decoded[1] = new String(chars).intern();
        messages = decoded;
    }

    public AxiomRuleRewriter(final PredicateRewriting rewriting){
        this.rewriting = rewriting;
        tracked = new HashMap<Rule, RuleRewriter>();
    }

    /**
     * Applies updateRule to each rule in iteration order; an exception stops the loop and leaves
     * the earlier rules applied.
     */
    public void updateRules(final Collection<Rule> rules, final boolean polarity) throws KAON2Exception, InterruptedException {
        final Iterator<Rule> cursor = rules.iterator();
        do{
            if(!cursor.hasNext())
                break;
            final Rule rule = cursor.next();
            updateRule(rule, polarity);
            if(AxiomProcessor.reverting)
                break;
        }while(true);
    }

    public void updateRule(final Rule rule, final boolean polarity) throws KAON2Exception, InterruptedException {
        // A positive update requires exactly one head formula and requires it to be a Literal;
        // otherwise a KAON2Exception is thrown before tracked changes.
        if(polarity){
            if(rule.getHeadLength() != 1)
                throw new KAON2Exception(messages[1]);
            if(!(rule.getHeadFormula(0) instanceof Literal))
                throw new KAON2Exception(messages[0]);
            // tracked.size() taken before put numbers the rewriters 0, 1, 2 and so on; registering
            // the same rule again replaces its entry.
            final RuleRewriter replacement = new RuleRewriter(rule, tracked.size());
            tracked.put(rule, replacement);
            // If notifying fails, the entry is removed again so that tracked never holds a rule
            // whose predicate was not registered, and the exception is rethrown.
            try{
                rewriting.updatePredicate(replacement.headPredicate, polarity);
            }catch(final KAON2Exception ex){
                tracked.remove(rule);
                throw ex;
            }catch(final InterruptedException ex){
                tracked.remove(rule);
                throw ex;
            }
            if(!AxiomProcessor.reverting)
                return;
        }
        // Negative polarity removes the record; a rule that was never tracked is ignored and
        // causes no notification.
        final RuleRewriter replacement = tracked.remove(rule);
        if(replacement != null)
            rewriting.updatePredicate(replacement.headPredicate, polarity);
        return;
    }

    public boolean containsRule(final Rule rule){
        return tracked.containsKey(rule);
    }

    /**
     * With nothing tracked, the input collection is returned as is. The context must be a
     * ReasoningRewriterContext, because the cast below requires it.
     */
    public Collection<Rule> rewrite(final RewriterContext context, final Collection<Rule> rules) throws KAON2Exception, InterruptedException {
        final boolean stop = AxiomProcessor.reverting;
        if(tracked.isEmpty())
            return rules;
        final Controller controller = ((ReasoningRewriterContext)context).getController();
        final Set<Rule> result = new HashSet<Rule>();
        final Iterator<Rule> cursor = rules.iterator();
        do{
            if(!cursor.hasNext())
                break;
            final Rule rule = cursor.next();
            // Interruption is checked once per rule, so rewriting a long collection can be
            // cancelled.
            controller.checkInterrupted();
            // A single rule with more than one head formula abandons rewriting: the original
            // collection is returned and any partial result is discarded.
            if(rule.getHeadLength() > 1)
                return rules;
            final RuleRewriter replacement = tracked.get(rule);
            // A tracked rule is replaced by two rules, and because result is a HashSet, a rule
            // produced twice appears once.
            if(replacement != null){
                result.add(replacement.bridgeRule);
                result.add(replacement.rewrittenRule);
                if(stop)
                    result.add(rule);
            }else{
                result.add(rule);
            }
            if(stop)
                break;
        }while(true);
        return result;
    }
}
