/*
 * List entry pairing an expression and position with a value; next stays mutable so chains can be
 * relinked.
 */
package org.semanticweb.kaon2;

public class LinkedNode<F> {
  public final ExpressionBase symbol;
  public final int position;
  public final F value;
  public LinkedNode<F> next;

  public LinkedNode(ExpressionBase symbol,int position,F value,LinkedNode<F> next){
    this.symbol=symbol;
    this.position=position;
    this.value=value;
    this.next=next;
  }
}
