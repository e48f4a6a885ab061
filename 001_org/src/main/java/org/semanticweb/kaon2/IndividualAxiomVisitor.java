/*
 * Feeds axioms about individuals into an AxiomProcessor. Each visit calls the processor recorder's
 * axiomStarted, translates the axiom into calls on the processor's sink, and then calls
 * axiomFinished. Sameness is sent as a chain of adjacent pairs, difference as every unordered
 * pair, and each property assertion as one membership call. A KAON2Exception from the recorder or
 * the sink is rethrown inside WrappedKAON2Exception, in which case axiomFinished is not reached.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.elements.Individual;

public class IndividualAxiomVisitor extends AbstractVisitor {
    
    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////

    final AxiomProcessor processor;

    /**
     * The processor supplies both the recorder and the sink that every visit uses.
     */
    protected IndividualAxiomVisitor(AxiomProcessor processor) {
        this.processor=processor;
    }

    //////////////////////////////////////  Public Methods  ////////////////////////////////////

    @Override
    public Object visit(SameIndividual axiom) {
        try {
            processor.recorder.axiomStarted(axiom);
            // Copying the set into an array fixes an order for pairing; for a, b and c the sink
            // receives (a,b) and (b,c), a chain that joins them all by transitivity, and a set of
            // fewer than two individuals produces no calls.
            Individual[] individuals=new Individual[axiom.getIndividuals().size()];
            axiom.getIndividuals().toArray(individuals);
            for (int i=0;i<individuals.length-1;i++) {
                processor.sink.addSameOrDifferent(true,individuals[i],individuals[i+1]);
                // AxiomProcessor.reverting is read after each pair, so setting it during the loop
                // stops the chain after the current pair.
                if (AxiomProcessor.reverting) break;
            }
            processor.recorder.axiomFinished(axiom);
            return null;
        }
        catch (KAON2Exception e) {
            throw new WrappedKAON2Exception(e);
        }
    }

    @Override
    public Object visit(DifferentIndividuals axiom) {
        // Unlike the sameness case, the reverting flag is read only once, before the loop; if it
        // is set at that point, only the first pair is sent.
        boolean sa=AxiomProcessor.reverting;
        try {
            processor.recorder.axiomStarted(axiom);
            Individual[] individuals=new Individual[axiom.getIndividuals().size()];
            axiom.getIndividuals().toArray(individuals);
            // Every pair with i less than j is sent, so n individuals give n(n-1)/2 calls; for
            // example, 4 individuals give 6.
            outer:
            for (int i=0;i<individuals.length;i++)
                for (int j=i+1;j<individuals.length;j++) {
                    processor.sink.addSameOrDifferent(false,individuals[i],individuals[j]);
                    if (sa) break outer;
                }
            processor.recorder.axiomFinished(axiom);
            return null;
        }
        catch (KAON2Exception e) {
            throw new WrappedKAON2Exception(e);
        }
    }

    @Override
    public Object visit(DataPropertyMember axiom) {
        try {
            processor.recorder.axiomStarted(axiom);
            // A data property assertion becomes one sink call with the property, the subject and
            // the literal value.
            processor.sink.addDataPropertyMember(axiom.getDataProperty(),axiom.getSourceIndividual(),axiom.getTargetValue());
            processor.recorder.axiomFinished(axiom);
            return null;
        }
        catch (KAON2Exception e) {
            throw new WrappedKAON2Exception(e);
        }
    }

    @Override
    public Object visit(ObjectPropertyMember axiom) {
        try {
            processor.recorder.axiomStarted(axiom);
            // An object property assertion becomes one sink call with the property, the source and
            // the target.
            processor.sink.addObjectPropertyMember(axiom.getObjectProperty(),axiom.getSourceIndividual(),axiom.getTargetIndividual());
            processor.recorder.axiomFinished(axiom);
            return null;
        }
        catch (KAON2Exception e) {
            throw new WrappedKAON2Exception(e);
        }
    }

}
