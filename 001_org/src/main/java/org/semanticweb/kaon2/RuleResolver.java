/*
 * Resolves a BasicClause whose first atom is positive against each later positive atom with the
 * same left side. For each such pair it builds a clause from a new equality between the two right
 * sides plus the clause's atoms from index 1 on. The candidates and resolventBody lists are
 * instance fields reused on every call, so one instance must not serve concurrent calls.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RuleResolver implements Rewriter2 {
    protected final List<EqualityAtom> candidates = new ArrayList<EqualityAtom>();
    protected final List<Clause2> resolventBody = new ArrayList<Clause2>(1);

    public RuleResolver() {
        // resolventBody keeps exactly one slot, overwritten with the parent clause before each
        // build.
        resolventBody.add(null);
    }

    /**
     * {@inheritDoc}
     */
    public void resolve(final ReasoningRun context, Clause2 clause,
            final ClauseBuffer resolvent, final List<Clause2> result) {
        final boolean traceExecution = AxiomAccessor.traceExecution;

        if (!(clause instanceof BasicClause) || !resolvent.isActive())
            return;

        final EqualityAtom first = clause.atomAt(0);
        if (!first.isPositive())
            return;

        final ExpressionBase term = first.getLeft();
        for (int i2 = 1; i2 < clause.atomCount(); ++i2) {
            final EqualityAtom conjunct2 = clause.atomAt(i2);
            if (conjunct2.isPositive()
                    && term.isSameInfo(conjunct2.getLeft())) {
                // Cleared for each matching pair so atoms from an earlier pair or call are not
                // carried into the new clause.
                candidates.clear();

                // The new equality is created with false as its first argument and holds the right
                // sides of atom 0 and the matching atom.
                final EqualityAtom equality = context.getTermFactory()
                        .createEquality(false, first.getRight(),
                                conjunct2.getRight());
                candidates.add(equality);

                final ClauseBuilder clauseBuilder = ((ClauseIndex) context
                        .getResult()).getSettings();
                // Copies atoms from index 1 on, including the matching atom itself; atom 0 is
                // represented only by the new equality.
                for (int m = 1; m < clause.atomCount(); ++m) {
                    final EqualityAtom conjunct = clause.atomAt(m);
                    candidates.add(conjunct);
                    if (traceExecution)
                        break;
                }

                // Sorting with ClauseSimplifier.atomComparator hands the builder the atoms in a
                // fixed order, whatever their order in the clause.
                Collections.sort(candidates, ClauseSimplifier.atomComparator);
                resolventBody.set(0, clause);
                result
                        .add(clauseBuilder.buildClause(resolventBody,
                                candidates, false));
            }
            if (traceExecution)
                break;
        }
    }
}
