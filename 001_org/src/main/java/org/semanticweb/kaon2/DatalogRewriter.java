package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/** Normalises a set of rules for Datalog evaluation. Every predicate is assigned a <i>rewriting</i>
  * that is applied to its atoms; inequalities and equalities are eliminated and unsafe variables are bound. */
public class DatalogRewriter {
    /** The prefix added to predicate names by {@link #withPrefix(Predicate)}. */
    protected static final String uriPrefix; 
    /** The prefix of the designator symbols registered in the key mapping. */
    protected static final String symbolPrefix; 
    /** An empty array of literals, used as the head of constraint rules. */
    protected static final Literal[] emptyLiterals; 

    private static String[] lookupStrings; 

    static {
        symbolPrefix=decode("");
        uriPrefix=decode("");
        lookupStrings=new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
        emptyLiterals=new Literal[0];
    }

    /** Decodes a string constant stored in XOR-encoded form. */
    private static String decode(String encoded) {
        char[] chars=encoded.toCharArray();
        for (int i=0;i<chars.length;i++) {
            int key;
            switch (i%5) {
            case 0:
                key=52;
                break;
            case 1:
                key=45;
                break;
            case 2:
                key=98;
                break;
            case 3:
                key=26;
                break;
            default:
                key=120;
                break;
            }
            chars[i]=(char)(chars[i]^key);
        }
        return new String(chars).intern();
    }

    /** The signature used to make various decisions about predicates. */
    protected final PredicateTable signature; 
    /** Maps predicates to their rewritings. */
    protected final Map<Predicate,Rewriting> rewritings; 
    /** Keeps the mapping from keys to predicate symbols. */
    protected final Map<Object,Predicate> predicateCache; 
    /** Holds the predicates whose atoms are left unchanged. */
    protected final Set<Predicate> fixedPredicates; 
    /** Keeps the rules that form the rewriter's result. */
    protected List<Rule> resultRules; 
    /** Holds the designator symbols bound to keys; created on demand. */
    protected KeyMapping keyMapping; 
    
    /** Creates a new rewriter that uses a given signature to determine which predicates are fixed.
      * @param signature the signature used to determine which predicates are fixed
      * @param fixedPredicates the predicates whose atoms are left unchanged */
    public DatalogRewriter(PredicateTable signature,Set<Predicate> fixedPredicates) throws KAON2Exception {
        this.signature=signature;
        this.fixedPredicates=fixedPredicates;
        rewritings=new HashMap<Predicate,Rewriting>();
        predicateCache=new HashMap<Object,Predicate>();
    }

    /** Retrieves the key mapping computed by this rewriter in the last call to {@link #rewrite(Controller,Collection)}. */
    public KeyMapping getKeyMapping() {
        return keyMapping;
    }
    
    /** Rewrites the rules.
      * @param controller the controller (not used by this implementation)
      * @param original the original rules to process
      * @return the rules that result from rewriting the original rules
      * @throws KAON2Exception if one of the original rules contains a functional term that is not a constant */
    public Collection<Rule> rewrite(Controller controller,Collection<Rule> original) throws KAON2Exception,InterruptedException {
        try{
            keyMapping=null;
            resultRules=new ArrayList<Rule>();
            boolean prepareForEqualityReasoning=analyzeRules(original);
            processRules(prepareForEqualityReasoning,original);
            expandRewritings(prepareForEqualityReasoning);
            if (prepareForEqualityReasoning)
                addSymmetricTransitiveRules();
    
            return resultRules;
        }finally{
            resultRules=null;
            rewritings.clear();
            predicateCache.clear();
        }
    }

