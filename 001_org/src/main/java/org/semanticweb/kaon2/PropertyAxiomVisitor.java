/*
 * Turns OWL property axioms into entries in the owning processor's propertyRelations and
 * propertyHierarchy. Each handled visit wraps its work in axiomStarted and axiomFinished calls on
 * the processor's axiomMonitor, then records that something changed. The helper methods do the
 * actual recording and also link the matching inverse properties. They rethrow any KAON2Exception
 * as a WrappedKAON2Exception, which must be unchecked because neither they nor the visit methods
 * declare it. Equivalence loops stop early once AxiomProcessor.cancelled is set.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Handles property axioms. The field 'changed' records whether a property
 * axiom has been processed.
 */
public class PropertyAxiomVisitor extends AbstractVisitor {
    
    /**
     * Set to true after every handled axiom, in some paths through addSubObjectProperty; this
     * class never clears it.
     */
    protected boolean changed;
    
    final AxiomProcessor processor;
        
    /**
     * Builds a new utility that handles property axioms.
     * @param processor The owning processor.
     */
    protected PropertyAxiomVisitor(AxiomProcessor processor) {
        super();
        this.processor=processor;
    }
    
    @Override
    public Object visit(SubDataPropertyOf axiom) {
        processor.axiomMonitor.axiomStarted(axiom);
        addSubDataProperty(axiom.getSubDataProperty(),axiom.getSuperDataProperty());
        processor.axiomMonitor.axiomFinished(axiom);
        changed=true;
        return null;
    }
    
    @Override
    public Object visit(EquivalentDataProperties axiom) {
        processor.axiomMonitor.axiomStarted(axiom);
        // Links each property to the next one in both directions. For [a, b, c] it adds a under b,
        // b under a, b under c and c under b. With fewer than two properties nothing is added, yet
        // changed is still set.
        DataProperty[] dps=new DataProperty[axiom.getDataProperties().size()];
        axiom.getDataProperties().toArray(dps);
        for (int i=0;i<dps.length-1;i++) {
            DataProperty sub=dps[i];
            DataProperty sup=dps[i+1];
            addSubDataProperty(sub, sup);
            addSubDataProperty(sup, sub);
            // On cancellation the loop stops after the current pair, but axiomFinished is still
            // reported.
            if (AxiomProcessor.cancelled)
                break;
        }
        processor.axiomMonitor.axiomFinished(axiom);
        changed=true;
        return null;
    }
    
    @Override
    public Object visit(SubObjectPropertyOf axiom) {
        processor.axiomMonitor.axiomStarted(axiom);
        addObjectPropertyInclusion(axiom.getSubObjectProperty(),axiom.getSuperObjectProperty());
        processor.axiomMonitor.axiomFinished(axiom);
        changed=true;
        return null;
    }
    
    @Override
    public Object visit(EquivalentObjectProperties axiom) {
        processor.axiomMonitor.axiomStarted(axiom);
        // Same pairwise chaining as for data properties, but through addObjectPropertyInclusion,
        // so the inverses are linked too.
        ObjectProperty[] ops=new ObjectProperty[axiom.getObjectProperties().size()];
        axiom.getObjectProperties().toArray(ops);
        for (int i=0;i<ops.length-1;i++) {
            ObjectProperty sub=ops[i];
            ObjectProperty sup=ops[i+1];
            addObjectPropertyInclusion(sub, sup);
            addObjectPropertyInclusion(sup, sub);
            if (AxiomProcessor.cancelled)
                break;
        }
        processor.axiomMonitor.axiomFinished(axiom);
        changed=true;
        return null;
    }
    
    @Override
    public Object visit(InverseObjectProperties axiom) {
        processor.axiomMonitor.axiomStarted(axiom);
        // No changed flag is set here, because addSubObjectProperty sets it itself after recording
        // the pair.
        addSubObjectProperty(axiom.getFirst(),axiom.getSecond());
        processor.axiomMonitor.axiomFinished(axiom);
        return null;
    }
    
    @Override
    public Object visit(ObjectPropertyAttribute axiom) {
        // Only attribute values 3 and 4 are handled; any other value returns without calling the
        // monitor or setting changed.
        switch (axiom.getAttribute()) {
        case 3:
            processor.axiomMonitor.axiomStarted(axiom);
            // Passes the property as both arguments, so it is recorded as its own inverse.
            addSubObjectProperty(axiom.getObjectProperty(),axiom.getObjectProperty());
            processor.axiomMonitor.axiomFinished(axiom);
            if (!AxiomProcessor.cancelled)
                return null;
        case 4: {
            processor.axiomMonitor.axiomStarted(axiom);
            processor.propertyHierarchy.addTransitiveProperty(axiom.getObjectProperty());
            processor.axiomMonitor.axiomFinished(axiom);
            changed=true;
            return null;
        }
        default:
            return null;
        }
    }
    
    /**
     * Records dp1 and dp2 as inverses. It then makes each one equivalent to the other's stored
     * inverse by adding sub-property links both ways. A link is skipped when that stored inverse
     * already equals the partner.
     */
    protected void addSubObjectProperty(ObjectProperty dp1,ObjectProperty dp2) {
        try {
            processor.propertyRelations.addInverseProperties(dp1, dp2);
            ObjectProperty dp3=processor.propertyHierarchy.getInverseProperty(dp1);
            if (!dp3.equals(dp2)) {
                processor.propertyHierarchy.addObjectSubProperty(dp3, dp2);
                processor.propertyHierarchy.addObjectSubProperty(dp2, dp3);
            }
            dp3=processor.propertyHierarchy.getInverseProperty(dp2);
            if (!dp3.equals(dp1)) {
                processor.propertyHierarchy.addObjectSubProperty(dp3, dp1);
                processor.propertyHierarchy.addObjectSubProperty(dp1, dp3);
            }
            changed=true;
        } catch (KAON2Exception ke) {
            throw new WrappedKAON2Exception(ke);
        }
    }
    
    /**
     * Records the pair in propertyRelations first, then in propertyHierarchy.
     */
    protected void addSubDataProperty(DataProperty sub,DataProperty sup) {
        try {
            processor.propertyRelations.addDataSubProperty(sub,sup);
            processor.propertyHierarchy.addDataSubProperty(sub, sup);
        } catch (KAON2Exception ke) {
            throw new WrappedKAON2Exception(ke);
        }
    }
    
    /**
     * Besides adding sub under sup, also adds the inverse of sub under the inverse of sup, both
     * taken from getInverse.
     */
    protected void addObjectPropertyInclusion(ObjectProperty sub,ObjectProperty sup) {
        try {
            processor.propertyRelations.addObjectSubProperty(sub, sup);
            processor.propertyHierarchy.addObjectSubProperty(sub, sup);
            ObjectProperty subI=processor.propertyHierarchy.getInverse(sub);
            ObjectProperty supI=processor.propertyHierarchy.getInverse(sup);
            processor.propertyHierarchy.addObjectSubProperty(subI,supI);
        } catch (KAON2Exception ke) {
            throw new WrappedKAON2Exception(ke);
        }
    }
}
