/*
 * Base for literals that pair a predicate with a registry of arguments: it answers arity, negation
 * and argument counting itself and leaves atom bookkeeping, flags and evaluator construction to
 * subclasses. Both fields are final, so a literal over a different argument set is obtained from
 * withArguments rather than by changing this one.
 */
package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;

public abstract class AbstractPredicateLiteral
      implements ArgumentSpec {
    protected final Predicate predicate;
    /**
     * Held as a PredicateRegistry but handed out by getArguments as the wider ArgumentSource type.
     */
    protected final PredicateRegistry arguments;

    public AbstractPredicateLiteral(Predicate predicate, PredicateRegistry arguments) {
        this.predicate = predicate;
        this.arguments = arguments;
    }

    public Predicate getPredicate() {
        return predicate;
    }

    public ArgumentSource getArguments() {
        return arguments;
    }

    /**
     * Adds two positions when hasExtraArguments is true: a predicate of arity 3 gives 5 in that
     * case and 3 otherwise.
     */
    public int getTotalArity() {
        return predicate.getArity() + (hasExtraArguments() ? 2 : 0);
    }

    /**
     * Predicate literals are positive here; subclasses may override.
     */
    public boolean isNegated() {
        return false;
    }

    /**
     * The result depends only on filter: {true, false, true} gives 2, and a null filter throws
     * NullPointerException.
     */
    public int countTrueArguments(Literal args, boolean[] filter) {
        int counter = 0;
        for (int i = 0; i < filter.length; ++i)
            if (filter[i])
                ++counter;
        return counter;
    }

    public abstract AbstractPredicateLiteral withArguments(PredicateRegistry newArguments);

    public abstract int getFlags();

    public abstract boolean isSpecial();

    public abstract void reset();

    public abstract void addAtom(AbstractPredicateLiteral atom);

    public abstract void removeAtom(AbstractPredicateLiteral atom);

    public abstract void replaceAtom(AbstractPredicateLiteral atom);

    public abstract void mergeAtom(AbstractPredicateLiteral atom);

    public abstract void swapAtoms(AbstractPredicateLiteral atom1, AbstractPredicateLiteral atom2);

    public abstract void clearAtoms();

    public abstract Evaluator2 createEvaluator(Controller controller, QueryContext context, BindingHandler bindingHandler, JoinSpec joinStruct, TupleComparator joinStructComparator, List<Object> parameters, boolean[] argumentMask) throws KAON2Exception;
}
