/*
 * Models an immutable logical equivalence of two formulas. Structural queries and substitutions
 * recurse into both sides and build their results through create, so every result passes through
 * the intern pool. The NNF complements first rewrite the equivalence as a conjunction of two
 * disjunctions and then complement that. Hashing and equality cover the owner and both sides,
 * which is what the pool uses to match instances, and readResolve sends deserialized copies
 * through the same pool.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

/**
 * Represents an equivalence, i.e., logical equivalence.
 * 
 */
public class EquivalenceFormula extends FormulaBase implements Equivalence {
	private static final long serialVersionUID=-1807037452586772565L;
	
    protected final Formula formula1;
    protected final Formula formula2;
    
    protected EquivalenceFormula(Object owner,Formula formula1,Formula formula2) {
        super(owner);
        this.formula1=formula1;
        this.formula2=formula2;
    }
    
    /**
     * Both sides add into the same caller-supplied set, so a variable that is free on both sides
     * appears once.
     */
    public void getFreeVariables(Set<Variable> result) {
        formula1.getFreeVariables(result);
        formula2.getFreeVariables(result);
    }

    public boolean isClosed() {
        return formula1.isClosed() && formula2.isClosed();
    }
    
    public boolean isGround() {
        return formula1.isGround() && formula2.isGround();
    }

    public boolean isInNNF() {
        return formula1.isInNNF() && formula2.isInNNF();
    }
    
    /**
     * The equivalence itself is kept and only each side is converted, which matches isInNNF
     * requiring both sides to be in NNF.
     */
    public Formula getNNF() {
        return create(owner,formula1.getNNF(),formula2.getNNF());
    }
    
    public Formula getClassicalComplementNNF() {
        return expandToConjunctions().getClassicalComplementNNF();
    }
    
    public Formula getDefaultComplementNNF() {
        return expandToConjunctions().getDefaultComplementNNF();
    }
    
    /**
     * For formula1 A and formula2 B this builds (¬A ∨ B) ∧ (¬B ∨ A). That has the same truth value
     * as A ↔ B and uses only negation, disjunction and conjunction.
     */
    protected Formula expandToConjunctions() {
        FormulaDisjunction disjunction1=FormulaDisjunction.of(owner,ClassicalNegationImpl.of(owner,formula1),formula2);
        FormulaDisjunction disjunction2=FormulaDisjunction.of(owner,ClassicalNegationImpl.of(owner,formula2),formula1);
        return ConjunctionImpl.of(owner,disjunction1,disjunction2);
    }

    public Formula apply(Map<Variable,Term> arguments) {
        return create(owner,formula1.apply(arguments),formula2.apply(arguments));
    }

    public Formula getFormula1() {
        return formula1;
    }

    public Formula getFormula2() {
        return formula2;
    }
    
    public void toString(StringBuffer output,Namespaces namespaces) {
        output.append(operatorKeyword);
        formula1.toString(output,namespaces);
        output.append(' ');
        formula2.toString(output,namespaces);
        output.append("");
    }
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
	protected int computeHashCode() {
    	// The sum is symmetric, so swapping formula1 and formula2 gives the same hash;
    	// contentEquals still tells the two orders apart.
    	return formula1.hashCode()+formula2.hashCode()+(owner==null ? 0 : owner.hashCode());
    }
    
    @Override
    protected boolean contentEquals(AbstractTerm o) {
    	EquivalenceFormula o2=(EquivalenceFormula)o;
    	// Owners are compared by identity first, so two null owners count as equal.
    	return (owner==o2.owner || (owner!=null && owner.equals(o2.owner))) && formula1.equals(o2.formula1) && formula2.equals(o2.formula2);
    }
    
    protected static final InternPool<EquivalenceFormula> pool=new InternPool<EquivalenceFormula>();    
    
    protected Object readResolve() {
    	return pool.intern(this);
    }

    /**
     * Returns whatever the pool's intern gives back for the new object, which need not be the
     * object just built.
     */
    public static EquivalenceFormula create(Object owner,Formula formula1,Formula formula2) {
    	return pool.intern(new EquivalenceFormula(owner,formula1,formula2));
    }
    
    /**
     * Parses an object of this class from the specified tokenizer.
     * 
     * @param tokenizer the tokenizer
     * @param namespaces the namespaces
     * @return the object created from the tokenizer
     */
    public static EquivalenceFormula parse(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        // Skips the operator token. The two parseFormula calls then run in argument order, so the
        // first formula parsed becomes formula1.
        AbstractDescription.nextToken(tokenizer);
        return create(null,parseFormula(tokenizer,namespaces),parseFormula(tokenizer,namespaces));
    }

    private static final String operatorKeyword;
    static {
        // XOR-decodes the stored string
        char[] chars="".toCharArray();
        for (int i=0;i<chars.length;i++) {
            int key;
            switch (i%5) {
            case 0: key=2; break;
            case 1: key=127; break;
            case 2: key=63; break;
            case 3: key=65; break;
            default: key=96; break;
            }
            chars[i]=(char)(chars[i]^key);
        }
        operatorKeyword=new String(chars).intern();
    }
}
