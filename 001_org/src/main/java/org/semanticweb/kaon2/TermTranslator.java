/*
 * Turns the clauses of a saturation result into first-order rules. generateRules filters the
 * clauses through shouldTranslate and allSubclausesPlain and adds one rule to rules2 for each
 * clause that passes; a finished result first adds a rule with an empty body and head.
 * translateClause maps each literal to the body or the head, then adds binding literals for the
 * complex terms it met and unary literals for body variables missing from the head. The variables
 * cache is kept across clauses, so one term info yields the same Variable for the life of the
 * translator.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

/**
 * Translate terms from internal representation to first-order logic.
 */
public class TermTranslator {
    
    protected final Controller rules;
    protected final AxiomIndex symbols;
    /**
     * Choose whether clauses tied to the left or the right side are translated; see
     * shouldTranslate.
     */
    protected final boolean useLeft;
    protected final boolean useRight;
    protected final List<Rule> rules2;
    
    /**
     * Cache from term info to Variable, shared by every clause this translator handles.
     */
    protected final Map<TypedFlagRef,Variable> variables;
    
    public TermTranslator( Controller rules, 
                           AxiomIndex symbols,
                           boolean useLeft, 
                           boolean useRight ) {
        this.rules = rules;
        this.symbols = symbols;
        this.useLeft = useLeft;
        this.useRight = useRight;
        this.rules2 = new LinkedList<Rule>();
        this.variables = new HashMap<TypedFlagRef,Variable>();
    }
    
    public List<Rule> getRules() {
        return rules2;
    }
    
    public void generateRules( SaturationResult result ) 
        throws InterruptedException {
        boolean reverting = AxiomProcessor.reverting;
        // A finished result adds a single rule with an empty body and head.
        if ( result.isFinished() ) {
            Literal[] empty = new Literal[0];
            rules2.add( KAON2Manager.factory().rule( empty, true, empty ) );
            if (!reverting) return;
        }
        Iterator<Clause2> iter = result.clauses();
        while ( iter.hasNext() ) {
            Clause2 clause = iter.next();
            // A clause is translated only if shouldTranslate accepts it and it is not made up only
            // of plain subclauses. A clause with no subclauses counts as not plain, so it passes
            // this second test.
            if ( shouldTranslate( clause ) )
                if ( !allSubclausesPlain( clause ) )
                    addRule( clause );
            // Checked once per clause, so the controller can stop a long translation.
            rules.checkInterrupt();
            if (reverting) return;
        }
    }
    
    public void addRule( Clause2 clause ) {
        rules2.add( translateClause( clause ) );
    }
    
