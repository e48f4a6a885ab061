/*
 * Represents a clause that records two matched chain atoms with their variables, an arity and a
 * position, on top of the parent head and body ranges kept by Clause2. Equality defers to Clause2
 * once the other clause has the same type. checkSubsumption compares another PairedTermMatch by
 * arity, then position, then the first and the second term. Its result starts at EQUAL and becomes
 * STRICTER when the position or a term compares as STRICTER.
 */
package org.semanticweb.kaon2;

/**
 * A clause which records two matched terms together with their variables, an
 * arity and a position.
 * 
 */
public final class PairedTermMatch extends Clause2 {
    /**
     * The arity recorded by this clause.
     */
    protected final int arity;

    /**
     * The first matched term.
     */
    protected final ChainAtom firstTerm;

    /**
     * The variable belonging to the first matched term.
     */
    protected final VariableTerm firstVariable;

    /**
     * The second matched term.
     */
    protected final ChainAtom secondTerm;

    /**
     * The variable belonging to the second matched term.
     */
    protected final VariableTerm secondVariable;

    /**
     * The position recorded by this clause.
     */
    protected final int position;

    /**
     * The parent arrays, ranges and sibling-equality flag go to Clause2; size is stored as the
     * arity.
     */
    public PairedTermMatch(final Clause2[] parentHeadColors,
            final int parentHeadBegin, final int parentHeadEnd,
            final EqualityAtom[] parentBodyColors,
            final int parentBodyBegin, final int parentBodyEnd, final int size,
            final ChainAtom firstTerm, final VariableTerm firstVariable,
            final ChainAtom secondTerm, final VariableTerm secondVariable,
            final int position, final boolean hasSiblingEqualities) {
        super(parentHeadColors, parentHeadBegin, parentHeadEnd,
                parentBodyColors, parentBodyBegin, parentBodyEnd,
                hasSiblingEqualities);
        this.arity = size;
        this.firstTerm = firstTerm;
        this.firstVariable = firstVariable;
        this.secondTerm = secondTerm;
        this.secondVariable = secondVariable;
        this.position = position;
    }

    public int getArity() {
        return arity;
    }

    public ChainAtom getFirstTerm() {
        return firstTerm;
    }

    public VariableTerm getFirstVariable() {
        return firstVariable;
    }

    public ChainAtom getSecondTerm() {
        return secondTerm;
    }

    public VariableTerm getSecondVariable() {
        return secondVariable;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Check whether superclass equality holds.
     * 
     */
    @Override
    public boolean isEqualTo(final Clause2 clause) {
        // The type test comes first, so a Clause2 of another subclass with matching parent data is
        // never equal to this one.
        if (!(clause instanceof PairedTermMatch))
            return false;
        else
            return super.isEqualTo(clause);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SubsumptionResult checkSubsumption(final AxiomIndex t1, final int conjunct1,
            final Clause2 clause2, final int conjunct2, final Unifier unifier) {
        final boolean traceExecution = AxiomAccessor.traceExecution;

        // The check applies only when at least one side refers to conjunct 0; with both indices
        // non-zero it is INAPPLICABLE.
        if (conjunct1 != 0 && conjunct2 != 0)
            return SubsumptionResult.INAPPLICABLE;

        if (!(clause2 instanceof PairedTermMatch))
            return SubsumptionResult.INAPPLICABLE;

        final PairedTermMatch clause = (PairedTermMatch) clause2;
        // Clauses of the same type but different arity report FAILED rather than INAPPLICABLE.
        if (arity != clause.arity)
            return SubsumptionResult.FAILED;

        SubsumptionResult status = SubsumptionResult.EQUAL;

        // Example: position 2 against 5 sets STRICTER, 5 against 2 fails, and equal positions keep
        // EQUAL.
        if (position > clause.position)
            return SubsumptionResult.FAILED;
        else if (position < clause.position)
            status = SubsumptionResult.STRICTER;

        // Both terms are compared under Unifier.EMPTY, not the supplied unifier. A first result
        // other than EQUAL or STRICTER fails at once.
        final SubsumptionResult firstResult = firstTerm
                .compareSubsumption(t1, 0, clause.firstTerm, 0, Unifier.EMPTY);
        if (firstResult == SubsumptionResult.STRICTER) {
            status = firstResult;
            if (traceExecution)
                return SubsumptionResult.FAILED;
        } else if (firstResult != SubsumptionResult.EQUAL)
            return SubsumptionResult.FAILED;

        final SubsumptionResult secondResult = secondTerm.compareSubsumption(t1, 0, clause.secondTerm, 0,
                Unifier.EMPTY);
        // Without traceExecution, a STRICTER second term returns STRICTER immediately. With it,
        // the next test returns FAILED because the result is not EQUAL.
        if (secondResult == SubsumptionResult.STRICTER) {
            status = secondResult;
            if (!traceExecution)
                return status;
        }
        if (secondResult != SubsumptionResult.EQUAL)
            return SubsumptionResult.FAILED;

        // Reached only when the second term compared EQUAL; returns EQUAL or the STRICTER carried
        // over from the position or first term.
        return status;
    }
}
