package org.semanticweb.kaon2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Rule;

/**
 * Evaluates a set of rules in repeated iterations until no further iteration is requested.
 *
 */
public class RuleSetEvaluation implements Evaluator2 {
    /**
     * The listener notified when the evaluation starts, after each iteration and when the evaluation finishes.
     */
    protected final ChangeListener listener;
    /**
     * The rule set evaluator consulted after each iteration; only set if the rules use the pair predicate.
     */
    protected RuleSetEvaluator monitor;
    /**
     * The rule evaluators for rules in the rule set.
     */
    protected final RuleEvaluator[] rules;
    /**
     * The number of iterations executed so far in this rule set.
     */
    protected int iteration;
    /**
     * Set to true when another iteration is needed.
     */
    protected boolean changed;

    /**
     * Creates a new rule set evaluation object for the given rules.
     *
     * @param listener a change listener notified about the progress of the evaluation (may be <code>null</code>).
     * @param controller controller for this evaluation.
     * @param ruleContext query context used by the rules.
     * @param result projection set to collect the results.
     * @param specs specifications passed to the rule evaluators.
     * @param scanSpec scan specification passed to the rule evaluators.
     * @param globalJoinSpec join specification passed to the rule evaluators.
     * @param predicateTable predicate table used by the rules.
     * @param monitor rule set evaluator; kept only if the rules use the pair predicate (may be <code>null</code>).
     * @param equalityTester equality tester to use.
     * @param tupleComparator comparator to use for tuples.
     * @param registry registry passed to the rule evaluators.
     * @param doneRegistry registry passed to the rule evaluators.
     * @param blockedRegistry registry passed to the rule evaluators.
     * @param termNode used to determine the predicates of each rule.
     * @param rules the rules to be included in this rule set evaluation object.
     * @throws KAON2Exception if there is a problem creating the rule evaluators.
     */
    public RuleSetEvaluation(ChangeListener listener,Controller controller,QueryContext ruleContext,ProjectionSet result,RuleSpec specs[],ScanSpec scanSpec,JoinSpec globalJoinSpec,PredicateTable predicateTable,RuleSetEvaluator monitor,EqualityTester equalityTester,TupleComparator tupleComparator,PredicateRegistry registry,PredicateRegistry doneRegistry,PredicateRegistry blockedRegistry,TermNode termNode,Set<Rule> rules) throws KAON2Exception {
        this.listener=listener;
        Set resolvablePredicates=new HashSet();
        for (Iterator<Rule> i=rules.iterator();i.hasNext();) {
            Rule rule=(Rule)i.next();
            resolvablePredicates.addAll(termNode.getPredicates(rule));
            if (stopFlag!=0) break;
        }
        this.rules=new RuleEvaluator[rules.size()];
        int i=0;
        for (Iterator<Rule> it=rules.iterator();it.hasNext();) {
            this.rules[i++]=new RuleEvaluator(this,controller,ruleContext,predicateTable,result,specs,scanSpec,registry,doneRegistry,blockedRegistry,resolvablePredicates,globalJoinSpec,termNode,tupleComparator,monitor!=null ? monitor.getRuleIndex() : null,equalityTester,(Rule)it.next());
            if (stopFlag!=0) break;
        }
        
        if (resolvablePredicates.contains(PairPredicateAtom.pairPredicate)) {
            this.monitor=monitor;
            if (stopFlag==0) return;
        }
        this.monitor=null;
    }

    /**
     * Evaluates the rules until no iteration requests another one.
     *
     * @throws KAON2Exception if there is a problem evaluating the rules.
     */
    public void execute() throws KAON2Exception {
        iteration=0;
        if (listener!=null) listener.evaluationStarted((Evaluator2)this);
        // Iterate as long as another iteration is requested.
        changed=true;
        while (changed) {
            changed=false;
            for (int i=0;i<rules.length;++i) {
                rules[i].evaluate();
                if (stopFlag!=0) break;
            }
            if (monitor!=null)
                if (monitor.evaluateUntilStable())
                    changed=true;
            ++iteration;
            if (listener!=null) {
                listener.iterationCompleted(this);
                if (stopFlag!=0) break;
            }
        }
        if (listener!=null) listener.evaluationFinished(this);
    }

    public void accept(RuleVisitor v) {
        v.visit(this);
    }

    public RuleEvaluator[] getRules() {
        return rules;
    }

    public int getIteration() {
        return iteration;
    }

    /**
     * Resets all rule evaluators of this rule set.
     */
    public void reset() {
        for (int i=0;i<this.rules.length;++i) {
            rules[i].reset();
            if (stopFlag!=0) return;
        }
    }

    protected static final int STATE_IDLE         = 0;
    protected static final int STATE_RUNNING      = 1;
    protected static final int STATE_DONE         = 2;

    protected static final int STATE_READY        = STATE_RUNNING;

    public static int stopFlag=0;
}