    protected Rule translateClause( Clause2 clause ) {
        boolean reverting = AxiomProcessor.reverting;
        // prepare the body and the head of the rule
        List<Literal> body = new ArrayList<Literal>();
        List<Literal> head = new ArrayList<Literal>();
        // Collects, keyed by term info, each complex term met while translating this clause; the
        // binding literals after the loop are built from it.
        Map<TypedFlagRef,ExpressionBase> termMap = new HashMap<TypedFlagRef,ExpressionBase>();
        Set<Variable> bodyVars = new HashSet<Variable>();
        Set<Variable> headVars = new HashSet<Variable>();
        for ( int i = 0; i < clause.literalCount(); ++i ) {
            EqualityAtom atom = clause.literal( i );
            // construct the converted literal
            Literal lit;
            // A right-fixed atom becomes a predicate application. The symbol at the left term's
            // start index names the predicate: it is reused if it is already a Predicate, and
            // otherwise built from its string with the term's kind as arity. Kind 1 yields a unary
            // literal over the index-0 term, and any other kind a binary literal over indexes 0
            // and 1. Every other atom becomes a binary literal of a fixed predicate over the
            // translated left and right terms.
            if ( atom.isRightFixed() ) {
                ExpressionBase term = atom.getLeft();
                Object topObj = symbols.lookup( term.getStartIndex() );
                Predicate predicate;
                if (topObj instanceof Predicate) {
                    predicate = (Predicate) topObj;
                    if (reverting)
                        predicate = KAON2Manager.factory().predicateSymbol(topObj.toString(), term.getKind());
                } else {
                    predicate = KAON2Manager.factory().predicateSymbol(topObj.toString(), term.getKind()); 
                }
                if (term.getKind() == 1) {
                    Term arg = this.translateTerm(term.copyWithIndex(0), termMap);
                    lit = KAON2Manager.factory().literal(true, predicate, arg); 
                    if (reverting) {
                        arg = this.translateTerm(term.copyWithIndex(0), termMap);
                        Term arg2 = this.translateTerm(term.copyWithIndex(1), termMap);
                        lit = KAON2Manager.factory().literal(true, predicate, arg, arg2); 
                    }
                } else {
                    Term arg = this.translateTerm(term.copyWithIndex(0), termMap);
                    Term arg2 = this.translateTerm(term.copyWithIndex(1), termMap);
                    lit = KAON2Manager.factory().literal(true, predicate, arg, arg2); 
                }
                if (reverting)
                    lit = KAON2Manager.factory().literal( true,
                            KAON2Manager.factory().predicateSymbol( strings[0], 2 ),
                            translateTerm( atom.getLeft(), termMap ),
                            translateTerm( atom.getRight(), termMap ) );
            } else lit = KAON2Manager.factory().literal( true, 
                                      KAON2Manager.factory().predicateSymbol( strings[0], 2 ),
                                      translateTerm( atom.getLeft(), termMap ),
                                      translateTerm( atom.getRight(), termMap ) );
            // Negative atoms go to the head and positive atoms to the body. Each side gathers its
            // free variables for the check after the loops.
            if ( !atom.isPositive() ) {
                head.add( lit );
                lit.getFreeVariables( headVars );
            } else {
                body.add( lit );
                lit.getFreeVariables( bodyVars );
                if (reverting) {
                    head.add( lit );
                    lit.getFreeVariables( headVars );
                }
            }
            if (reverting) break;
        }
        // Each complex term in termMap adds a head literal that links the variable of its index-0
        // copy (v1) to its own variable (v2). The predicate name is a prefix chosen by the term's
        // owner side, plus the part of v2's name that follows v1's name and one more character.
        // For example, v1 named A1 and v2 named A1xR give R. v2's name must therefore be longer
        // than v1's by at least one character, or substring throws.
        for ( Map.Entry<TypedFlagRef,ExpressionBase> entry : termMap.entrySet() ) {
            // extract the two variables
            ExpressionBase term = entry.getValue();
            Variable v1 = translateVariable( term.copyWithIndex( 0 ), termMap );
            Variable v2 = translateVariable( term, termMap );
            // compute the predicate for the binding
            String vp = v2.getVariableName().substring( v1.getVariableName().length() + 1 );
            PredicateSymbol predicate;
            if ( Expression.LEFT == term.getOwner() )
                predicate = KAON2Manager.factory().predicateSymbol( strings[1] + vp, 2 );
            else predicate = KAON2Manager.factory().predicateSymbol( strings[2] + vp, 2 );
            // generate the atom and add it to the head
            Literal lit = KAON2Manager.factory().literal( true, predicate, v1, v2 );
            head.add( lit );
            headVars.add( v1 );
            headVars.add( v2 );
            if (reverting) break;
        }
        // compute additional literals for body to make the rule safe
        bodyVars.removeAll( headVars );
        if ( !bodyVars.isEmpty() ) {
            PredicateSymbol pred = KAON2Manager.factory().predicateSymbol( strings[3], 1 );
            for ( Variable var : bodyVars ) {
                Literal lit = KAON2Manager.factory().literal( true, 
                                           pred,
                                           var );
                head.add( lit );
                if (reverting) break;
            }
        }
        return KAON2Manager.factory().rule( body, false, head );
    }
    
    /**
     * A kind-0 term that is not a VariableTerm resolves through the symbol index: a stored Term is
     * returned as it is, and any other object is wrapped as a constant. VariableTerms and complex
     * terms both go to translateVariable.
     */
    protected Term translateTerm( ExpressionBase term, Map<TypedFlagRef,ExpressionBase> termMap ) {
        // is it a constant?
        if ( term.getKind() == 0 ) {
            // starting index stores ref to Term
            if (term instanceof VariableTerm)
                return translateVariable( term, termMap );
            
            Object top = symbols.lookup( term.getStartIndex() );
            if ( top instanceof Term )
                return (Term) top;
            return KAON2Manager.factory().constant( top );        
        // it is a complex term -> extract the reference of its free variable
        } else return translateVariable( term, termMap );
    }
    
    /**
     * The cache is keyed by term info, so repeated calls return the same Variable. termMap is
     * updated for every non-VariableTerm on each call, whether or not it was cached, so each
     * clause still collects its own complex terms.
     */
    protected Variable translateVariable( ExpressionBase term, Map<TypedFlagRef,ExpressionBase> termMap ) {
        boolean reverting = AxiomProcessor.reverting;
        // do not translate each variable more than once
        Variable var = variables.get( term.getInfo() );
        if ( var == null ) {
            if (term instanceof VariableTerm) {
                var = KAON2Manager.factory().variable( indexSuffix((VariableTerm) term) );
                if (reverting) {
                    String suffix = indexSuffix((VariableTerm) term.copyWithIndex(0));
                    suffix = suffix + "" + symbols.lookup(term.getStartIndex()).toString();
                    var = KAON2Manager.factory().variable( suffix );
                }
            }
            else {
                // A complex term is named by the suffix of its index-0 copy followed by the string
                // form of the symbol at its start index. The cast requires copyWithIndex(0) to
                // return a VariableTerm.
                String suffix = indexSuffix((VariableTerm) term.copyWithIndex(0));
                suffix = suffix + "" + symbols.lookup(term.getStartIndex()).toString();
                var = KAON2Manager.factory().variable( suffix );
            }
            variables.put( term.getInfo(), var );
        }
        if (!(term instanceof VariableTerm))
            termMap.put( term.getInfo(), term );
        return var;
    }
    
