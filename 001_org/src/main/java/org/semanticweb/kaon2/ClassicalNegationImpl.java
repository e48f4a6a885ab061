/*
 * Represents the classical negation of a single formula as an immutable term that is interned.
 * Instances come from of(), which passes each new object to a shared InternPool, and readResolve
 * does the same after deserialization. Structural queries such as free variables, closedness and
 * groundness go straight to the wrapped formula, while substitution rebuilds the negation around
 * the substituted formula. Negation normal form pushes the negation inward: a double negation
 * unwraps, and any other operand supplies its own complement in NNF.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.ClassicalNegation;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

public class ClassicalNegationImpl extends FormulaBase implements ClassicalNegation {

    private static final long serialVersion=7438813773697523394L;

    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////

    protected final Formula formula;

    /**
     * Protected so that callers go through of(), which lets the pool see every new instance.
     */
    protected ClassicalNegationImpl(Object owner,Formula formula) {
        super(owner);
        this.formula=formula;
    }

    //////////////////////////////////////  Factory Methods  ////////////////////////////////////

    protected final static InternPool<ClassicalNegationImpl> pool=new InternPool<ClassicalNegationImpl>();

    /**
     * Java serialization calls this after reading an object, and returning the pooled instance
     * keeps deserialized negations interned together with those made by of().
     */
    protected Object readResolve() {
        return pool.intern(this);
    }

    //////////////////////////////////////  Public Methods  ////////////////////////////////////

    public void getFreeVariables(Set<Variable> variables) {
        formula.getFreeVariables(variables);
    }

    public boolean isClosed() {
        return formula.isClosed();
    }

    public boolean isGround() {
        return formula.isGround();
    }

    /**
     * This object is left unchanged; the result is the pooled negation, with the same owner, of
     * the substituted formula.
     */
    public Formula apply(Map<Variable,Term> map) {
        return of(owner,formula.apply(map));
    }

    /**
     * Checks whether a full NNF computation gives back an equal formula, so each call pays for
     * that computation.
     */
    public boolean isInNNF() {
        return this.equals(getNNF());
    }

    public Formula getNNF() {
        // For not(not(F)) the two negations cancel and the result is F's NNF; otherwise the inner
        // formula's type decides how the negation is pushed into it.
        if (formula instanceof ClassicalNegation) return ((ClassicalNegation)formula).getFormula().getNNF();
        return formula.getClassicalComplementNNF();
    }

    public Formula getClassicalComplementNNF() {
        // The complement of not(F) is F, so its NNF is simply F's NNF.
        return formula.getNNF();
    }

    public Formula getDefaultComplementNNF() {
        Formula nnf=getNNF();
        // A result that is still a classical negation is wrapped in a default complement with no
        // owner; any other NNF is asked for its own default complement.
        if (nnf instanceof ClassicalNegation)
            return DefaultComplementFactory.of(null,nnf);
        else
            return nnf.getDefaultComplementNNF();
    }

    public Formula getFormula() { return formula; }

    public void toString(StringBuffer buffer,Namespaces namespaces) {
        // The text is message followed by the operand's own text.
        buffer.append(message);
        formula.toString(buffer,namespaces);
        buffer.append("");
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    //////////////////////////////////////  Functions  ////////////////////////////////////

    @Override
    protected int computeHash() {
        // The operand's hash is negated so that a negation hashes differently from its operand,
        // and a null owner adds 0: an operand hash of 5 with no owner gives -5.
        return -formula.hashCode()+(owner==null ? 0 : owner.hashCode());
    }

    @Override
    protected boolean sameAs(AbstractTerm term) {
        // The cast assumes the pool compares only instances of this class; owners match when both
        // are null or when they are equal.
        ClassicalNegationImpl another=(ClassicalNegationImpl)term;
        return (owner==another.owner || owner!=null && owner.equals(another.owner)) && formula.equals(another.formula);
    }

    public static ClassicalNegationImpl of(Object owner,Formula formula) {
        return pool.intern(new ClassicalNegationImpl(owner,formula));
    }
    
    /**
     * Advances the tokenizer once and parses the following formula as the operand; the result has
     * no owner.
     */
    public static ClassicalNegationImpl parse(StreamTokenizer in,Namespaces namespaces) throws KAON2Exception {
        AbstractDescription.nextToken(in);
        return ClassicalNegationImpl.of(null,FormulaBase.parseFormula(in,namespaces));

    }

    /**
     * Text written before the operand by toString; it is set once, in the static initializer.
     */
    private static String message;

    // Decodes the obfuscated message text.
    static {
        // Builds message by XORing each character with one of five fixed keys, chosen by its
        // position modulo 5, then interns the string.
        char[] chars="".toCharArray();
        int i=0;
        do {
            int key;
            switch (i%5) {
                case 0: key=126; break;
                case 1: key=49; break;
                case 2: key=59; break;
                case 3: key=1; break;
                default: key=2; break;
            }
            chars[i]=(char)(chars[i]^key);
            i++;
        } while (i<chars.length);
        message=new String(chars).intern();
    }
}
