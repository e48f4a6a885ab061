/*
 * Keeps one shared instance per term, hashed by computeHash and compared by isEqualTo.
 */
package org.semanticweb.kaon2;

public class InternPool<E extends AbstractTerm> extends AbstractHashPool<E> {

  /**
   * Synchronized so that the get and the put happen as one step; returns the stored instance, or
   * stores and returns c.
   */
  public synchronized E intern(E c){
    AbstractTerm result=(AbstractTerm)this.get(c);
    if (result==null){
      this.put(c,c);
      result= c;
    }
    return (E)result;
  }

  @Override
  protected int hashOf(final Object key){
    return ((AbstractTerm)key).computeHash();
  }

  @Override
  protected boolean sameKey(final Object key1,final Object key2){
    return ((AbstractTerm)key1).isEqualTo((AbstractTerm)key2); 
  }
}
