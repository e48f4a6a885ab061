/*
 * Builds an expression as text in buffer and then wraps it as a literal through the KAON2 factory.
 * Variables are written as numbered placeholders and kept in first-use order, so the finished
 * literal carries the text as term 0, followed by the variables in that order.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Individual;

public class LiteralBuilder {

  private static final String[] FRAGMENTS=new String[]{"",""};
  
  protected final List<Variable> variables;
  protected final StringBuffer buffer;
  final SyntaxParser parser;

  public LiteralBuilder(SyntaxParser parser){
    this.parser=parser;
    this.variables=new ArrayList<Variable>();
    this.buffer=new StringBuffer();
  }

  /**
   * Numbering is 1-based and a repeated variable reuses its number. Example: appending x, y, x
   * writes "$1 $2 $1 " and stores [x, y].
   */
  public void appendVariable(Variable variable){
    int index=this.variables.indexOf(variable);
    if (index==-1){
      index=this.variables.size();
      this.variables.add(variable);
    }
    this.buffer.append('$').append(index+1).append(' ');
  }

  public void appendString(String string){
    this.buffer.append(string);
  }

  public void appendInt(int i){
    this.buffer.append(i);
  }

  public void appendDouble(double d){
    this.buffer.append(d);
  }

  public void appendChar(char c){
    this.buffer.append(c);
  }

  /**
   * Strings are written in double quotes and individuals as their URI in angle brackets. Any other
   * value is written as its quoted lexical form followed by its datatype URI, abbreviated by the
   * parser's namespaces.
   */
  public void appendObject(Object object){
    if (object instanceof String){
        String s=((String)object).replace("",FRAGMENTS[0]);
        this.buffer.append('"').append(s).append('"');
        return;
    }else if (object instanceof Individual){
        String uri=((Individual)object).getURI();
        this.buffer.append('<').append(uri).append('>');
        return;
    }

    String datatypeUri=ConstantResolver.converter.datatypeUri(object);
    String abbreviatedDataypeUri=this.parser.result.namespaces.abbreviateAsNamespace(datatypeUri);
    String lexicalForm=ConstantResolver.converter.lexicalForm(object).replace("",FRAGMENTS[0]);
    this.buffer.append('"').append(lexicalForm).append(FRAGMENTS[1]).append(abbreviatedDataypeUri).append('>');
  }

  /**
   * The term array has one slot more than the variables: slot 0 holds the text constant and slots
   * 1 to n the variables, so the predicate arity is n+1.
   */
  public Literal toLiteral(){
    String string=this.buffer.toString();
    Term[] terms=new Term[this.variables.size()+1];
    for (int index=0;index<this.variables.size();index++) terms[index+1]=this.variables.get(index);
    terms[0]=KAON2Manager.factory().constant(string);
    PredicateSymbol e=KAON2Manager.factory().ifTrue(terms.length);
    return KAON2Manager.factory().literal(true,e,terms);
  }
  
  /**
   * Like toLiteral but with an extra last slot for the result variable; with two collected
   * variables the arity is 4.
   */
  public Literal toEvaluateLiteral(Variable variable){
    String string=this.buffer.toString();
    Term[] terms=new Term[this.variables.size()+2];
    for (int index=0;index<this.variables.size();index++) terms[index+1]=this.variables.get(index);
    terms[0]=KAON2Manager.factory().constant(string);
    terms[terms.length-1]=variable;
    PredicateSymbol predicateSymbol=KAON2Manager.factory().evaluate(terms.length);
    return KAON2Manager.factory().literal(true,predicateSymbol,terms);
  }
  
}
