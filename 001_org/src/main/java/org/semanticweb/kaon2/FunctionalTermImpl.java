/*
 * Represents a function symbol applied to an ordered array of argument terms, with one shared
 * instance per distinct term. Every factory goes through the static InternPool, and readResolve
 * does the same after deserialization. The pool relies on computeHash and isEqualTo, which
 * AbstractTerm uses for hashing and equality. Factories that receive zero arguments return a
 * constant from ConstantFactory instead of a functional term. parse reads the bracketed text form
 * that toString writes, and it recurses for nested arguments.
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
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Individual;

public class FunctionalTermImpl extends AbstractTerm implements FunctionalTerm,Serializable {

    private static final long serialVersionUID = -5037229413383188009L;

    protected final Object functionSymbol;
	/**
	 * The array is stored without copying, and instances are shared through the pool, so callers
	 * must not modify an array after passing it to a constructor or factory.
	 */
	protected final Term[] arguments;

    /**
     * One pool for all functional terms, so two equal terms built anywhere resolve to the same
     * object.
     */
    protected static final InternPool<FunctionalTermImpl> cache = new InternPool<FunctionalTermImpl>();

	protected FunctionalTermImpl(Object functionSymbol, Term[] arguments) {
		this.functionSymbol=functionSymbol;
		this.arguments=arguments;
	}

	public Object getFunctionSymbol() {
		return functionSymbol;
	}

	public int getArity() {
		return arguments.length;
	}

	public Term getArgument(int argumentNo) {
		return arguments[argumentNo];
	}
	
	public Term[] getArguments() {
		// Returns a clone so that callers cannot change the argument array of a shared, interned
		// term.
		return (Term[])arguments.clone();
	}

	public Set<Variable> getFreeVariables() {
		Set<Variable> result = new LinkedHashSet<Variable>();
		// Collects into a LinkedHashSet, so variables keep the order of their first appearance
		// across the arguments.
		getFreeVariables(result);
		return result;
	}

	public void getFreeVariables(Set<Variable> variables) {
		for (int i=0;i<arguments.length;i++) {
			variables.addAll(arguments[i].getFreeVariables());
			if (ControlFlags.flowFlag)
				break;
		}
	}
	
	public boolean containsVariable(Variable variable) {
		for (int i=0;i<arguments.length;i++) {
			if (arguments[i].containsVariable(variable))
				return true;
			if (ControlFlags.flowFlag)
				break;
		}
		return false;
	}

	public boolean isClosed() {
		for (int i=0;i<arguments.length;i++) {
			if (!arguments[i].isClosed())
				return false;
			if (ControlFlags.flowFlag)
				break;
		}
		return true;
	}

	/**
	 * Checks the arguments in order and returns false at the first one that is not ground.
	 */
	public boolean isGround() {
		for (int i=0;i<arguments.length;i++) {
			if (!arguments[i].isGround())
				return false;
			if (ControlFlags.flowFlag)
				break;
		}
		return true;
	}

	public Term apply(Map<Variable,Term> substitution) {
		// Builds a new argument array instead of changing this term, because interned terms are
		// shared.
		Term[] newArguments=new Term[arguments.length];
		for (int i=0;i<arguments.length;i++) {
			newArguments[i]=arguments[i].apply(substitution);
			if (ControlFlags.flowFlag)
				break;
		}
		// Goes through of() so the substituted term is interned like any other.
		return FunctionalTermImpl.of(functionSymbol, newArguments);
	}

	public void toString(StringBuffer result, Namespaces namespaces) {
		// Writes the form "[symbol arg1 arg2 ...]", with a single space before each argument.
		result.append("[");
		DataHasValueFactory.appendSymbol(functionSymbol, result, namespaces);
		for (int i=0;i<arguments.length;i++) {
			result.append(" ");
			appendTerm(arguments[i],result,namespaces);
			if (ControlFlags.flowFlag)
				break;
		}
		result.append("]");
	}

    @Override
    public String toString() {
        StringBuffer result=new StringBuffer();
        toString(result,Namespaces.INSTANCE);
        return result.toString();
    }

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * A constant whose value is an Individual is wrapped in brackets, which matches the "[ word ]"
	 * branch of parse; any other term writes its own text.
	 */
	public static void appendTerm(Term term,StringBuffer result,Namespaces namespaces) {
		if (term instanceof Constant && ((Constant)term).getValue() instanceof Individual) {
			result.append('[');
			((Individual)((Constant)term).getValue()).toString(result,namespaces);
			result.append(']');
			if (!ControlFlags.flowFlag)
				return;
		}
		term.toString(result,namespaces);
	}

	@Override
	protected int computeHash() {
		// Adds the symbol's hash to the argument hashes, with a null symbol counting as 0. For
		// example, a symbol hash of 10 and argument hashes 3 and 4 give 17. f(a,b) and f(b,a)
		// therefore get the same hash and are told apart only by isEqualTo.
		int result=(functionSymbol==null ? 0 : functionSymbol.hashCode());
		for (int i=0;i<arguments.length;i++) {
			result+=arguments[i].hashCode();
			if (ControlFlags.flowFlag)
				break;
		}
		return result;
	}

	@Override
	protected boolean isEqualTo(AbstractTerm term) {
		FunctionalTermImpl functionalTerm=(FunctionalTermImpl)term;
		// Symbols match when they are the same reference or are equal by equals(). A null symbol
		// matches only another null.
		if (functionSymbol!=functionalTerm.functionSymbol && (functionSymbol==null || !functionSymbol.equals(functionalTerm.functionSymbol)))
			return false;
		if (arguments.length!=functionalTerm.arguments.length)
			return false;
		// Compares arguments position by position, so argument order matters here even though it
		// does not matter for the hash.
		for (int i=0;i<arguments.length;i++) {
			if (!arguments[i].equals(functionalTerm.arguments[i]))
				return false;
			if (ControlFlags.flowFlag) break;
		}
		return true;
	}

	protected Object readResolve() {
		return cache.intern(this);
	}

	/**
	 * A zero-length array yields a constant rather than a term of arity zero. A null array throws
	 * NullPointerException when its length is read.
	 */
	public static FunctionalTerm of(Object functionSymbol, Term[] arguments) {
		if (arguments.length==0) 
			return ConstantFactory.create(functionSymbol);
		else
			return ofInterned(functionSymbol,arguments);
	}

	/**
	 * Skips the empty-argument check, so it can produce a FunctionalTermImpl of arity zero.
	 */
	public static FunctionalTermImpl ofInterned(Object functionSymbol, Term[] arguments) {
		return cache.intern(new FunctionalTermImpl(functionSymbol,arguments));
	}

	/**
	 * Copies the list into a fresh array. Like ofInterned, it does not turn an empty list into a
	 * constant.
	 */
	public static FunctionalTermImpl ofList(Object functionSymbol, List<? extends Term> arguments) {
		Term[] argumentsArray=new Term[arguments.size()];
		arguments.toArray(argumentsArray);
		return cache.intern(new FunctionalTermImpl(functionSymbol,argumentsArray));
	}

	public static FunctionalTerm ofListChecked(Object functionSymbol, List<? extends Term> arguments) {
		if (arguments.isEmpty())
			return ConstantFactory.create(functionSymbol);
		Term[] argumentsArray=new Term[arguments.size()];
		arguments.toArray(argumentsArray);
		return cache.intern(new FunctionalTermImpl(functionSymbol,argumentsArray));
	}

	/**
	 * Parses in this order: a bare word that is not the keyword becomes a constant; "[" followed
	 * by such a word becomes an individual closed by "]"; any other "[" starts a function symbol
	 * followed by argument terms up to "]"; anything else is read as a symbol and wrapped as a
	 * constant.
	 */
	public static Term parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		boolean flowFlag=ControlFlags.flowFlag;
		if (tokenizer.ttype==StreamTokenizer.TT_WORD && !keyword.equalsIgnoreCase(tokenizer.sval)) {
			Term result=ConstantFactory2.create(tokenizer.sval);
			AbstractDescription.nextToken(tokenizer);
			if (!flowFlag)
				return result;
		}
		if (tokenizer.ttype=='[') {
			AbstractDescription.nextToken(tokenizer);
			if (tokenizer.ttype==StreamTokenizer.TT_WORD && !keyword.equalsIgnoreCase(tokenizer.sval)) {
				Term result=IndividualParser.parse(tokenizer,namespaces);
				AbstractDescription.expectToken(tokenizer,']');
				AbstractDescription.nextToken(tokenizer);
				if (!flowFlag)
					return result;
			}
			// functional term
			Object functionSymbol=DataHasValueFactory.parseSymbol(tokenizer,namespaces);
			List<Term> args=new ArrayList<Term>();
			// Each argument is parsed recursively, so nested bracketed terms are allowed. Reaching
			// "]" ends the argument list.
			while (tokenizer.ttype!=']') {
				args.add(parse(tokenizer,namespaces));
				if (flowFlag) break;
			}
			AbstractDescription.nextToken(tokenizer);
			// Uses ofListChecked, so "[symbol]" with no arguments yields a constant.
			Term result=FunctionalTermImpl.ofListChecked(functionSymbol,args);
			if (!flowFlag)
				return result;
		}
		return ConstantFactory.create(DataHasValueFactory.parseSymbol(tokenizer,namespaces));
	}

	/**
	 * Set once, during class initialization, by the static block below. parse compares it
	 * case-insensitively against word tokens.
	 */
	private static String keyword;
	static {
		String[] m = new String[] {""};
		char[] ca0=m[0].toCharArray();
		int len0=ca0.length;
		for (int i=0; i<len0; i++)
			switch (i%5) {
			case 0:
				ca0[i]=(char)(ca0[i]^5);
				break;
			case 1:
				ca0[i]=(char)(ca0[i]^'5');
				break;
			case 2:
				ca0[i]=(char)(ca0[i]^'<');
				break;
			case 3:
				ca0[i]=(char)(ca0[i]^'<');
				break;
			default:
				ca0[i]=(char)(ca0[i]^'6');
				break;
		}
		keyword=new String(ca0).intern();
	}
}