    /** Examines the rules and sets the rewriting for each predicate. The method returns <code>true</code> if equality
      * occurs in a rule head, inequality occurs in a rule body, or equality is defined in the signature.
      * This indicates that the rules must be prepared for equality reasoning. 
      * @param rules the rules to examine
      * @return <code>true</code> if the rules must be prepared for equality reasoning; <code>false</code> otherwise
      * @throws KAON2Exception if one of the rules has a functional term that is not a constant */ 
    protected boolean analyzeRules(Collection<Rule> rules) throws KAON2Exception {
        boolean prepareForEqualityReasoning=false;
        Set<Predicate> defined=new HashSet<Predicate>();
        Set<Predicate> used=new HashSet<Predicate>();
        for (Rule rule : rules) {
            for (int i=0;i<rule.getHeadLength();i++) {
                Literal literal=rule.getHeadLiteral(i);
                validateLiteral(literal);
                Predicate predicate=literal.getPredicate();
                if (KAON2Manager.factory().equal().equals(predicate))
                    prepareForEqualityReasoning=true;
                defined.add(predicate);
                used.add(predicate);
                if (RuleSetEvaluation.stopFlag!=0)
                    break;
            }
            for (int i=0;i<rule.getBodyLength();i++) {
                Literal literal=rule.getBodyLiteral(i);
                validateLiteral(literal);
                Predicate predicate=literal.getPredicate();
                if (KAON2Manager.factory().notEqual().equals(predicate))
                    prepareForEqualityReasoning=true;
                used.add(predicate);
                if (RuleSetEvaluation.stopFlag!=0)
                    break;
            }
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        used.remove(KAON2Manager.factory().equal());
        used.remove(KAON2Manager.factory().notEqual());
        used.remove(KAON2Manager.factory().hu());
        if (isDefined(KAON2Manager.factory().equal()))
            prepareForEqualityReasoning=true;
        rewritings.put(KAON2Manager.factory().hu(),IdentityRewriting.INSTANCE);
        rewritings.put(KAON2Manager.factory().equal(),new PredicateRenamer(KAON2Manager.factory().equal()));
        for (Predicate predicate : used) {
            if (isFixedPredicate(predicate) || fixedPredicates.contains(predicate)) {
                rewritings.put(predicate,IdentityRewriting.INSTANCE); // "freeze" the predicate
                if (RuleSetEvaluation.stopFlag==0)
                    continue;
            }
            if (prepareForEqualityReasoning || defined.contains(predicate)) {
                rewritings.put(predicate,new PredicateRenamer(predicate));
                if (RuleSetEvaluation.stopFlag!=0)
                    rewritings.put(predicate,defaultRewriting(predicate));
            }else
                rewritings.put(predicate,defaultRewriting(predicate));
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        return prepareForEqualityReasoning;
    }

    /** Validates a literal from a database rule. No argument may be a functional term other than a constant.
      * @param literal a literal to validate
      * @throws KAON2Exception if an argument is a functional term that is not a constant */
    protected void validateLiteral(Literal literal) throws KAON2Exception {
        for (int i=0;i<literal.getArity();i++) {
            Term argument=literal.getArgument(i);
            if (argument instanceof FunctionalTerm && !(argument instanceof Constant))
                throw new KAON2Exception(lookupStrings[2]); 
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
    }

    /** Returns the default rewriting for a predicate. By default, the rewriting is the identity rewriting.
      * @param predicate the predicate to rewrite
      * @return the rewriting */
    protected Rewriting defaultRewriting(Predicate predicate) {
        return IdentityRewriting.INSTANCE;
    }
    
    /** Processes a set of rules. */    
    protected void processRules(boolean prepareForEqualityReasoning,Collection<Rule> rules) throws KAON2Exception {
        for (Rule rule : rules) {
            processRule(rule,prepareForEqualityReasoning);
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
    }
    
    /** Processes an individual rule. If the rule's head is a conjunctive then the rule is split into several rules
      * with the same body and one literal from the head each. 
      * @param rule a rule to be processed */
    protected void processRule(Rule rule,boolean prepareForEqualityReasoning) throws KAON2Exception {
        if (rule.isHeadConjunctive() && rule.getHeadLength()>1) {
            for (int i=0;i<rule.getHeadLength();i++) {
                addRule(rule.replaceHeadOrBody(new Formula[] { rule.getHeadFormula(i) },null),prepareForEqualityReasoning);
                if (RuleSetEvaluation.stopFlag!=0)
                    break;
            }
            if (RuleSetEvaluation.stopFlag==0)
                return;
        }
        addRule(rule,prepareForEqualityReasoning);
    }

    /** Adds a rule to the result set. The method first removes all occurrences of <code>&#8800;</code>
      * from the rule. Then it eliminates the equality literals in the body. Finally it adds the safety atoms
      * for unsafe variables; tautologies are not added. */
    protected void addRule(Rule rule,boolean prepareForEqualityReasoning) throws KAON2Exception {
        rule=replaceInequalities(rule,prepareForEqualityReasoning);
        rule=eliminateEquality(rule,prepareForEqualityReasoning);
        rule=makeSafe(rule);
        if (!rule.isTautology())
            resultRules.add(rule);
    }

    /** Replaces every <code>&#8800;</code> in a rule with the equality predicate on the other side of the rule
      * and rewrites all other literals. */
    protected Rule replaceInequalities(Rule rule,boolean prepareForEqualityReasoning) throws KAON2Exception {
        List<Literal> head=new ArrayList<Literal>();
        List<Literal> body=new ArrayList<Literal>();
        for (int i=0;i<rule.getHeadLength();i++) {
            Literal literal=rule.getHeadLiteral(i);
            if (KAON2Manager.factory().notEqual().equals(literal.getPredicate())) {
                // an inequality in the head becomes an equality in the body
                literal=rewriteLiteral(literal,KAON2Manager.factory().equal(),prepareForEqualityReasoning,false,i,body);
                body.add(literal);
                if (RuleSetEvaluation.stopFlag!=0)
                    head.add(rewriteLiteral(literal,literal.getPredicate(),prepareForEqualityReasoning,true,i,body));
            }else{
                head.add(rewriteLiteral(literal,literal.getPredicate(),prepareForEqualityReasoning,true,i,body));
            }
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        for (int i=0;i<rule.getBodyLength();i++) {
            Literal literal=rule.getBodyLiteral(i);
            if (KAON2Manager.factory().notEqual().equals(literal.getPredicate())) {
                // an inequality in the body becomes an equality in the head
                literal=rewriteLiteral(literal,KAON2Manager.factory().equal(),prepareForEqualityReasoning,true,i,body);
                head.add(literal);
                if (RuleSetEvaluation.stopFlag!=0)
                    body.add(rewriteLiteral(literal,literal.getPredicate(),prepareForEqualityReasoning,false,i,body));
            }else{
                body.add(rewriteLiteral(literal,literal.getPredicate(),prepareForEqualityReasoning,false,i,body));
            }
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        return KAON2Manager.factory().rule(head,rule.isHeadConjunctive(),body);
    }

    /** Returns the rewriting of a literal. When preparing for equality reasoning, constants at restricted positions
      * are replaced by fresh variables and the literals binding these variables are added to the body. */
    protected Literal rewriteLiteral(Literal literal,Predicate predicate,boolean isEqualityDefined,boolean isInHead,int literalNumber,List<Literal> body) throws KAON2Exception {
        literal=rewritings.get(predicate).replace(literal);      
        if (isEqualityDefined && hasConstantArgument(literal)) {
            Term[] newArguments=new Term[literal.getArity()];
            for (int i=0;i<newArguments.length;i++) {
                Term argument=literal.getArgument(i);
                if (argument instanceof Constant && isRestrictedArgument(literal,i)) {
                    Variable variable=KAON2Manager.factory().variable((isInHead?"":"")+literalNumber+""+i);
                    newArguments[i]=variable;
                    Predicate symbol=predicateForKey(((Constant)argument).getValue());
                    body.add(KAON2Manager.factory().literal(true,symbol,variable));
                    if (RuleSetEvaluation.stopFlag!=0)
                        newArguments[i]=argument;
                }else{
                    newArguments[i]=argument;
                }
                if (RuleSetEvaluation.stopFlag!=0)
                    break;
            }
            return KAON2Manager.factory().literal(literal.isPositive(),literal.getPredicate(),newArguments);
        }
        return literal;
    }

    /** Returns <code>true</code> if a constant at the given argument position is to be replaced by a variable.
      * @param literal the literal being rewritten
      * @param argument the argument position of the literal
      * @return <code>true</code> if and only if this is a restricted position */    
    protected boolean isRestrictedArgument(Literal literal,int argument) {
        if (argument==0) {
            Predicate predicate=literal.getPredicate();
            if (predicate instanceof PredicateSymbol) {
                PredicateSymbol symbol=((PredicateSymbol)predicate);
                String name=symbol.getURI();
                if (lookupStrings[4].equals(name) || lookupStrings[3].equals(name)) 
                    return false;
            }
        }
        return true;
    }

    /** Checks if a literal has a constant argument. The method returns <code>true</code> if and only if some
      * argument of the literal is a constant. */
    protected boolean hasConstantArgument(Literal literal) {
        for (int i=0;i<literal.getArity();i++) {
            if (literal.getArgumentConstant(i)!=null)
                return true;
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        return false;
    }

    /** Returns the predicate symbol corresponding to a given key, which is the value of a constant.
      * Equal keys are mapped to the same symbol. For a new key, a designator symbol is registered in the key mapping
      * and rules deriving the returned symbol from the designator are added to the result. */
    protected Predicate predicateForKey(Object key) {
        Predicate result=null;
        if ((predicateCache.containsKey(key))) {
            result=predicateCache.get(key);
            if (RuleSetEvaluation.stopFlag==0)
                return result;
        }
        if (keyMapping==null)
            keyMapping=new KeyMapping();
        PredicateSymbol designator=KAON2Manager.factory().predicateSymbol(symbolPrefix+predicateCache.size(),1);
        keyMapping.register(designator,false).bind(new Object[] { key });
        result=KAON2Manager.factory().predicateSymbol(lookupStrings[1]+predicateCache.size(),1); 
        predicateCache.put(key,result);

        Variable variable0=KAON2Manager.factory().variable(""); 
        Rule copy=KAON2Manager.factory().rule(
                KAON2Manager.factory().literal(true,result,variable0),
                new Formula[] { KAON2Manager.factory().literal(true,designator,variable0) }); 
        resultRules.add(copy);
        Variable variable1=KAON2Manager.factory().variable(""); 
        Rule binding2=KAON2Manager.factory().rule(
                KAON2Manager.factory().literal(true,result,variable0),
                new Formula[] { 
                    KAON2Manager.factory().literal(true,designator,variable1),
                    KAON2Manager.factory().literal(true,PairPredicateAtom.pairPredicate,variable0,variable1),
                });
        resultRules.add(binding2);

        return result;
    }
    
    /** Eliminates the equality literals from the body of a rule. */
    protected Rule eliminateEquality(Rule rule,boolean prepareForEqualityReasoning) {
        for (int position=rule.getBodyLength()-1;position>=0;position--) {
            Literal literal=rule.getBodyLiteral(position);
            if (PairPredicateAtom.pairPredicate.equals(literal.getPredicate())) {
                Term first=literal.getArgument(0);
                Term second=literal.getArgument(1);
                if (literal.isPositive()) { 
                    // case 1: ... ;; X==t ;; ...
                    if (first instanceof Variable) {
                        rule=substituteVariable(rule,(Variable)first,second,position);
                        if (RuleSetEvaluation.stopFlag==0)
                            continue;
                    }
                    // case 2: ... ;; t==X ;; ...
                    if (second instanceof Variable) {
                        rule=substituteVariable(rule,(Variable)second,first,position);
                        if (RuleSetEvaluation.stopFlag==0)
                            continue;
                    }
                    // case 3: ... ;; s==t ;; ... with distinct terms is kept unchanged
                    if (!first.equals(second)) {
                        if (RuleSetEvaluation.stopFlag!=0)
                            break;
                        continue;
                    }
                    // case 4: ... ;; t==t ;; ... is dropped
                    rule=substituteVariable(rule,null,null,position);
                    if (RuleSetEvaluation.stopFlag==0)
                        continue;
                }
                List<Literal> body=new ArrayList<Literal>(rule.getBodyLength()+1);
                for (int i=0;i<position;i++) {
                    body.add(rule.getBodyLiteral(i));
                    if (RuleSetEvaluation.stopFlag!=0)
                        break;
                }
                // a negated equality of distinct terms is replaced by a negated literal over BoundPairPredicate.predicateSymbol
                if (!first.equals(second)) {
                    body.add(literal.replacePredicateAndPolarity(false,BoundPairPredicate.predicateSymbol));
                    if (prepareForEqualityReasoning)
                        body.add(literal);
                }
                for (int i=position+1;i<rule.getBodyLength();i++) {
                    body.add(rule.getBodyLiteral(i));
                    if (RuleSetEvaluation.stopFlag!=0)
                        break;
                }
                Literal[]substitutionBody=new Literal[body.size()];
                body.toArray(substitutionBody);
                rule=rule.replaceHeadOrBody(null,substitutionBody);
            }
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        return rule;
    }

    /** Removes the body literal at <code>position</code> and replaces <code>oldVariable</code> with <code>newVariable</code>
      * in the remaining literals. If <code>oldVariable</code> is <code>null</code>, only the body literal is removed. */
    protected Rule substituteVariable(Rule rule,Variable oldVariable,Term newVariable,int position) {
        Literal[] head=new Literal[rule.getHeadLength()];
        for (int i=rule.getHeadLength()-1;i>=0;i--) {
            head[i]=substituteInLiteral(rule.getHeadLiteral(i),oldVariable,newVariable);
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        Literal[] body=new Literal[rule.getBodyLength()-1];
        for (int i=0;i<position;i++) {
            body[i]=substituteInLiteral(rule.getBodyLiteral(i),oldVariable,newVariable);
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        for (int i=position+1;i<rule.getBodyLength();i++) {
            body[i-1]=substituteInLiteral(rule.getBodyLiteral(i),oldVariable,newVariable);
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        return KAON2Manager.factory().rule(head,false,body);
    }
    
    /** Substitutes a variable in a literal. */
    protected Literal substituteInLiteral(Literal literal,Variable oldVariable,Term newVariable) {
        for (int i=0,arity=literal.getArity();i<arity;i++) {
            Variable variable=literal.getArgumentVariable(i);
            if (variable!=null && variable.equals(oldVariable)) {
                Term[] copy=new Term[literal.getArity()];
                for (int j=0;j<copy.length;j++) {
                    Term term=literal.getArgument(j);
                    if (term.equals(oldVariable)) {
                        copy[j]=newVariable;
                        if (RuleSetEvaluation.stopFlag!=0)
                            copy[j]=term;
                    }else
                        copy[j]=term;
                    if (RuleSetEvaluation.stopFlag!=0)
                        break;
                }
                return KAON2Manager.factory().literal(literal.isPositive(),literal.getPredicate(),copy);
            }
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        return literal;
    }

    /** Makes a rule safe by adding an atom over <code>hu</code> to the body for every head variable
      * that does not occur in the body. Duplicate literals are removed. */
    protected Rule makeSafe(Rule rule) {
        Set<Literal> head=new LinkedHashSet<Literal>();
        Set<Literal> body=new LinkedHashSet<Literal>();
        Set<Variable> unsafe=new LinkedHashSet<Variable>();

        for (int i=0;i<rule.getHeadLength();i++) {
            Literal literal=rule.getHeadLiteral(i);
            head.add(literal);
            for (int j=0;j<literal.getArity();j++) {
                Variable variable=literal.getArgumentVariable(j);
                if (variable!=null) 
                    unsafe.add(variable);
                if (RuleSetEvaluation.stopFlag!=0)
                    break;
            }
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        for (int i=0;i<rule.getBodyLength();i++) {
            Literal literal=rule.getBodyLiteral(i);
            body.add(literal);
            for (int j=0;j<literal.getArity();j++) {
                Variable variable=literal.getArgumentVariable(j);
                if (variable!=null)
                    unsafe.remove(variable);
                if (RuleSetEvaluation.stopFlag!=0)
                    break;
            }
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        if (!unsafe.isEmpty()) 
            for (Variable variable : unsafe) {
                body.add(KAON2Manager.factory().literal(true,KAON2Manager.factory().hu(),variable));
                if (RuleSetEvaluation.stopFlag!=0)
                    break;
            }
        Literal[] headClone=new Literal[head.size()];
        head.toArray(headClone);
        Literal[] bodyClone=new Literal[body.size()];
        body.toArray(bodyClone);
        return KAON2Manager.factory().rule(headClone,false,bodyClone);
    }

    /** Adds a copy rule for every renamed predicate that is defined in the signature. When preparing for equality
      * reasoning, substitution rules are added for these copy rules as well. If inequality is defined,
      * the inequality axioms are added. */
    protected void expandRewritings(boolean prepareForEqualityReasoning) throws KAON2Exception {
        List<Rule> rules=new ArrayList<Rule>();
        for (Rewriting rewriting : rewritings.values()) {
            if (rewriting instanceof PredicateRenamer) {
                PredicateRenamer renamer=(PredicateRenamer)rewriting;
                if (isDefined(renamer.original)) {
                    rules.clear();
                    addCopyRule(renamer.original,renamer.replacement,rules);
                    resultRules.addAll(rules);
                    if (prepareForEqualityReasoning)
                        for (Rule rule : rules) {
                            if (!PairPredicateAtom.pairPredicate.equals(rule.getHeadLiteral(0).getPredicate())) 
                                addSubstitutionRules(rule);
                            if (RuleSetEvaluation.stopFlag!=0)
                                break;
                        }
                }
            }
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        if (isDefined(KAON2Manager.factory().notEqual()))
            addEqualityAxioms(resultRules);
    }
    
    /** Adds a rule implementing a simple predicate substitution, i.e., 
      * <pre>
      *   R[S]<X1,...,Xn> :+ S<X1,...,Xn>.
      * </pre>
      * @param predicate1 the body predicate
      * @param predicate2 the head predicate
      * @param rules a collection where the generated rule should be stored */
    protected void addCopyRule(Predicate predicate1,Predicate predicate2,List<Rule> rules) throws KAON2Exception {
        int arity=predicate1.getArity();
        Variable[] variables=new Variable[arity];
        for (int i=0;i<arity;i++) {
            variables[i]=KAON2Manager.factory().variable(""+i);
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
        Literal head=KAON2Manager.factory().literal(true,predicate2,variables);
        Literal body=KAON2Manager.factory().literal(true,predicate1,variables);
        rules.add(KAON2Manager.factory().rule(head,new Formula[] { body }));
    }

    /** Adds the constraints stating that inequality contradicts equality and reflexivity
      * to the given list of rules. */
    protected void addEqualityAxioms(List<Rule> rules) throws KAON2Exception {
        // :+ X!==Y, X==Y
        // :+ X!==X
        Variable[] swap=new Variable[] { KAON2Manager.factory().variable(""), KAON2Manager.factory().variable("") }; 
        Literal u1=KAON2Manager.factory().literal(true,KAON2Manager.factory().notEqual(),swap);
        Literal u2=KAON2Manager.factory().literal(true,PairPredicateAtom.pairPredicate,swap);
        Rule u=KAON2Manager.factory().rule(emptyLiterals,true,new Formula[] { u1, u2 });
        rules.add(u);
        Literal e=KAON2Manager.factory().literal(true,KAON2Manager.factory().notEqual(),swap[0],swap[0]);
        u=KAON2Manager.factory().rule(emptyLiterals,true,new Formula[] { e });
        rules.add(u);
    }

    /** Adds the rules implementing symmetry and transitivity of the pair predicate. */
    protected void addSymmetricTransitiveRules() {
        Variable variable0=KAON2Manager.factory().variable(""); 
        Variable variable1=KAON2Manager.factory().variable(""); 
        Variable variable2=KAON2Manager.factory().variable(""); 
        Literal literal1=KAON2Manager.factory().literal(true,PairPredicateAtom.pairPredicate,variable0,variable1); 
        Literal literal2=KAON2Manager.factory().literal(true,PairPredicateAtom.pairPredicate,variable1,variable0); 
        Literal literal12=KAON2Manager.factory().literal(true,PairPredicateAtom.pairPredicate,variable0,variable2); 
        Literal literal20=KAON2Manager.factory().literal(true,PairPredicateAtom.pairPredicate,variable1,variable2); 

        // X==Y :+ Y==X
        Rule rule=KAON2Manager.factory().rule(literal1,new Formula[] { literal2 });
        resultRules.add(rule);
        // X==Z :+ X==Y, Y==Z
        rule=KAON2Manager.factory().rule(literal12,new Formula[] { literal1, literal20 });
        resultRules.add(rule);
    }
    
    /** For every variable argument of the rule's head, adds a copy of the rule whose head has a fresh variable
      * at that position, bound to the original variable by an equality in the body. */
    protected void addSubstitutionRules(Rule rule) {
        Literal head=rule.getHeadLiteral(0);
        for (int i=0;i<head.getArity();i++) {
            Variable variable=head.getArgumentVariable(i);
            if (variable!=null) {
                Variable variable01=KAON2Manager.factory().variable(lookupStrings[0]+variable.getVariableName());
                Term[] arguments=head.getArguments();
                arguments[i]=variable01;
                Literal newHead=KAON2Manager.factory().literal(head.isPositive(),head.getPredicate(),arguments);
                Literal[] newArguments=new Literal[rule.getBodyLength()+1];
                for (int j=0;j<rule.getBodyLength();j++) {
                    newArguments[j]=rule.getBodyLiteral(j);
                    if (RuleSetEvaluation.stopFlag!=0)
                        break;
                }
                newArguments[rule.getBodyLength()]=KAON2Manager.factory().literal(true,PairPredicateAtom.pairPredicate,variable,variable01);
                Rule newRule=KAON2Manager.factory().rule(newHead,newArguments);
                resultRules.add(newRule);
            }
            if (RuleSetEvaluation.stopFlag!=0)
                break;
        }
    }
    
    /** Returns whether the signature contains an entry for the predicate. */
    protected boolean isDefined(Predicate predicate) throws KAON2Exception {
        return signature.findAtom(predicate)!=null;
    }

    /** Returns whether the signature's entry for the predicate is compiled. */
    protected boolean isFixedPredicate(Predicate predicate) throws KAON2Exception {
        PredicateSource atom=signature.findAtom(predicate);
        if (atom!=null)
            return atom.isCompiled();
        else
            return false;
    }
    
    /** Adds the {@link #uriPrefix} to the name of the predicate. The method recognises the kind of the predicate
      * and creates a predicate of the corresponding kind. */
    protected static Predicate withPrefix(Predicate predicate) {
        if (predicate instanceof PredicateSymbol)
            return KAON2Manager.factory().predicateSymbol(uriPrefix+((PredicateSymbol)predicate).getURI(),predicate.getArity());
        else if (predicate instanceof OWLClass)
            return KAON2Manager.factory().owlClass(uriPrefix+((OWLClass)predicate).getURI());
        else if (predicate instanceof ObjectProperty)
            return KAON2Manager.factory().objectProperty(uriPrefix+((ObjectProperty)predicate).getURI());
        else if (predicate instanceof DataProperty)
            return KAON2Manager.factory().dataProperty(uriPrefix+((DataProperty)predicate).getURI());
        else if (predicate instanceof Datatype) 
            return KAON2Manager.factory().datatype(uriPrefix+((Datatype)predicate).getURI(),((Datatype)predicate).getArity());
        else
            return KAON2Manager.factory().predicateSymbol(uriPrefix+predicate.toString(),predicate.getArity());
    }
}
