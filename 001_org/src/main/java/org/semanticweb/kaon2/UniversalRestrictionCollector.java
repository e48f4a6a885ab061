/*
 * Walks class descriptions recursively and records every universal restriction whose filler is not
 * nothing, including restrictions nested under existential, cardinality, union and intersection
 * nodes. Class membership axioms are transformed first and then traversed. collectAxioms turns
 * each recorded restriction into subclass axioms using the processor's role hierarchy and then
 * empties the record. Descriptions must therefore be visited before collectAxioms is called, and
 * each call sees only the restrictions gathered since the previous call.
 */
package org.semanticweb.kaon2;

import java.util.HashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;

/**
 * Collects the universal restrictions found in descriptions and derives subclass axioms from them.
 */
public class UniversalRestrictionCollector extends DescriptionVisitorBase {
    /**
     * A set, so equal restrictions found in several places are recorded once; collectAxioms clears
     * it.
     */
    protected final Set<ObjectAll> allValues = new HashSet<ObjectAll>();
    /**
     * Supplies the role hierarchy that collectAxioms queries.
     */
    final AxiomProcessor processor;

    public UniversalRestrictionCollector(final AxiomProcessor processor) {
        super(processor);
        this.processor = processor;
    }

    /**
     * A restriction whose filler is nothing is not recorded, but its filler is still traversed for
     * nested restrictions.
     */
    public Object visit(final ObjectAll all) {
        if (!all.getDescription().equals(KAON2Manager.factory()
                .nothing())) {
            if (!all.getDescription().equals(KAON2Manager.factory().nothing())) {
                allValues.add(all);
            }
        }
        all.getDescription().accept(this);
        return null;
    }

    /**
     * Existential restrictions are not recorded; only their filler is searched.
     */
    public Object visit(final ObjectSome some) {
        some.getDescription().accept(this);
        return null;
    }

    /**
     * With a maximum of 2, both the filler and its NNF complement are searched; with an unbounded
     * maximum of Integer.MAX_VALUE, only the filler is searched.
     */
    public Object visit(final ObjectCardinality card) {
        card.getDescription().accept(this);
        // a bounded maximum also needs the complement to be visited
        if (card.getMaximumCardinality() != Integer.MAX_VALUE) {
            card.getDescription().getComplementNNF().accept(this);
        }
        return null;
    }

    public Object visit(final ObjectOr or) {
        for (final Description sub : or.getDescriptions()) {
            sub.accept(this);
            if (AxiomProcessor.reverting) {
                break;
            }
        }
        return null;
    }

    public Object visit(final ObjectAnd and) {
        for (final Description sub : and.getDescriptions()) {
            sub.accept(this);
            if (AxiomProcessor.reverting) {
                break;
            }
        }
        return null;
    }

    /**
     * The axiom's description is passed through transform before traversal, so restrictions are
     * collected from the transformed form.
     */
    public Object visit(final ClassMember axiom) {
        visitDescription(axiom.getDescription());
        return null;
    }

    protected void visitDescription(final Description description) {
        transform(description).accept(this);
    }

    /**
     * For a recorded all(R, C), each p returned by getSuperProperties(R) and each q returned by
     * getSuperProperties(p) give the axiom subClassOf(all(p, C), all(q, all(q, C))). Results go
     * into a set, so duplicate axioms appear once.
     */
    public Set<Axiom> collectAxioms() {
        final boolean l = AxiomProcessor.reverting;
        final Set<Axiom> result = new HashSet<Axiom>();
        for (final ObjectAll all : allValues) {
            final ObjectProperty p = all.getObjectProperty();
            for (final ObjectProperty subProperty : processor.roleHierarchy.getSuperProperties(p)) {
                final ObjectAll sub = KAON2Manager.factory()
                        .objectAll(subProperty, all.getDescription());
                for (final ObjectProperty subPropertySub : processor.roleHierarchy.getSuperProperties(subProperty)) {
                    final ObjectAll intermediate = KAON2Manager.factory()
                            .objectAll(subPropertySub, all.getDescription());
                    final ObjectAll subSub = KAON2Manager.factory()
                            .objectAll(subPropertySub, intermediate);
                    result.add(KAON2Manager.factory().subClassOf(sub, subSub));
                    if (l) {
                        break;
                    }
                }
                if (l) {
                    break;
                }
            }
            if (l) {
                break;
            }
        }
        // Emptied so that the next call starts without the restrictions already turned into
        // axioms.
        allValues.clear();
        return result;
    }
}
