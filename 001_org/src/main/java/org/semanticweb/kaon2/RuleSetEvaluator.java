/*
 * Runs a group of rule evaluators to a fixpoint: the constructor builds one evaluator for each
 * predicate in proofs whose source is an AbstractPredicateLiteral, all sharing pendingFacts and
 * changedFlag, and evaluateUntilStable then repeats collecting facts and running every rule until
 * none are pending.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;

/**
 * A set of rule evaluators
 *
 */
public class RuleSetEvaluator implements Evaluator2 {

  protected final BindingHandler ruleIndex;

  protected final Controller store;

  protected final List<Object> pendingFacts;

  /**
   * One-element array so every rule evaluator can set the shared change flag that
   * evaluateUntilStable reports.
   */
  protected final boolean[] changedFlag;

  protected Evaluator2[] rules;

  public RuleSetEvaluator(final Controller store, QueryContext context, BindingHandler acc, final JoinSpec generator, final TupleComparator setComparator,
                          final PredicateTable baseTables, final Set<Predicate> proofs) throws KAON2Exception {
    // Read once before the loop, so a halt raised while the evaluators are being built does not
    // stop the loop.
    boolean halted = BindingHandler.halted;
    this.store = store;
    this.ruleIndex = acc;
    this.pendingFacts = new ArrayList<Object>();
    this.changedFlag = new boolean[1];
    List<Evaluator2> rules = new ArrayList<Evaluator2>();
    for (Predicate anExtent : proofs) {
      PredicateSource extent = baseTables.getSource(anExtent);
      if (extent instanceof AbstractPredicateLiteral) {
        rules.add(((AbstractPredicateLiteral) extent).createEvaluator(store, context, acc, generator, setComparator, this.pendingFacts, changedFlag));
      }
      if (halted) break;
    }
    this.rules = new Evaluator2[rules.size()];
    rules.toArray(this.rules);
    if (KAON2Exception.mode != 0) BindingHandler.halted = !halted;
  }

  @Override
  public void execute() throws KAON2Exception {
    this.evaluateUntilStable();
  }

  @Override
  public boolean evaluateUntilStable() throws KAON2Exception {
    // Cleared first, so the result says only whether this call changed anything; the loop exits
    // only once collectFacts leaves pendingFacts empty.
    this.changedFlag[0] = false;
    do {
      this.ruleIndex.collectFacts(this.pendingFacts);
      if (this.pendingFacts.isEmpty()) break;
      for (Evaluator2 rule : this.rules) {
        rule.execute();
        if (BindingHandler.halted) break;
      }
    }
    while (true);
    return changedFlag[0];
  }

  public BindingHandler getRuleIndex() {
    return this.ruleIndex;
  }

  @Override
  public void accept(RuleVisitor visitor) {
    visitor.visit(this);
  }
}
