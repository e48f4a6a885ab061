/*
 * Models a universally quantified formula over a set of bound variables, canonicalized through an
 * intern pool by both create overloads and by readResolve. Free variables, substitution and normal
 * forms are all delegated to the inner formula, with the bound variables kept out of reach:
 * free-variable queries subtract them, and substitution drops entries for them. Negation is pushed
 * inward by switching to an existential quantifier over the inner formula's complement. The parser
 * reads a bracketed variable list followed by a formula and builds an instance with no owner.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

public class UniversalFormula extends FormulaBase implements Forall {
	private static final long serialVersionUID = 7438813773697523394L;

    /**
     * Filled from the factories' set conversion; it takes part in equality, hashing and the
     * filtering of substitutions.
     */
    protected final Set<Variable> boundVariables;
	protected final Formula formula;
	
	private static final String[] STRINGS = { unmask(""), unmask("") };
	
	protected static final InternPool<UniversalFormula> instances=new InternPool<UniversalFormula>();
	
	// Restores a masked string literal.
	private static String unmask(String masked) {
		char[] chars=masked.toCharArray();
		for (int i=0;i<chars.length;i++) {
			int key;
			switch (i%5) {
				case 0:
					key=99;
					break;
				case 1:
					key=72;
					break;
				case 2:
					key=96;
					break;
				case 3:
					key=91;
					break;
				default:
					key=43;
					break;
			}
			chars[i]=(char)(chars[i]^key);
		}
		return new String(chars).intern();
	}
	
	protected UniversalFormula(Object owner,Set<Variable> boundVariables,Formula formula) {
		super(owner);
		this.boundVariables=boundVariables;
		this.formula=formula;
	}
	
	@Override
	public Set<Variable> getFreeVariables() {
		Set<Variable> freeVariables=formula.getFreeVariables();
		// Quantified variables are not free; for example, inner free variables {X, Y} with bound
		// {X} leave {Y}.
		freeVariables.removeAll(boundVariables);
		return freeVariables;
	}

    public void getFreeVariables(Set<Variable> result) {
        Set<Variable> freeVariables=formula.getFreeVariables();
        freeVariables.removeAll(boundVariables);
        result.addAll(freeVariables);
    }

	public boolean isClosed() {
		// Recomputes the free set on each call, so a formula is closed exactly when all of its
		// body's free variables are bound here.
		return getFreeVariables().isEmpty();
	}
	
	public boolean isGround() {
		return formula.isGround();
	}
	
	public Set<Variable> getBoundVariables() {
    	return boundVariables;
    }

    public Formula getFormula() {
    	return formula;
    }
    
    public boolean isInNNF() {
    	return formula.isInNNF();
    }
    
    public Formula getNNF() {
    	// Keeps the quantifier, owner and bound variables, and normalizes only the body.
    	return create(owner,boundVariables,formula.getNNF());
    }

    public Formula getClassicalComplementNNF() {
    	// Follows the equivalence that not-forall X F equals exists X not-F: the body is replaced
    	// by its complement and the quantifier becomes existential.
    	return ExistsFactory.create(owner,boundVariables,formula.getClassicalComplementNNF());
    }

    public Formula getDefaultComplementNNF() {
    	// Same quantifier flip as the classical case, but it uses the body's default complement
    	// instead.
    	return ExistsFactory.create(owner,boundVariables,formula.getDefaultComplementNNF());
    }
    
    public Formula apply(Map<Variable,Term> substitution) {
    	// Works on a copy, so the caller's substitution map is left unchanged.
    	Map<Variable,Term> mapping=new HashMap<Variable,Term>(substitution);
    	// Bound variables shadow the substitution: with {X->a, Y->b} and bound {X}, only Y->b
    	// reaches the body.
    	for (Variable variable : boundVariables) {
			mapping.remove(variable);
		}
    	// When no entry survives, the substitution cannot change anything, so this instance is
    	// returned without building a new one.
    	if (mapping.isEmpty())
    		return this;
    	else
    		return create(owner,boundVariables,formula.apply(mapping));
    }

    public void toString(StringBuffer result,Namespaces namespaces) {
		// Output order is the opening text, then the bound variables separated by single spaces,
		// then the closing text, then the body.
		result.append(STRINGS[0]);
		boolean first=true;
		for (Variable variable : boundVariables) {
			if (first)
				first=false;
			else
				result.append(' ');
			variable.toString(result,namespaces);
		}
		result.append(STRINGS[1]);
		formula.toString(result,namespaces);
		result.append("");
    }
    
    public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
    }
    
	@Override
	protected int computeHash() {
		// A null owner contributes 0, which keeps the hash consistent with the null-tolerant owner
		// check in isEqualTo.
		return boundVariables.hashCode() + formula.hashCode() + (owner==null?0:owner.hashCode());
	}

	@Override
	protected boolean isEqualTo(AbstractTerm term) {
		UniversalFormula f = (UniversalFormula) term;
		// Owners match when they are identical, including both null, or when equals says so; the
		// variable sets and the bodies must also be equal.
		return (owner == f.owner || (owner != null && owner.equals(f.owner))) && boundVariables.equals(f.boundVariables) && formula.equals(f.formula);
	}
    
    protected Object readResolve() {
    	return instances.intern(this);
    }
    
    public static UniversalFormula create(Object owner,Collection<Variable> boundVariables,Formula formula) {
    	// Both factories return the pooled instance for an equal formula, so repeated creation
    	// with the same parts yields one shared object.
    	return instances.intern(new UniversalFormula(owner,SetUtil.toSet(boundVariables),formula));
    }
    
    public static UniversalFormula create(Object owner,Variable boundVariables[],Formula formula) {
    	return instances.intern(new UniversalFormula(owner,SetUtil.toSet(boundVariables),formula));
    }
    
    public static UniversalFormula parse(StreamTokenizer input,Namespaces namespaces) throws KAON2Exception {
    	// Advances past the current token, then requires the opening bracket of the variable list.
    	AbstractDescription.nextToken(input);
		Set<Variable> l=new LinkedHashSet<Variable>();
		AbstractDescription.expectToken(input,'[');
		AbstractDescription.nextToken(input);
		// Each word before ']' becomes a variable; a repeated name is kept once, in first-seen
		// order, and an empty list is accepted.
		while (input.ttype!=']') {
			AbstractDescription.expectToken(input,StreamTokenizer.TT_WORD);
			l.add(ConstantFactory2.create(input.sval));
			AbstractDescription.nextToken(input);
		}
		// Consumes the ']' so that parseFormula starts on the first token of the body.
		AbstractDescription.nextToken(input);
		// Formulas built by the parser have a null owner.
		return create(null,l,FormulaBase.parseFormula(input,namespaces));
    }
}
