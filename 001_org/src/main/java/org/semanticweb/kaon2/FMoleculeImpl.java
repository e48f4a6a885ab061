/*
 * Represents an F-logic molecule, an object term with optional module, instance-of and subclass-of
 * terms plus an ordered array of method calls, as an immutable value. The factory methods,
 * substitution, term replacement and deserialization all pass the new instance through a shared
 * intern pool. Queries over free variables, closedness and groundness walk the same parts in the
 * same order, toString writes them in a bracketed form, and parse reads that form back with the
 * module left null.
 */
package org.semanticweb.kaon2;

import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

public class FMoleculeImpl
      extends AbstractTerm
      implements FMolecule, Serializable {
    private static final long serialVersionUID = 2349244051094960782L;

    /**
     * Shared zero-length array that create puts in place of null or empty call lists, so every
     * molecule built there without calls holds this one non-null array.
     */
    public final static FMethodCall[] EMPTY_CALLS = new FMethodCall[0];

    protected final Term module;
    /**
     * Dereferenced without a null check throughout, so the object is required, while module,
     * instanceOf and subClassOf may be null.
     */
    protected final Term object;
    protected final Term instanceOf;
    protected final Term subClassOf;
    protected final FMethodCall[] methodCalls;

    private static final String[] TOKENS;

    // Decodes the string constants used for printing and parsing.
    static {
        String[] encoded = { "", "", "", "" };
        TOKENS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 92;
                        break;
                    case 1:
                        key = 21;
                        break;
                    case 2:
                        key = 18;
                        break;
                    case 3:
                        key = 29;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            TOKENS[n] = new String(chars).intern();
        }
    }

    /**
     * Stores the array as given without copying; create is the entry that normalises empty calls
     * and interns the result.
     */
    public FMoleculeImpl(Term module, Term object, Term instanceOf, Term subClassOf, FMethodCall[] methodCalls) {
        this.module = module;
        this.object = object;
        this.instanceOf = instanceOf;
        this.subClassOf = subClassOf;
        this.methodCalls = methodCalls;
    }

    /**
     * Molecules carry no axiom identifier.
     */
    public Object getAxiomID() {
        return null;
    }

    public Term getModule() {
        return module;
    }

    public Term getObject() {
        return object;
    }

    public Term getInstanceOf() {
        return instanceOf;
    }

    public Term getSubClassOf() {
        return subClassOf;
    }

    public int getNumberOfMethodCalls() {
        return methodCalls.length;
    }

    /**
     * Returns the element directly; an index outside 0 to getNumberOfMethodCalls() - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public FMethodCall getMethodCall(int number) {
        return methodCalls[number];
    }

    /**
     * Returns a copy so callers cannot overwrite entries of the array that hashing and equality
     * depend on.
     */
    public FMethodCall[] getMethodCalls() {
        return methodCalls.clone();
    }

    /**
     * Keeps the current method calls and builds a new interned molecule from the four replacement
     * terms.
     */
    public FMolecule replaceTerms(Term newModule, Term newObject, Term newInstanceOf, Term newSubClassOf) {
        return create(newModule, newObject, newInstanceOf, newSubClassOf, methodCalls);
    }

    public FMolecule replaceMethodCalls(FMethodCall[] newCalls) {
        // A null array means no change and returns this molecule; an empty array yields a molecule
        // whose calls are EMPTY_CALLS.
        if (newCalls != null) {
            return create(module, object, instanceOf, subClassOf, newCalls);
        } else {
            return this;
        }
    }

    public Set<Variable> getFreeVariables() {
        // LinkedHashSet keeps first-seen order: variables of the object, then instanceOf,
        // subClassOf, the calls in order, and the module last.
        Set<Variable> result = new LinkedHashSet<Variable>();
        this.getFreeVariables(result);
        return result;
    }

    public void getFreeVariables(Set<Variable> result) {
        object.getFreeVariables(result);
        if (instanceOf != null) instanceOf.getFreeVariables(result);
        if (subClassOf != null) subClassOf.getFreeVariables(result);
        for (FMethodCall a : methodCalls)
            a.getFreeVariables(result);
        if (module != null) module.getFreeVariables(result);
    }

    /**
     * Returns false at the first part that is not closed, in the same order as getFreeVariables;
     * absent optional parts count as closed.
     */
    public boolean isClosed() {
        if (!object.isClosed()) return false;
        if (instanceOf != null)
            if (!instanceOf.isClosed()) return false;
        if (subClassOf != null)
            if (!subClassOf.isClosed()) return false;
        for (FMethodCall a : methodCalls)
            if (!a.isClosed()) return false;
        if (module != null)
            if (!module.isClosed())
                return false;
        return true;
    }

    /**
     * Same short-circuit walk as isClosed, with absent optional parts counted as ground.
     */
    public boolean isGround() {
        if (!object.isGround()) return false;
        if (instanceOf != null) if (!instanceOf.isGround()) return false;
        if (subClassOf != null) if (!subClassOf.isGround()) return false;
        for (FMethodCall a : methodCalls)
            if (!a.isGround())
                return false;
        if (module != null) if (!module.isGround()) return false;
        return true;
    }

    /**
     * A molecule is atomic, so it is already in negation normal form and is its own NNF.
     */
    public boolean isInNNF() {
        return true;
    }

    public Formula getNNF() {
        return this;
    }

    /**
     * Both complements wrap this molecule, in a classical negation or a default complement, each
     * built with null as the first argument.
     */
    public Formula getClassicalComplementNNF() {
        return ClassicalNegationImpl.of(null, this);
    }

    public Formula getDefaultComplementNNF() {
        return DefaultComplementFactory.of(null, this);
    }

    /**
     * Applies the substitution to every present part and to each call in order, keeps absent parts
     * null, and rebuilds through create so the result is interned like any other molecule.
     */
    public FMoleculeImpl apply(Map<Variable, Term> substitution) {
        Term newModule;
        if (module == null)
            newModule = null;
        else
            newModule = module.apply(substitution);
        Term newObject = object.apply(substitution);
        Term newInstanceOf;
        if (instanceOf == null)
            newInstanceOf = null;
        else
            newInstanceOf = instanceOf.apply(substitution);
        Term newSubClassOf;
        if (subClassOf == null)
            newSubClassOf = null;
        else
            newSubClassOf = subClassOf.apply(substitution);
        FMethodCall[] newCalls = new FMethodCall[methodCalls.length];
        for (int i = 0; i < methodCalls.length; i++)
            newCalls[i] = methodCalls[i].apply(substitution);
        return create(newModule, newObject, newInstanceOf, newSubClassOf, newCalls);
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        toString(result, Namespaces.INSTANCE);
        return result.toString();
    }

    /**
     * Writes a token, the object, the optional instanceOf and subClassOf each after its own token,
     * then each call preceded by a space, and closes with ']'; the module is not written.
     */
    public void toString(StringBuffer buffer, Namespaces namespaces) {
        buffer.append(TOKENS[1]);
        FunctionalTermImpl.appendTerm(object, buffer, namespaces);
        if (instanceOf != null) {
            buffer.append(TOKENS[3]);
            FunctionalTermImpl.appendTerm(instanceOf, buffer, namespaces);
        }
        if (subClassOf != null) {
            buffer.append(TOKENS[2]);
            FunctionalTermImpl.appendTerm(subClassOf, buffer, namespaces);
        }
        for (int i = 0; i < methodCalls.length; i++) {
            buffer.append(' ');
            methodCalls[i].toString(buffer, namespaces);
        }
        buffer.append(']');
    }

    @Override
    protected int computeHashCode() {
        int result = object.hashCode();
        if (instanceOf != null)
            result += instanceOf.hashCode();
        if (subClassOf != null)
            result += subClassOf.hashCode();
        if (module != null)
            result += module.hashCode();
        for (FMethodCall methodCall : methodCalls)
            result += methodCall.hashCode();
        return result;
    }

    @Override
    protected boolean isEqualTo(AbstractTerm _other) {
        FMoleculeImpl other = (FMoleculeImpl) _other;

        if (!object.equals(other.object))
            return false;

        // Identical references, including both null, pass; otherwise this side must be non-null
        // and equal to the other, which also rejects a null on only one side.
        if (instanceOf != other.instanceOf && (instanceOf == null || !instanceOf.equals(other.instanceOf)))
            return false;
        if (subClassOf != other.subClassOf && (subClassOf == null || !subClassOf.equals(other.subClassOf)))
            return false;
        if (module != other.module && (module == null || !module.equals(other.module)))
            return false;

        if (methodCalls.length != other.methodCalls.length)
            return false;
        for (int i = 0; i < methodCalls.length; ++i)
            if (!methodCalls[i].equals(other.methodCalls[i]))
                return false;

        return true;
    }

    /**
     * Shared by all molecules; create and readResolve pass each new or deserialized instance
     * through it and return what it gives back.
     */
    protected final static InternPool<FMoleculeImpl> interner = new InternPool<FMoleculeImpl>();

    /**
     * Java serialization calls readResolve after reading, so a deserialized molecule is replaced
     * by the pool's result for it.
     */
    protected Object readResolve() {
        return interner.intern(this);
    }

    public static FMoleculeImpl create(Term module, Term object, Term instanceOf, Term subClassOf, FMethodCall... methodCalls) {
        // Null and zero-length call arrays both become EMPTY_CALLS before interning, so the two
        // forms build the same molecule.
        if (methodCalls == null || methodCalls.length == 0) methodCalls = EMPTY_CALLS;
        return interner.intern(new FMoleculeImpl(module, object, instanceOf, subClassOf, methodCalls));
    }

    /**
     * Copies the list into a new array; a null list becomes EMPTY_CALLS, and an empty list gives a
     * zero-length array that create then swaps for EMPTY_CALLS.
     */
    public static FMoleculeImpl createFromList(Term module, Term object, Term instanceOf, Term subClassOf, List<FMethodCall> methodCalls) {
        FMethodCall[] methodCallsS;
        if (methodCalls == null)
            methodCallsS = EMPTY_CALLS;
        else {
            methodCallsS = new FMethodCall[methodCalls.size()];
            methodCalls.toArray(methodCallsS);
        }
        return create(module, object, instanceOf, subClassOf, methodCallsS);
    }

    /**
     * Skips the opening token, reads the object term, then an optional instanceOf and an optional
     * subClassOf term, each announced by its own token, and then method calls until the current
     * token is ']'. That ']' stays the current token, and the module is always null.
     */
    public static FMoleculeImpl parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
        AbstractDescription.nextToken(tokenizer);
        Term object = FunctionalTermImpl.parse(tokenizer, namespaces);
        Term instanceOf = null;
        if ("".equals(tokenizer.sval)) {
            AbstractDescription.nextToken(tokenizer);
            instanceOf = FunctionalTermImpl.parse(tokenizer, namespaces);
        }
        Term subClassOf = null;
        if (TOKENS[0].equals(tokenizer.sval)) {
            AbstractDescription.nextToken(tokenizer);
            subClassOf = FunctionalTermImpl.parse(tokenizer, namespaces);
        }
        List<FMethodCall> methodCalls = new ArrayList<FMethodCall>();
        while (tokenizer.ttype != ']')
            methodCalls.add(FMethodCallFactory.parse(tokenizer, namespaces));
        return createFromList(null, object, instanceOf, subClassOf, methodCalls);
    }

}
