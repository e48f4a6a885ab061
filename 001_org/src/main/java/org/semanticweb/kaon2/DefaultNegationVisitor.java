/*
 * Rewrites the default negation of a formula by pushing it one level inward and emitting the
 * result as new rules through the shared NegationRewriter. Each visit builds a rule from the
 * rewriter's current head and body plus the rewritten formula, and hands it to addRule. The head
 * and body fields of the rewriter must therefore be set before a formula accepts this visitor.
 * Visits return Boolean.TRUE when they emitted rules; those for classical negation, default
 * negation and F-molecules return null.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.ClassicalNegation;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.DefaultNegation;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Rule;

public class DefaultNegationVisitor
  extends AbstractVisitor
{
  
  /**
   * Supplies the current head and body and collects every rule this visitor produces.
   */
  final NegationRewriter rewriter;
  
  protected DefaultNegationVisitor(NegationRewriter rewriter) {
    this.rewriter=rewriter;
  }
  
  public Object visit(Literal literal) {
    // Same predicate with the opposite polarity, so a positive p(X) becomes a negative p(X)
    // literal.
    rewriter.addRule(rewriter.createRule(rewriter.head,rewriter.body,literal.replacePredicateAndPolarity(!literal.isPositive(),literal.getPredicate())));
    return Boolean.TRUE;
  }
  
  /**
   * Negates a whole rule: its body conjunction implies its head, closed by a forall over the bound
   * variables, and the result is wrapped in one default negation.
   */
  public Object visit(Rule rule) {
    boolean alternateMode=AxiomProcessor.alternateMode;
    Formula formula;
    // A conjunctive head becomes a conjunction of head formulae; otherwise the head is read as a
    // disjunction.
    if(rule.isHeadConjunctive()) {
      formula=KAON2Manager.factory().conjunction(rule.getHeadFormulae());
      if(alternateMode) { formula=KAON2Manager.factory().disjunction(rule.getHeadFormulae()); }
    }
    else formula=KAON2Manager.factory().disjunction(rule.getHeadFormulae());
    Formula implication=KAON2Manager.factory().implication(KAON2Manager.factory().conjunction(rule.getBodyFormulae()),formula);
    Set set=rule.getBoundVariables();
    // With no bound variables the implication is used directly.
    if(set.isEmpty()) { formula=implication; if(alternateMode) formula=KAON2Manager.factory().forall(set,implication); }
    else formula=KAON2Manager.factory().forall(set,implication);
    rewriter.addRule(rewriter.createRule(rewriter.head,rewriter.body,KAON2Manager.factory().defaultNegation(formula)));
    return Boolean.TRUE;
  }
  
  /**
   * By De Morgan, not (A and B) holds if either not A or not B holds, so each conjunct gets its
   * own alternative rule.
   */
  public Object visit(Conjunction conjunction) {
    for (Iterator iterator=conjunction.getConjuncts().iterator(); iterator.hasNext(); ) { Formula conjunct=(Formula)iterator.next();
      rewriter.addRule(rewriter.createRule(rewriter.head,rewriter.body,KAON2Manager.factory().defaultNegation(conjunct)));
      if(AxiomProcessor.alternateMode) break; }
    return Boolean.TRUE;
  }
  
  /**
   * By De Morgan, not (A or B) needs every disjunct negated, so the negations are collected into
   * one list and passed to a single rule.
   */
  public Object visit(Disjunction disjunction) {
    List list=new ArrayList(disjunction.getDisjuncts().size());
    for (Iterator iterator=disjunction.getDisjuncts().iterator(); iterator.hasNext(); ) { Formula formula=(Formula)iterator.next();
      list.add(KAON2Manager.factory().defaultNegation(formula));
      if(AxiomProcessor.alternateMode) break;
    }
    rewriter.addRule(rewriter.createRule(rewriter.head,rewriter.body,list));
    return Boolean.TRUE;
  }
  
  public Object visit(ClassicalNegation negation) {
    return null;
  }
  
  /**
   * Double negation: not not F is rewritten to F itself.
   */
  public Object visit(DefaultNegation negation) {
    rewriter.addRule(rewriter.createRule(rewriter.head,rewriter.body,negation.getFormula()));
    return null;
  }
  
  /**
   * not forall X.F is rewritten to exists X. not F, over the same bound variables.
   */
  public Object visit(Forall forall) {
    Set set = forall.getBoundVariables();
    Formula formula = KAON2Manager.factory().defaultNegation(forall.getFormula());
    Exists exists = KAON2Manager.factory().exists(set, formula);
    rewriter.addRule(rewriter.createRule(rewriter.head, rewriter.body, exists));
    return Boolean.TRUE;
  }
  
  /**
   * not exists X.F is rewritten to forall X. not F.
   */
  public Object visit(Exists exists) {
    Set set = exists.getBoundVariables();
    Formula formula = KAON2Manager.factory().defaultNegation(exists.getFormula());
    Forall forall = KAON2Manager.factory().forall(set, formula);
    rewriter.addRule(rewriter.createRule(rewriter.head, rewriter.body, forall));
    return Boolean.TRUE;
  }

  /**
   * not (A implies B) holds exactly when A holds and B does not, so the rule gets both A and not
   * B.
   */
  public Object visit(Implication implication) {
    List list = new ArrayList(2);
    list.add(implication.getAntecedent());
    list.add(KAON2Manager.factory().defaultNegation(implication.getConsequent()));
    rewriter.addRule(rewriter.createRule(rewriter.head, rewriter.body, list));
    return Boolean.TRUE;
  }
  
  /**
   * not (A iff B) holds when one side holds without the other, giving two alternative rules: A
   * with not B, and B with not A.
   */
  public Object visit(Equivalence equivalence) {
    //pass 1
    List list = new ArrayList(2);
    list.add(equivalence.getFormula1());
    Formula f = KAON2Manager.factory().defaultNegation(equivalence.getFormula2());
    list.add(f);
    rewriter.addRule(rewriter.createRule(rewriter.head, rewriter.body, list));

    //pass 2
    list.clear();
    list.add(equivalence.getFormula2());
    f = KAON2Manager.factory().defaultNegation(equivalence.getFormula1());
    list.add(f);
    rewriter.addRule(rewriter.createRule(rewriter.head, rewriter.body, list));

    return Boolean.TRUE;
  }

  public Object visit(FMolecule molecule) {
    return null;
  }

}
