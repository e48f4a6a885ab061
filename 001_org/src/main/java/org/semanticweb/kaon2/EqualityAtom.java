/*
 * Holds one literal as a sign and left and right expressions, where a right side that is the
 * AxiomIndex.UNTYPED instance marks an atom written with its left term alone. Tautology,
 * subsumption and sameness tests go to the expressions, and the atom prints itself either plainly
 * or against an AxiomIndex context.
 */
package org.semanticweb.kaon2;

import java.util.Collections;
import java.util.List;

public class EqualityAtom {

  public static final List<EqualityAtom> EMPTY_LIST=Collections.emptyList();
  
  protected final boolean positive;
  protected final ExpressionBase left;
  protected final ExpressionBase right;

  public EqualityAtom(boolean positive,ExpressionBase left,ExpressionBase right){
    this.positive=positive;
    this.left=left;
    this.right=right;
  }
  
  public final boolean isPositive(){
    return this.positive;
  }
  
  public final ExpressionBase getLeft(){
    return this.left;
  }
  
  public final ExpressionBase getRight(){
    return this.right;
  }

  /**
   * Identity comparison, so only the shared UNTYPED instance counts, not an equal copy.
   */
  public final boolean isRightFixed(){
    return this.right==AxiomIndex.UNTYPED;
  }
  
  /**
   * A positive atom is trivially true when both sides carry the same info; a negative one only
   * when its left term is negated and the comparator puts both sides EQUAL.
   */
  public final boolean isTautology(){
    if (this.positive)
      return this.left.isSameInfo(this.right);
    return this.left.isNegated() && PatternComparator.INSTANCE.compare(this.left,this.right)==Order.EQUAL;
  }

  /**
   * Needs the same sign and both sides equal under isSameInfo; isSameAs below uses matches
   * instead.
   */
  public final boolean subsumes(EqualityAtom other){
    return this.positive==other.positive && this.left.isSameInfo(other.left) &&
      this.right.isSameInfo(other.right);
  }

  public final boolean isSameAs(EqualityAtom other){
    return (this.positive==other.positive && this.left.matches(other.left) &&
      this.right.matches(other.right));
  }
  
  /**
   * Right-fixed atoms print only the left term, with a leading ! when negative; others print left,
   * then = or SEPARATOR by sign, then right.
   */
  public void appendTo(StringBuffer buffer){
    if (this.isRightFixed()){
      if (!this.isPositive()) buffer.append("!");
      this.left.appendTo(buffer, false);
    }else{
      this.left.appendTo(buffer, false);
      if (this.isPositive()){
         buffer.append('=');
      }else buffer.append(SEPARATOR);
      this.right.appendTo(buffer, false);
    }
  }
  
  @Override
  public String toString(){
    StringBuffer buffer=new StringBuffer();
    this.appendTo(buffer);
    return buffer.toString();
  }

  /**
   * Same layout as appendTo, but each expression is rendered through appendToContext with the
   * given index.
   */
  public void appendToWith(StringBuffer buffer,AxiomIndex context){
    if (this.isRightFixed()){
      if (!this.isPositive()) buffer.append("!");
      this.left.appendToContext(buffer, false,context);
    }else{
      this.left.appendToContext(buffer, false,context);
      if (this.isPositive()){
         buffer.append('=');
      }else buffer.append(SEPARATOR);
      this.right.appendToContext(buffer, false,context);
    }
  }

  public String toStringWith(AxiomIndex context){
    StringBuffer buffer=new StringBuffer();
    this.appendToWith(buffer,context);
    return buffer.toString();
  }
  private static final String SEPARATOR="";
}
