/*
 * Maps each of thirteen description types to a fixed entry of DataRangeUtil.kinds by overriding
 * one visit method per type: OWLClass gets index 0, the four data restrictions get 1 to 4, and the
 * object descriptions get 5 to 12, ending with ObjectAnd. Any element type not overridden here
 * gets whatever AbstractVisitor returns. The kinds array must hold at least thirteen entries, in
 * this order, or a visit throws ArrayIndexOutOfBoundsException.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataHasValue;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;

/**
 * Returns the DataRangeUtil kind of a given DataRange/Description.
 *
 *
 */
public class ElementKindVisitor extends AbstractVisitor {
    
    /**
     * The class declares no fields of its own, so callers share this one instance instead of
     * creating new visitors.
     */
    public static final KAON2Visitor INSTANCE = new ElementKindVisitor();
    
    @Override
    public Object visit(OWLClass description) {
        return DataRangeUtil.kinds[0];
    }
    
    @Override
    public Object visit(DataAll description) {
        return DataRangeUtil.kinds[1];
    }

    @Override
    public Object visit(DataSome description) {
        return DataRangeUtil.kinds[2];
    }

    @Override
    public Object visit(DataCardinality description) {
        return DataRangeUtil.kinds[3];
    }

    @Override
    public Object visit(DataHasValue description) {
        return DataRangeUtil.kinds[4];
    }

    /**
     * The object-description kinds start at index 5, right after the last data-restriction kind at
     * index 4.
     */
    @Override
    public Object visit(ObjectAll description) {
        return DataRangeUtil.kinds[5];
    }

    @Override
    public Object visit(ObjectSome description) {
        return DataRangeUtil.kinds[6];
    }

    @Override
    public Object visit(ObjectCardinality description) {
        return DataRangeUtil.kinds[7];
    }

    @Override
    public Object visit(ObjectOneOf description) {
        return DataRangeUtil.kinds[8];
    }

    @Override
    public Object visit(ObjectHasValue description) {
        return DataRangeUtil.kinds[9];
    }

    @Override
    public Object visit(ObjectNot description) {
        return DataRangeUtil.kinds[10];
    }

    @Override
    public Object visit(ObjectOr description) {
        return DataRangeUtil.kinds[11];
    }

    @Override
    public Object visit(ObjectAnd description) {
        return DataRangeUtil.kinds[12];
    }

}
