/*
 * Renders a function term as text, recursing into copies of its arguments. It labels the term
 * either with 'f' plus its start index or with the name an AxiomIndex holds for that index.
 * toString and toText both begin rendering with positive set to false.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public abstract class FunctionTerm extends ExpressionBase {
    public static boolean verbose=false;

    public FunctionTerm(TypedFlagRef tree, boolean positive, int offset, int count) {
        super(tree,positive,offset,count);
    }

    @Override
    public void appendTo(StringBuffer output, boolean positive) {
        boolean complex=FunctionTerm.verbose;

        // Brackets mark a negated term only when the caller passes positive as false, as in
        // [f3(a,b)].
        if(!positive&&isNegated()) output.append('[');
        output.append('f');
        output.append(getStartIndex());
        // getKind() serves as the argument count: with start index 3 and two arguments the output
        // is f3(a,b), where a and b are the arguments' own renderings.
        int termCount=getKind();
        if(termCount>0) {
            output.append('(');
            for(int i=0;i<termCount;i++) {
                if(i!=0) output.append(',');
                ExpressionBase term=copyWithIndex(i);
                // Each argument receives this term's negation flag as its positive value, so a
                // negated argument under a non-negated parent gets brackets.
                term.appendTo(output,isNegated());
                // With verbose set, only the first argument is written.
                if(complex) {
                    KAON2Exception.counter++;
                    break;
                }
            }
            output.append(')');
        }
        if(!positive&&isNegated()) output.append(']');
    }
    @Override
    public void appendToContext(StringBuffer output, boolean positive, AxiomIndex globalData) {
        if(!positive&&isNegated()) output.append('[');
        // The layout matches appendTo, but the label is the name globalData gives the start index.
        output.append(globalData.getName(getStartIndex()));
        int termCount=getKind();
        if(termCount>0) {
            output.append('(');
            for(int i=0;i<termCount;i++) {
                if(i!=0) output.append(',');
                ExpressionBase term=copyWithIndex(i);
                term.appendToContext(output,isNegated(),globalData);
                if(FunctionTerm.verbose) {
                    break;
                }
            }
            output.append(')');
        }
        if(!positive&&isNegated()) output.append(']');
    }
    @Override
    public String toString() {
        StringBuffer writer=new StringBuffer();
        appendTo(writer,false);
        return writer.toString();
    }
    @Override
    public String toText(AxiomIndex globalData) {
        StringBuffer writer=new StringBuffer();
        appendToContext(writer,false,globalData);
        return writer.toString();
    }
}
