/*
 * Holds an immutable assertion that one individual is linked to another through an object
 * property, as a property, source and target triple. Instances come from create or from parse,
 * which reads the three parts in that order from a token stream. Equality and hashing depend only
 * on the triple, and equals accepts any ObjectPropertyMember, not just this class.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

public class ObjectPropertyAssertion
  extends AbstractAxiom
  implements ObjectPropertyMember
{
  
  private static final long serialVersionUID=-7795222275814998069L;
  protected final ObjectProperty objectProperty;
  protected final Individual sourceIndividual;
  protected final Individual targetIndividual;
  
  /**
   * All three parts are fixed at construction, so hashCode and equals stay stable for the object's
   * lifetime.
   */
  protected ObjectPropertyAssertion(ObjectProperty objectProperty,Individual sourceIndividual,Individual targetIndividual) { this.objectProperty=objectProperty; this.sourceIndividual=sourceIndividual; this.targetIndividual=targetIndividual; }
  
  public ObjectProperty getObjectProperty() { return objectProperty; }
  
  public Individual getSourceIndividual() { return sourceIndividual; }
  
  public Individual getTargetIndividual() { return targetIndividual; }
  
  /**
   * Writes the prefix, then property, source and target separated by single spaces, and closes
   * with ']'.
   */
  public void toString(StringBuffer buffer,Namespaces namespaces) {
    buffer.append(prefix);
    objectProperty.toString(buffer,namespaces);
    buffer.append(' ');
    sourceIndividual.toString(buffer,namespaces);
    buffer.append(' ');
    targetIndividual.toString(buffer,namespaces);
    buffer.append(']');
  }
  
  public Object accept(KAON2Visitor visitor) { return visitor.visit(this); }
  
  /**
   * Combines the three hashes with multiplier 7; for hashes 1, 2 and 3 the result is (1*7+2)*7+3 =
   * 66.
   */
  public int hashCode() { return ((objectProperty.hashCode()*7+sourceIndividual.hashCode())*7+targetIndividual.hashCode()); }
  
  public boolean equals(Object other) {
    if(this==other) return true;
    // Matches any ObjectPropertyMember implementation, comparing property, source and target
    // through its getters.
    if(!(other instanceof ObjectPropertyMember)) return false;
    ObjectPropertyMember objectpropertymember=(ObjectPropertyMember)other;
    return objectProperty.equals(objectpropertymember.getObjectProperty()) && sourceIndividual.equals(objectpropertymember.getSourceIndividual()) && targetIndividual.equals(objectpropertymember.getTargetIndividual());
  }
  
  public static ObjectPropertyAssertion create(ObjectProperty property,Individual source,Individual target) { return new ObjectPropertyAssertion(property,source,target); }
  
  /**
   * Advances the tokenizer once before reading, then parses the property, source and target in
   * that order, as the arguments are evaluated left to right.
   */
  public static ObjectPropertyAssertion parse(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception { AbstractDescription.nextToken(tokenizer); return create(ObjectPropertyParser.parse(tokenizer,namespaces),IndividualParser.parse(tokenizer,namespaces),IndividualParser.parse(tokenizer,namespaces)); }
  
  /**
   * Computed once when the class is initialized and shared by every toString call.
   */
  private static String prefix=decode();
  
  // Decodes the XOR-masked prefix string.
  private static String decode() {
    char[] chars="".toCharArray();
    
    for(int i=0;i<chars.length;i++) { switch(i%5) { case 0: chars[i]^=59; break; case 2: chars[i]^=34; break; case 1: chars[i]^=97; break; case 3: chars[i]^=21; break; default: chars[i]^=3; }
    }
    return new String(chars).intern(); }
}
