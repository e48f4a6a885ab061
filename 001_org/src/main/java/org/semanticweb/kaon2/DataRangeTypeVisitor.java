/*
 * Maps each data range kind to its code in DataRangeUtil.typeCodes, in the order Datatype,
 * DataNot, DataOneOf; DataRangeComparator reads these codes to sort ranges by kind before
 * comparing their contents.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.owl.elements.DataNot;
import org.semanticweb.kaon2.api.owl.elements.DataOneOf;
import org.semanticweb.kaon2.api.owl.elements.Datatype;

public class DataRangeTypeVisitor extends AbstractVisitor {

    public static final KAON2Visitor visitor=new DataRangeTypeVisitor();

    @Override
    public Object visit(Datatype datatype) { return DataRangeUtil.typeCodes[0]; }
    @Override
    public Object visit(DataNot dataNot) { return DataRangeUtil.typeCodes[1]; }
    @Override
    public Object visit(DataOneOf dataOneOf) { return DataRangeUtil.typeCodes[2]; }

}
