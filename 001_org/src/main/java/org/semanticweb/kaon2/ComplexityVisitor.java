/*
 * Computes an integer complexity score for an OWL description by dispatching on its node type.
 * Leaves such as named classes, has-value restrictions and enumerations score 0, and universal
 * restrictions score a flat 1. Cardinality, existential, negation, union and intersection nodes
 * derive their score from their parts, which are scored recursively through the shared
 * DescriptionRegistry. Each visit returns its score boxed as an Integer.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataHasValue;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;

/** Visitor determining the complexity of the description. */
public class ComplexityVisitor extends AbstractVisitor {

    /** Description registry. */
    final DescriptionRegistry registry;

    /** Constructor */
    protected ComplexityVisitor(DescriptionRegistry registry) {
        super();
        // The composite cases need the registry to score nested descriptions; it is never replaced
        // after construction.
        this.registry = registry;
    }

    @Override
    public Object visit(OWLClass description) {
        return new Integer(0);
    }

    @Override
    public Object visit(DataAll description) {
        return new Integer(1);
    }

    @Override
    public Object visit(DataSome description) {
        return new Integer(1);
    }

    /**
     * A minimum cardinality n above zero contributes n(n-1)/2, e.g. min 4 gives 3*4/2 = 6, and min
     * 1 gives 0. A maximum below Integer.MAX_VALUE, which this check treats as unbounded, lifts
     * the score to at least 1. The larger of the two values wins.
     */
    @Override
    public Object visit(DataCardinality description) {
        int d = 0;
        if (description.getMinimumCardinality() > 0)
            d = Math.max(d, (description.getMinimumCardinality() - 1) * description.getMinimumCardinality() / 2);
        if (description.getMaximumCardinality() < Integer.MAX_VALUE)
            d = Math.max(d, 1);
        return new Integer(d);
    }

    @Override
    public Object visit(DataHasValue description) {
        return new Integer(0);
    }

    @Override
    public Object visit(ObjectAll description) {
        return new Integer(1);
    }

    /**
     * An existential restriction scores exactly its filler's complexity, unwrapped by
     * DescriptionRegistry.asInt.
     */
    @Override
    public Object visit(ObjectSome description) {
        return new Integer(DescriptionRegistry.asInt(registry.computeComplexity(description.getDescription())));
    }

    /**
     * Same as the data case, but each of the n required successors also adds the filler's score:
     * min 3 with a filler scoring 2 gives 3*2/2 + 3*2 = 9.
     */
    @Override
    public Object visit(ObjectCardinality description) {
        int d = 0;
        if (description.getMinimumCardinality() > 0)
            d = Math.max(d, (description.getMinimumCardinality() - 1) * description.getMinimumCardinality() / 2 + description.getMinimumCardinality() * DescriptionRegistry.asInt(registry.computeComplexity(description.getDescription())));
        if (description.getMaximumCardinality() < Integer.MAX_VALUE)
            d = Math.max(d, 1);
        return new Integer(d);
    }

    @Override
    public Object visit(ObjectOneOf description) {
        return new Integer(0);
    }

    @Override
    public Object visit(ObjectHasValue description) {
        return new Integer(0);
    }

    /**
     * The negated operand is scored with registry.getComplexity, which yields an int directly
     * rather than going through computeComplexity and asInt.
     */
    @Override
    public Object visit(ObjectNot description) {
        return new Integer(registry.getComplexity(description.getDescription()));
    }

    /**
     * A union scores the maximum over its disjuncts, so an empty union scores 0 and scores 1 and 3
     * give 3. When AxiomProcessor.reverting is set, only the first disjunct is scored.
     */
    @Override
    public Object visit(ObjectOr description) {
        int d = 0;
        for (Description disjunct : description.getDescriptions()) {
            d = Math.max(d, DescriptionRegistry.asInt(registry.computeComplexity(disjunct)));
            if (AxiomProcessor.reverting) {
                break;
            }
        }
        return new Integer(d);
    }

    /**
     * An intersection scores the sum of its conjuncts, e.g. 1 and 2 give 3, and 0 when empty.
     * AxiomProcessor.reverting limits the sum to the first conjunct.
     */
    @Override
    public Object visit(ObjectAnd description) {
        int d = 0;
        for (Description conjunct : description.getDescriptions()) {
            d += DescriptionRegistry.asInt(registry.computeComplexity(conjunct));
            if (AxiomProcessor.reverting) {
                break;
            }
        }
        return new Integer(d);
    }

}
