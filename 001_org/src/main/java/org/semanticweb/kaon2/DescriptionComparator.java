/*
 * Puts OWL descriptions in a total order: equal descriptions compare as 0, descriptions of
 * different kinds are ordered by the integer kind from ElementKindVisitor, and descriptions of the
 * same kind are compared field by field. Nested descriptions recurse through the shared INSTANCE,
 * while properties, individuals, literals and data ranges go to their own comparators and
 * collections go to DataRangeUtil.compareCollections. A kind outside 0 to 12 raises
 * IllegalStateException.
 */
package org.semanticweb.kaon2;

import java.util.Comparator;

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

public class DescriptionComparator implements Comparator<Description> {
    /**
     * Text fragments used only to build the exception message for an unknown kind; they are filled
     * once in the static block below.
     */
    private static String[] messages;
    static {
        String[] str = new String[2];
        str[0] = "".intern();
        str[1] = "".intern();
        messages = str;
    }

    /**
     * Shared instance; compare uses it for the recursive calls on nested descriptions and as the
     * element order for description collections.
     */
    public static final Comparator<Description> INSTANCE = new DescriptionComparator();

    public int compare(Description o1, Description o2) {
        // The equality check returns 0 without walking nested structure; a null o1 fails here with
        // NullPointerException.
        if (o1.equals(o2))
            return 0;

        final int kind1 = getKind(o1);
        final int kind2 = getKind(o2);
        // Kinds alone decide across types: an ObjectSome (kind 6) against an ObjectNot (kind 10)
        // gives 6 - 10 = -4, so the ObjectSome sorts first whatever their contents.
        if (kind1 != kind2)
            return kind1 - kind2;

        int result;
        switch (kind1) {
        case 0:
            result = DatatypeComparators.CLASS.compare((OWLClass) o1,
                    (OWLClass) o2);
            break;
        case 1:
            DataAll da1 = (DataAll) o1;
            DataAll da2 = (DataAll) o2;
            // Property collections are compared first, and the data range decides only when they
            // tie.
            result = DataRangeUtil.compareCollections(da1
                    .getDataProperties(), da2.getDataProperties(),
                    DatatypeComparators.DATA_PROPERTY);
            if (result != 0)
                break;
            result = DataRangeComparator.comparator.compare(da1
                    .getDataRange(), da2.getDataRange());
            break;
        case 2:
            DataSome ds1 = (DataSome) o1;
            DataSome ds2 = (DataSome) o2;
            result = DataRangeUtil.compareCollections(ds1
                    .getDataProperties(), ds2.getDataProperties(),
                    DatatypeComparators.DATA_PROPERTY);
            if (result != 0)
                break;
            result = DataRangeComparator.comparator.compare(ds1
                    .getDataRange(), ds2.getDataRange());
            break;
        case 3:
            DataCardinality dc1 = (DataCardinality) o1;
            DataCardinality dc2 = (DataCardinality) o2;
            result = DatatypeComparators.DATA_PROPERTY.compare(dc1
                    .getDataProperty(), dc2.getDataProperty());
            if (result != 0)
                break;
            // Minimum cardinalities are compared by subtraction, so a minimum of 1 against 3 gives
            // -2. The maximum is consulted only when the minima match.
            result = dc1.getMinimumCardinality()
                    - dc2.getMinimumCardinality();
            if (result != 0)
                break;
            result = dc1.getMaximumCardinality()
                    - dc2.getMaximumCardinality();
            break;
        case 4:
            DataHasValue dhv1 = (DataHasValue) o1;
            DataHasValue dhv2 = (DataHasValue) o2;
            result = DatatypeComparators.DATA_PROPERTY.compare(dhv1
                    .getDataProperty(), dhv2.getDataProperty());
            if (result != 0)
                break;
            result = LiteralComparator.INSTANCE.compare(dhv1
                    .getLiteralValue(), dhv2.getLiteralValue());
            break;
        case 5:
            ObjectAll oa1 = (ObjectAll) o1;
            ObjectAll oa2 = (ObjectAll) o2;
            result = DatatypeComparators.OBJECT_PROPERTY.compare(oa1
                    .getObjectProperty(), oa2.getObjectProperty());
            if (result != 0)
                break;
            // The fillers are compared recursively with the same ordering.
            result = INSTANCE.compare(oa1.getDescription(), oa2
                    .getDescription());
            break;
        case 6:
            ObjectSome os1 = (ObjectSome) o1;
            ObjectSome os2 = (ObjectSome) o2;
            result = DatatypeComparators.OBJECT_PROPERTY.compare(os1
                    .getObjectProperty(), os2.getObjectProperty());
            if (result != 0)
                break;
            result = INSTANCE.compare(os1.getDescription(), os2
                    .getDescription());
            break;
        case 7:
            ObjectCardinality oc1 = (ObjectCardinality) o1;
            ObjectCardinality oc2 = (ObjectCardinality) o2;
            result = DatatypeComparators.OBJECT_PROPERTY.compare(oc1
                    .getObjectProperty(), oc2.getObjectProperty());
            if (result != 0)
                break;
            // Keys are tried in this order: property, filler description, minimum, then maximum.
            result = INSTANCE.compare(oc1.getDescription(), oc2
                    .getDescription());
            if (result != 0)
                break;
            result = oc1.getMinimumCardinality()
                    - oc2.getMinimumCardinality();
            if (result != 0)
                break;
            result = oc1.getMaximumCardinality()
                    - oc2.getMaximumCardinality();
            break;
        case 8:
            ObjectOneOf ooo1 = (ObjectOneOf) o1;
            ObjectOneOf ooo2 = (ObjectOneOf) o2;
            // Two one-of descriptions differ only by their individual collections.
            result = DataRangeUtil.compareCollections(ooo1.getIndividuals(),
                    ooo2.getIndividuals(), DatatypeComparators.INDIVIDUAL);
            break;
        case 9:
            ObjectHasValue ohv1 = (ObjectHasValue) o1;
            ObjectHasValue ohv2 = (ObjectHasValue) o2;
            result = DatatypeComparators.OBJECT_PROPERTY.compare(ohv1
                    .getObjectProperty(), ohv2.getObjectProperty());
            if (result != 0)
                break;
            result = DatatypeComparators.INDIVIDUAL.compare(ohv1
                    .getIndividual(), ohv2.getIndividual());
            break;
        case 10:
            ObjectNot on1 = (ObjectNot) o1;
            ObjectNot on2 = (ObjectNot) o2;
            // A negation compares by its operand, so not A against not B is ordered like A against
            // B.
            result = INSTANCE.compare(on1.getDescription(), on2
                    .getDescription());
            break;
        case 11:
            ObjectOr oo1 = (ObjectOr) o1;
            ObjectOr oo2 = (ObjectOr) o2;
            // Disjunctions here and conjunctions in case 12 compare their operand collections,
            // using this comparator for the elements.
            result = DataRangeUtil.compareCollections(oo1.getDescriptions(), oo2
                    .getDescriptions(), INSTANCE);
            break;
        case 12:
            ObjectAnd oa1a = (ObjectAnd) o1;
            ObjectAnd oa2a = (ObjectAnd) o2;
            result = DataRangeUtil.compareCollections(oa1a.getDescriptions(),
                    oa2a.getDescriptions(), INSTANCE);
            break;
        default:
            // The message is built by placing the unknown kind between the two fragments.
            throw new IllegalStateException(messages[1] + kind1
                    + messages[0]);
        }
        return result;
    }

    /**
     * The visitor's result is cast to Integer. A subclass that overrides this changes both the
     * cross-kind order and which case handles a description.
     */
    protected int getKind(final Description description) {
        return ((Integer) description.accept(ElementKindVisitor.INSTANCE))
                .intValue();
    }
}
