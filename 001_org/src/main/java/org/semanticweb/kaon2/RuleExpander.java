/*
 * Instantiates binary pattern rules against clauses during a reasoning run, in two directions. A
 * BinaryPatternNode is combined with every rule that the role, concept and equality indexes list
 * for its arity. A ground, chain or goal clause whose first atom is positive with a binary left
 * term is combined with the pattern rules that the H2 index lists for that term's start index.
 * instantiate reuses the unifier, bodyAtoms and premises fields across calls, so one instance
 * cannot serve overlapping calls.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rewriter instantiating binary pattern rules with matching clauses.
 */
public class RuleExpander implements Rewriter2 {

    /** Unifier. */
    protected final Unifier unifier = new Unifier();

    /** Atoms of the rule to instantiate. */
    protected final List<EqualityAtom> bodyAtoms = new ArrayList<EqualityAtom>();

    /** Premises of the rule for instantiation. */
    protected final List<Clause2> premises = new ArrayList<Clause2>();

    /**
     * Two placeholder slots let instantiate use set(0) and set(1) for the clause and the pattern
     * rule without resizing the list.
     */
    public RuleExpander() {
        premises.add(null);
        premises.add(null);
    }

    /** Generates the possible instances of the pattern rules. */
    public void expand(ReasoningRun run, Clause2 clause, ClauseBuffer buffer, List<Clause2> results) {
        // Every lookup below goes through the run's result, which must be a ClauseIndex for this
        // cast to succeed.
        ClauseIndex index = (ClauseIndex) run.getResult();
        if (clause instanceof BinaryPatternNode) {
            BinaryPatternNode head = (BinaryPatternNode) clause;
            Iterator roleRules = index.getRoleIndex().lookup(head.getArity());
            while (roleRules.hasNext()) {
                results.add(instantiate(run, head, (Clause2) roleRules.next()));
                if (ClauseSupport.stopLoops) {
                    break;
                }
            }
            Iterator conceptRules = index.getConceptIndex().lookup(head.getArity());
            while (conceptRules.hasNext()) {
                results.add(instantiate(run, head, (Clause2) conceptRules.next()));
                if (ClauseSupport.stopLoops) {
                    break;
                }
            }
            // The equality index yields a Cursor2 rather than an Iterator, so each element is read
            // with current() before advance().
            Cursor2 equalityRules = index.getEqualityIndex().lookup(head.getArity());
            while (!equalityRules.isDone()) {
                results.add(instantiate(run, head, (Clause2) equalityRules.current()));
                equalityRules.advance();
                if (ClauseSupport.stopLoops) {
                    break;
                }
            }
            // Unless ClauseSupport.stopLoops is set, a pattern node returns here and is not also
            // tried as a ground, chain or goal clause.
            if (!ClauseSupport.stopLoops) {
                return;
            }
        }
        if (clause instanceof GroundClause || clause instanceof ChainClause ||
                clause instanceof GoalClause) {
            EqualityAtom atom = clause.getAtom(0);
            if (atom.isPositive()) {
                ExpressionBase left = atom.getLeft();
                // Kind 2 is what BinaryTerm.getKind returns, so only binary left terms reach the
                // H2 lookup, whose hits are cast to BinaryPatternNode.
                if (left.getKind() == 2) {
                    Iterator negativeRules = index.getH2Index().lookup(left.getStartIndex());
                    while (negativeRules.hasNext()) {
                        results.add(instantiate(run, (BinaryPatternNode) negativeRules.next(), clause));
                        if (ClauseSupport.stopLoops) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /** Instantiates the given pattern rule with the given clause. */
    protected Clause2 instantiate(ReasoningRun run, BinaryPatternNode head, Clause2 clause) {
        ClauseBuilder settings = ((ClauseIndex) run.getResult()).getSettings();
        AxiomIndex indexer = run.getTermFactory();
        // For a BinaryTerm, copyWithIndex(0) and copyWithIndex(1) return its left and right
        // subterms, and any other index throws ArrayIndexOutOfBoundsException. Both subterms are
        // interned before use.
        ExpressionBase left = clause.getAtom(0).getLeft();
        ExpressionBase leftTerm = indexer.internTerm(left.copyWithIndex(0));
        ExpressionBase rightTerm = indexer.internTerm(left.copyWithIndex(1));
        // bodyAtoms is shared across calls, so it is cleared first. It then takes the clause's
        // atoms after the first, e.g. a clause of 3 atoms contributes atoms 1 and 2.
        bodyAtoms.clear();
        for (int i = 1; i < clause.getAtomCount(); ++i) {
            bodyAtoms.add(clause.getAtom(i));
            if (ClauseSupport.stopLoops) {
                break;
            }
        }
        // Resetting before each half keeps the left marker's binding out of the right rule's
        // atoms, and the reverse.
        unifier.reset();
        // Binding the pattern's left marker to the left subterm rewrites the left body rule's
        // atoms onto that term.
        unifier.bind(head.getLeftMarker(), leftTerm);
        Clause2 bodyRule = head.getLeft();
        for (int i = 0; i < bodyRule.getAtomCount(); ++i) {
            EqualityAtom atom = bodyRule.getAtom(i);
            bodyAtoms.add(unifier.apply(indexer, atom));
            if (ClauseSupport.stopLoops) {
                break;
            }
        }
        unifier.reset();
        unifier.bind(head.getRightMarker(), rightTerm);
        bodyRule = head.getRight();
        for (int i = 0; i < bodyRule.getAtomCount(); ++i) {
            EqualityAtom atom = bodyRule.getAtom(i);
            bodyAtoms.add(unifier.apply(indexer, atom));
            if (ClauseSupport.stopLoops) {
                break;
            }
        }
        // For each position p, adds a positive atom built from a term over leftTerm at position p
        // and from rightTerm. Two positions add two atoms.
        int[] positions = head.getPositions();
        for (int i = 0; i < positions.length; ++i) {
            ExpressionBase term = indexer.createTerm(false, positions[i], leftTerm);
            EqualityAtom atom = indexer.createAtom(true, term, rightTerm);
            bodyAtoms.add(atom);
            if (ClauseSupport.stopLoops) {
                break;
            }
        }
        // Simplification and interning run only once the full atom list is assembled, just before
        // the clause is built.
        ClauseSimplifier.simplify(bodyAtoms);
        indexer.internAtoms(bodyAtoms);
        // The result records the input clause and the pattern rule as its premises, and a goal
        // clause input yields a goal clause.
        premises.set(0, clause);
        premises.set(1, head);
        if (clause instanceof GoalClause)
            return settings.createGoalClause(premises, bodyAtoms, false);
        else
            return settings.createClause(premises, bodyAtoms, false);
    }

}