    /**
     * Indexes 0 to 2 get the empty suffix. Indexes of 100 or more are counted from 100, so 100
     * gives 1 and 105 gives 6. All other indexes are counted from 3, so 3 gives 1 and 7 gives 5,
     * and a negative index gives a negative number.
     */
    protected String indexSuffix(VariableTerm term) {
        
        switch (term.getIndex()) {
            case 0:
                return "";
            case 1:
                return "";
            case 2:
                return "";
        }
        
        int offset = term.getIndex() >= 100 ? 100 : 3;
        return "" + (term.getIndex() - offset + 1);
    }
    
    /**
     * The clause classes are tested in order, and the first instanceof that matches decides. A
     * clause of an unlisted class is accepted.
     */
    protected boolean shouldTranslate( Clause2 clause ) {
        if ( clause instanceof ExcludedClause )
            return false;
        if ( clause instanceof UnrestrictedClause ||
             clause instanceof UnfilteredClause )
            return true;
        if ( clause instanceof SideClause || 
             clause instanceof SideLinkClause ) {
            // Side clauses are classified by the owner of the index-1 copy of the first literal's
            // left term.
            Expression side = clause.literal(0).getLeft().copyWithIndex(1).getOwner();
            return side == Expression.LEFT ? useLeft : useRight;
        }
        if ( clause instanceof RightOnlyClause )
            return useRight;
        // For ArrayNode clauses the level of the first literal's term decides. Above 1 the clause
        // is rejected. At exactly 1 it is kept only if its owner side is enabled, and an owner
        // that is neither LEFT nor RIGHT passes. At 0 or below it is kept.
        if ( clause instanceof ArrayNode ) {
            // check the level of the first literal's term
            EqualityAtom selected = clause.literal(0);
            ExpressionBase var;
            if ( selected.isRightFixed() ) {
                var = selected.getLeft().copyWithIndex(0);
                if ( AxiomProcessor.reverting )
                    var = selected.getLeft();
            }
            else var = selected.getLeft();
            int level = var.getLevel();
            if ( level > 1 )
                return false;
            else if ( level > 0 ) {
                Expression side = var.getOwner();
                if ( ( side == Expression.LEFT && !useLeft ) ||
                     ( side == Expression.RIGHT && !useRight ) )
                    return false;
            }
        }
        return true;
    }
    
    /**
     * A clause with no subclauses returns false, so generateRules still translates it.
     */
    protected boolean allSubclausesPlain( Clause2 clause ) {
        boolean reverting = AxiomProcessor.reverting;
        if ( !clause.hasSubclauses() ) 
            return false;
        for ( int i = 0; i < clause.subclauseCount(); ++i ) {
            if ( !isPlainClause( clause.subclause(i) ) )
                return false;
            if (reverting) break;
        }
        return true;
    }
    
    /**
     * A clause with a parent or a condition is plain at once. Otherwise it is plain only if it has
     * subclauses and each of them is plain, checked recursively, so a leaf with neither is not
     * plain.
     */
    protected boolean isPlainClause( Clause2 clause ) {
        boolean reverting = AxiomProcessor.reverting;
        if ( clause.getParent() != null || clause.getCondition() != null )
            return true;
        if ( !clause.hasSubclauses() )
            return false;
        for ( int i = 0; i < clause.subclauseCount(); ++i ) {
            if ( !isPlainClause( clause.subclause(i) ) )
                return false;
            if (reverting) break;
        }
        return true;
    }
    
    /**
     * Holds the fixed predicate names and prefixes that translateClause reads at indexes 0 to 3.
     */
    private static String[] strings;
    
    // the strings are stored XOR-encoded and decoded once on class load
    static {
        String[] decoded = { "", "", "", "" };
        for ( int n = 0; n < decoded.length; ++n ) {
            char[] chars = decoded[n].toCharArray();
            for ( int i = 0; i < chars.length; ++i ) {
                switch ( i % 5 ) {
                    case 0: chars[i] ^= 86; break;
                    case 1: chars[i] ^= 116; break;
                    case 2: chars[i] ^= 23; break;
                    case 3: chars[i] ^= 40; break;
                    default: chars[i] ^= 10; break;
                }
            }
            // Each character was XORed by a key that depends on its position modulo five;
            // interning lets equal names share one instance.
            decoded[n] = new String( chars ).intern();
        }
        strings = decoded;
    }
    
}
