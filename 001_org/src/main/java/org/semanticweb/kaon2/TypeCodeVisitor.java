/*
 * Visitor that maps each kind of axiom or logic formula to an entry of DataRangeUtil.codes. Each
 * OWL axiom kind shown here gets its own index from 0 to 20, all nine logic formula kinds share
 * index 21, and query definitions use 22. Kinds not overridden here get whatever AbstractVisitor
 * returns. Each call reads the array at that moment, so the result is whatever the array holds
 * then.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.logic.ClassicalNegation;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.QueryDefinition;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.Deprecation;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.axioms.DisjointClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;

/**
 * This class provides an implementation of the <code>KAON2Visitor</code> interface for obtaining the type
 * codes defined in the <code>DataRangeUtil</code> class.
 */
public class TypeCodeVisitor extends AbstractVisitor {
    
    /**
     * Holds no state, so a single shared instance can serve every caller.
     */
    public static final KAON2Visitor INSTANCE=new TypeCodeVisitor();
    
    /**
     * Annotations and deprecations take indexes 0 and 1, ahead of the class axioms at indexes 2 to
     * 4.
     */
    @Override
    public Object visit(Annotation obj) {
        return DataRangeUtil.codes[0];
    }

    @Override
    public Object visit(Deprecation obj) {
        return DataRangeUtil.codes[1];
    }
    
    @Override
    public Object visit(SubClassOf obj) {
        return DataRangeUtil.codes[2];
    }
    
    @Override
    public Object visit(EquivalentClasses obj) {
        return DataRangeUtil.codes[3];
    }

    @Override
    public Object visit(DisjointClasses obj) {
        return DataRangeUtil.codes[4];
    }

    /**
     * Data property axioms take indexes 5 to 9, in the order attribute, domain, range,
     * sub-property, equivalence.
     */
    @Override
    public Object visit(DataPropertyAttribute obj) {
        return DataRangeUtil.codes[5];
    }

    @Override
    public Object visit(DataPropertyDomain obj) {
        return DataRangeUtil.codes[6];
    }
    
    @Override
    public Object visit(DataPropertyRange obj) {
        return DataRangeUtil.codes[7];
    }

    @Override
    public Object visit(SubDataPropertyOf obj) {
        return DataRangeUtil.codes[8];
    }

    @Override
    public Object visit(EquivalentDataProperties obj) {
        return DataRangeUtil.codes[9];
    }
    
    /**
     * Object property axioms take indexes 10 to 15, with inverse properties at 11, placed between
     * attribute and domain.
     */
    @Override
    public Object visit(ObjectPropertyAttribute obj) {
        return DataRangeUtil.codes[10];
    }

    @Override
    public Object visit(InverseObjectProperties obj) {
        return DataRangeUtil.codes[11];
    }

    @Override
    public Object visit(ObjectPropertyDomain obj) {
        return DataRangeUtil.codes[12];
    }
    
    @Override
    public Object visit(ObjectPropertyRange obj) {
        return DataRangeUtil.codes[13];
    }

    @Override
    public Object visit(SubObjectPropertyOf obj) {
        return DataRangeUtil.codes[14];
    }

    @Override
    public Object visit(EquivalentObjectProperties obj) {
        return DataRangeUtil.codes[15];
    }
    
    /**
     * Assertions about individuals take indexes 16 to 20: class, data property and object property
     * membership, then same and different individuals.
     */
    @Override
    public Object visit(ClassMember obj) {
        return DataRangeUtil.codes[16];
    }

    @Override
    public Object visit(DataPropertyMember obj) {
        return DataRangeUtil.codes[17];
    }

    @Override
    public Object visit(ObjectPropertyMember obj) {
        return DataRangeUtil.codes[18];
    }

    @Override
    public Object visit(SameIndividual obj) {
        return DataRangeUtil.codes[19];
    }
    
    @Override
    public Object visit(DifferentIndividuals obj) {
        return DataRangeUtil.codes[20];
    }
    
    /**
     * Literals take index 21, the same index as every other logic formula below, so the code alone
     * cannot tell a literal from a rule or a connective.
     */
    @Override
    public Object visit(Literal obj) {
        return DataRangeUtil.codes[21];
    }
    
    /**
     * Rules share index 21 with literals, so the two kinds get the same code.
     */
    @Override
    public Object visit(Rule obj) {
        return DataRangeUtil.codes[21];
    }
    
    @Override
    public Object visit(Conjunction obj) {
        return DataRangeUtil.codes[21];
    }
    
    @Override
    public Object visit(Disjunction obj) {
        return DataRangeUtil.codes[21];
    }
    
    @Override
    public Object visit(ClassicalNegation obj) {
        return DataRangeUtil.codes[21];
    }
    
    @Override
    public Object visit(Forall obj) {
        return DataRangeUtil.codes[21];
    }

    @Override
    public Object visit(Exists obj) {
        return DataRangeUtil.codes[21];
    }
    
    @Override
    public Object visit(Implication obj) {
        return DataRangeUtil.codes[21];
    }
        
    @Override
    public Object visit(Equivalence obj) {
        return DataRangeUtil.codes[21];
    }

    /**
     * Query definitions are the only kind with index 22, which keeps them apart from the logic
     * formulas at 21.
     */
    @Override
    public Object visit(QueryDefinition obj) {
        return DataRangeUtil.codes[22];
    }
}
