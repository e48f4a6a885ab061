/*
 * Visitor over the rule-evaluation components, with one visit overload per node type so that a
 * visitor can handle each kind separately; for example, RuleSetEvaluation.accept calls
 * visit(this).
 */
package org.semanticweb.kaon2;

public interface RuleVisitor {

    void visit(RuleEvaluator ruleEvaluator);

    void visit(RuleSetEvaluator ruleSetEvaluator);

    void visit(RuleSetEvaluation ruleSet);

    void visit(BlockNode node);

    void visit(RuleMatcher matcher);

    void visit(IndexHandler node);
    
    void visit(BaseNode node);

    void visit(AbstractRuleNode abstractRuleNode);

    void visit(BoundCursor boundCursor);

    void visit(DisjunctionHandler handler);

    void visit(RuleHandler handler);

    void visit(ClauseHandler handler);
}
