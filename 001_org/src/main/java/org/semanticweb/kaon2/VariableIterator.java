/*
 * Iterates over the variables held in a VariableBindingMap's variables array, in array order,
 * using a cursor that only moves forward. Each call reads the array length afresh. Removal is not
 * supported, so remove always throws.
 */
package org.semanticweb.kaon2;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.semanticweb.kaon2.api.logic.Variable;

public class VariableIterator
  implements Iterator<Variable>
{
  
  /**
   * Position of the next variable to return; equals the array length once the iteration is
   * exhausted.
   */
  protected int index=0;
  final VariableBindingMap binding;
  
  protected VariableIterator(VariableBindingMap binding) { this.binding=binding; }
  
  public boolean hasNext() { return index<binding.variables.length; }
  
  /**
   * Checks the bound first, so calling past the end throws NoSuchElementException rather than an
   * array index error.
   */
  public Variable next() { if(index>=binding.variables.length) throw new NoSuchElementException(); return binding.variables[index++]; }
  
  public void remove() { throw new UnsupportedOperationException(decode()); }
  
  // Decodes the XOR-masked message string.
  private static String decode() {
    char[] chars="".toCharArray();
    
    for(int i=0;i<chars.length;i++) { switch(i%5) { case 0: chars[i]^=109; break; case 2: chars[i]^=58; break; case 1: chars[i]^=92; break; case 3: chars[i]^=118; break; default: chars[i]^=42; }
    }
    return new String(chars).intern(); }
}
