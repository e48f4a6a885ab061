/*
 * Translates a mixed collection of OWL axioms and rules into Horn-clause rules. rewrite splits the
 * input into general axioms, individual-membership axioms and rules. It then normalises the rules,
 * names complex class assertions and adds transitivity rules, all of which feed extra axioms or
 * rules into the general set before translation. The translated clauses are either saturated
 * through a ReasoningRun or passed straight to a TermTranslator. The DL-safe variant also
 * translates membership axioms afterwards and appends safety facts built from the named
 * individuals found in the output rules.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.OWLAxiom;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.extensionapi.rewriter.Rewriter;
import org.semanticweb.kaon2.extensionapi.rewriter.RewriterContext;

/**
 * Rewrites OWL axioms and rules into a set of rules.
 */
public class AxiomRewriter implements Rewriter<Axiom,Rule> {

    /**
     * Used as URI prefixes by collectSymbols and addSafetyRules; the third entry is the message of
     * the exception thrown for unsupported axiom types in rewrite.
     */
    private static final String STRINGS[]={
        decode(""),
        decode(""),
        decode("")};
	
    /**
     * Zero-length body shared by every fact built in addSafetyRules.
     */
    protected static final Literal EMPTY_LITERALS[]=new Literal[0];

    /**
     * The two instances differ only in dlSafe. When it is set, rewrite also translates membership
     * axioms after saturation and appends safety facts.
     */
    public static final Rewriter<Axiom,Rule> FULL_REWRITER=new AxiomRewriter(true);
    public static final Rewriter<Axiom,Rule> BASIC_REWRITER=new AxiomRewriter(false);
    
    protected final boolean dlSafe;
    
    /**
     * Protected, so instances come from the two constants or from subclasses.
     */
    protected AxiomRewriter(boolean dlSafe) {
    	this.dlSafe=dlSafe;
    }

    /**
     * XOR-decodes an encoded string constant.
     */
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5. For example, index 7
        // gives 7%5=2 and uses the case 2 key; the cycle restarts every five characters.
        char chars[]=encoded.toCharArray();
        for (int i=0;i<chars.length;i++) {
            int key;
            switch (i%5) {
                case 0:
                    key=89;
                    break;
                case 1:
                    key=71;
                    break;
                case 2:
                    key=122;
                    break;
                case 3:
                    key=88;
                    break;
                default:
                    key=39;
                    break;
            }
            chars[i]=(char)(chars[i]^key);
        }
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }
    
    /**
     * Translate a set of axioms into Horn clause rules.
     * 
     * @param context the rewriting context, including a controller and an index
     * @param axioms a set of axioms to be translated
     * @return a set of Horn clause rules
     */
    public Collection<Rule> rewrite(RewriterContext context,Collection<Axiom> axioms) throws KAON2Exception, InterruptedException {
        // Both casts throw ClassCastException unless the context is an OntologyRewriterContext.
        Controller controller=((OntologyRewriterContext)context).getController();
        OntologyIndex index=((OntologyRewriterContext)context).getOntologyIndex();

        Collection<Axiom> mainAxioms=new OrderedSet<Axiom>();
        Collection<Axiom> individualAxioms=new OrderedSet<Axiom>();
        Collection<Rule> rules=new OrderedSet<Rule>();
        // Anything that is neither an OWLAxiom nor a Rule aborts the whole rewrite with a
        // KAON2Exception.
        for (Axiom axiom : axioms) {
            if (axiom instanceof OWLAxiom) {
                if (OntologyIndex.isMemberAxiom(axiom))
                    individualAxioms.add(axiom);
                else
                    mainAxioms.add(axiom);
            }
            else if (axiom instanceof Rule)
                rules.add((Rule)axiom);
            else
                throw new KAON2Exception(STRINGS[2]);
        }
        // These three steps must run before processAxioms: the first two add subClassOf axioms to
        // mainAxioms, and the third reads mainAxioms, including those additions, to emit
        // transitivity rules.
        normalizeRules(controller,mainAxioms,rules);
        rewriteClassMembers(controller,mainAxioms,individualAxioms);
        addTransitivityRules(mainAxioms,rules);

        PropertyGraph propertyGraph=new PropertyGraph();
        List<Clause2> clauses=new ArrayList<Clause2>();
        DescriptionRegistry descRegistry=new DescriptionRegistry("");
        RewriteState state=new RewriteState();
        ClauseBuilder clauseBuilder=new ClauseBuilder();
        // The collector appends translated clauses to the clauses list; that list is read by both
        // branches below and later cleared for reuse.
        ClauseCollector clauseCollector=new ClauseCollector(this,index,clauses);
        RuleSink tracer=new RuleSink(index.getIndex(),clauseBuilder,propertyGraph,state,clauseCollector);
        
        AxiomProcessor axiomTranslator=new AxiomProcessor(controller,index.getIndex(),descRegistry,propertyGraph,index.propertyMap,tracer,clauseCollector);
        // Translation updates state; needsSaturation, isDlSafe, keepsPlain and traceSink are all
        // read from it afterwards.
        axiomTranslator.processAxioms(mainAxioms,true);
        if (index.hasIndividuals) 
            ConstantResolver.INSTANCE.resolve(state.traceSink(),index.getIndex(),clauseBuilder,clauseCollector);
        
        TermTranslator ruleTranslator;
        // When saturation is needed, clauses are first closed under inference in a ClauseIndex.
        // Otherwise each collected clause goes straight to the translator.
        if (state.needsSaturation()) {
	        ClauseIndex clausifiedKB=new ClauseIndex(index.getIndex(),clauseBuilder);
	        axiomTranslator.exportTo(clausifiedKB.getNodeStore());
	        
	        // add clauses to the agenda
	        Agenda clauseAgenda=new AgendaImpl();
	        for (Clause2 clause : clauses)
	            clauseAgenda.push(clause);
	
            ReasoningRun reasoningRun=new ReasoningRun(
                controller,
                index.getIndex(),
                ClauseIndex.forPredicates(index.predicateFilter),
                ClauseIndex.forConstants(index.constantFilter),
                index.options,
                clauseAgenda,
                clausifiedKB,
                index.settings);
	        
	        // saturate the index
	        reasoningRun.saturate();
            // An empty-bodied clause after saturation means the knowledge base is contradictory,
            // so no rules are returned.
            if (clausifiedKB.hasEmptyBody()) 
                throw new UnsatisfiableException();
	
	        ruleTranslator=new TermTranslator(controller,index.getIndex(),state.isDlSafe(),state.keepsPlain());
	        ruleTranslator.addIndex(clausifiedKB);
        }
        else {
	        ruleTranslator=new TermTranslator(controller,index.getIndex(),state.isDlSafe(),state.keepsPlain());
	        for (Clause2 clause : clauses)
	            ruleTranslator.addRule(clause);
        }

        // Membership axioms are translated only here and only for the DL-safe rewriter. Clearing
        // first keeps the main clauses, already handed to the translator, from being added twice;
        // these clauses skip saturation.
        if (dlSafe) {
            clauses.clear();
            axiomTranslator.processAxioms(individualAxioms,true);
            for (Clause2 clause : clauses)
                ruleTranslator.addRule(clause);
        }

        Collection<Rule> result=ruleTranslator.getRules();
        // Original rules bypass clause translation and are appended at the end, as DL-safe
        // versions when translation reported DL-safety.
        if (state.isDlSafe()) {
            // add the DL-safe version of every rule to the output
            for (Rule rule : rules)
                result.add(rule.getDLSafeVersion());
        }
        else
            result.addAll(rules);
        // Runs last so it sees every individual in the final rule set, including the rules
        // appended just above.
        if (dlSafe) {
        	addSafetyRules(result);
        }
        if (index.hasIndividuals)
            ConstantResolver.INSTANCE.resolve(state.traceSink(),result);
        return result;
    }

    /**
     * Normalize a set of rules and remove those whose normalization yields no rule.
     * 
     * @param axioms a set of axioms to be processed
     * @param rules a set of rules to be processed
     */
    protected static void normalizeRules(Controller controller,Collection<Axiom> axioms,Collection<Rule> rules) throws InterruptedException {
        // Replacements are buffered because adding to rules while iterating it would break the
        // iterator.
        Collection<Rule> moreRules=new ArrayList<Rule>();
        for (Iterator<Rule> iterator=rules.iterator();iterator.hasNext();) {
            Rule rule=iterator.next();
            // normalize may return null, in which case the original rule is dropped without a
            // replacement.
            Rule newRule=rule.normalize();
            if (newRule!=null)
                newRule=rewriteComplexPredicates(newRule,axioms);
            // Identity comparison: a rule that both steps return unchanged stays in place.
            // Otherwise the old rule is removed and any non-null replacement is added after the
            // loop.
            if (rule!=newRule) {
                iterator.remove();
                if (newRule!=null)
                    moreRules.add(newRule);
            }
            controller.checkInterrupted();
        }
        rules.addAll(moreRules);
    }
    
    /**
     * Rewrite class(object) axioms into subClassOf axioms and concept 
     * name literal membership axioms.
     */
    protected static void rewriteClassMembers(Controller controller,Collection<Axiom> axioms,Collection<Axiom> members) throws InterruptedException {
        // Buffered for the same reason as moreRules: members is being iterated.
        Collection<Axiom> newMembers=new ArrayList<Axiom>();
        for (Iterator<Axiom> iterator=members.iterator();iterator.hasNext();) {
            Axiom axiom=iterator.next();
            if (axiom instanceof ClassMember) {
                ClassMember clAxiom=(ClassMember)axiom;
                Description description=clAxiom.getDescription();
                // Assertions of a named class are kept as they are. For a complex description D
                // and individual a, the assertion is replaced by subClassOf(N,D) in axioms and
                // classMember(N,a) in members, where N comes from ConceptNamer.
                if (!(description instanceof OWLClass)) {
                    iterator.remove();
                    ConceptNamer conceptName=ConceptNamer.nameFor(description);
                    axioms.add(KAON2Manager.factory().subClassOf(conceptName,description));
                    newMembers.add(KAON2Manager.factory().classMember(conceptName,clAxiom.getIndividual()));
                }
            }
            controller.checkInterrupted();
        }
        members.addAll(newMembers);
    }

    /**
     * Replace complex class predicates in a rule with fresh class names and
     * add the subclass axioms that relate them.
     * 
     * @param rule the input rule
     * @param axioms a collection of axioms that is being processed
     * @return the modified rule that does not contain complex predicates
     */
    protected static Rule rewriteComplexPredicates(Rule rule,Collection<Axiom> axioms) {
        // The head and body arrays are fetched only when a complex predicate is found. A null
        // array is passed to replaceHeadOrBody for a side with no replacements.
        Formula newHead[]=null;
        for (int formulaIdx=0;formulaIdx<rule.getHeadLength();formulaIdx++) {
            Formula formula=rule.getHeadFormula(formulaIdx);
            Description newPredicate=null;
            if (formula instanceof Literal) {
                Literal literal=((Literal)formula);
                Predicate predicate=literal.getPredicate();
                if (predicate instanceof Description && !(predicate instanceof OWLClass))
                    newPredicate=(Description)predicate;
                if (newPredicate!=null) {
                    if (newHead==null)
                        newHead=rule.getHeadFormulae();
                    ConceptNamer conceptName=ConceptNamer.nameFor(newPredicate);
                    newHead[formulaIdx]=literal.replacePredicate(conceptName);
                    // In the head, the fresh name must imply the description, so N is made a
                    // subclass of it.
                    axioms.add(KAON2Manager.factory().subClassOf(conceptName,newPredicate));
                }
            }
        }
        Formula newBody[]=null;
        for (int formulaIdx=0;formulaIdx<rule.getBodyLength();formulaIdx++) {
            Formula formula=rule.getBodyFormula(formulaIdx);
            Description newPredicate=null;
            if (formula instanceof Literal) {
                Literal literal=((Literal)formula);
                Predicate predicate=literal.getPredicate();
                if (predicate instanceof Description && !(predicate instanceof OWLClass))
                        newPredicate=(Description)predicate;
                if (newPredicate!=null) {
                    if (newBody==null)
                        newBody=rule.getBodyFormulae();
                    ConceptNamer conceptName=ConceptNamer.nameFor(newPredicate); 
                    newBody[formulaIdx]=literal.replacePredicate(conceptName);
                    // In the body the direction is reversed: the description implies N, so
                    // anything matching the description also fires the rule.
                    axioms.add(KAON2Manager.factory().subClassOf((Description)predicate,conceptName));
                }
            }
        }
        // normalizeRules compares the returned rule by identity with its input to decide whether
        // the rule was changed.
        return rule.replaceHeadOrBody(newHead,newBody);
    }
    
    /**
     * Process collected transitive properties and add rules that capture their semantics.
     *
     * @param axioms an ordered set of axioms
     */
    protected static void addTransitivityRules(Collection<Axiom> axioms,Collection<Rule> rules) {
        // Also sees subClassOf axioms added by the earlier rewriting steps, though only
        // ObjectPropertyAttribute axioms are acted on.
        for (Axiom axiom : axioms)
            if (axiom instanceof ObjectPropertyAttribute) {
                ObjectPropertyAttribute attribute=(ObjectPropertyAttribute)axiom;
                // attribute 4 marks a transitive property
                if (attribute.getAttribute() == 4) { 
                    ObjectProperty objectProperty=attribute.getObjectProperty();
                    Variable x=KAON2Manager.factory().variable(""); 
                    Variable y=KAON2Manager.factory().variable("");
                    Variable z=KAON2Manager.factory().variable("");
                    // Builds P(x,z) :- P(x,y), P(y,z) for the transitive property P.
                    rules.add(
                        KAON2Manager.factory().rule(
                            KAON2Manager.factory().literal(true,objectProperty,x,z),
                            new Formula[] {KAON2Manager.factory().literal(true,objectProperty,x,y),KAON2Manager.factory().literal(true,objectProperty,y,z)}));
                }
            }
    }

    /**
     * Add safety facts for the named individuals occurring in the given rules.
     *
     * @param rules a set of rules
     */
    protected static void addSafetyRules(Collection<Rule> rules) throws KAON2Exception, InterruptedException {
        Set<PredicateSymbol> predicateSymbols=new OrderedSet<PredicateSymbol>();
        Set<Individual> individuals=new OrderedSet<Individual>();

        // Set when any head or body literal uses the HU predicate, as reported by collectSymbols.
        boolean usesAnonymousIndividuals=false;
        for (Rule rule : rules) {
            for (int i=0;i<rule.getHeadLength();i++)
                if (collectSymbols(rule.getHeadLiteral(i),predicateSymbols,individuals)==true) 
                    usesAnonymousIndividuals=true;
            for (int i=0;i<rule.getBodyLength();i++)
                if (collectSymbols(rule.getBodyLiteral(i),predicateSymbols,individuals)==true) 
                    usesAnonymousIndividuals=true;
        }
        
        if (individuals.isEmpty()) return;  // if there are no named individuals, nothing to do here
        if (!usesAnonymousIndividuals && predicateSymbols.isEmpty()) return;  // nothing would be produced
               
        // Three parallel arrays indexed in the iteration order of predicateSymbols.
        PredicateSymbol dlPredicates[]=new PredicateSymbol[predicateSymbols.size()];
        int dlPredicateNums[]=new int[predicateSymbols.size()];
        boolean restrictConstants[]=new boolean[predicateSymbols.size()];
        int idx=0;
        for (PredicateSymbol predicate : predicateSymbols) {
            String uri=predicate.getURI();
            dlPredicates[idx]=predicate;
            // The URI text after the first prefix plus one more character is parsed as an integer.
            // Integer.parseInt throws NumberFormatException if that text is not numeric.
            dlPredicateNums[idx]=Integer.parseInt(uri.substring(STRINGS[0].length()+1));
            // Dummy constants get an HU fact only for predicates carrying the first prefix, and
            // only when HU is used somewhere.
            restrictConstants[idx]=(usesAnonymousIndividuals && uri.startsWith(STRINGS[0]));
            idx++;
        }

        // Each individual yields an HU fact if HU is used, plus one pred(individual,dummy) fact
        // per collected predicate, plus HU(dummy) for restricted ones. For example, 2 individuals,
        // 3 predicates, HU in use and 1 restricted predicate give 1+3+1=5 facts each, 10 in total.
        for (Individual individual : individuals) {
        	if (usesAnonymousIndividuals)
                rules.add(
                    KAON2Manager.factory().rule(
                        KAON2Manager.factory().literal(true,KAON2Manager.factory().hu(),individual),
                        EMPTY_LITERALS));
            for (int i=0;i<dlPredicates.length;i++) {
                // Each dummy constant wraps the predicate's parsed number together with the
                // individual.
                Constant dummy=KAON2Manager.factory().constant(new IndividualBinding(dlPredicateNums[i],individual));
                rules.add(
                    KAON2Manager.factory().rule(
                        KAON2Manager.factory().literal(true,dlPredicates[i],individual,dummy),
                        EMPTY_LITERALS));
                if (restrictConstants[i])
                	rules.add(
                        KAON2Manager.factory().rule(
                            KAON2Manager.factory().literal(true,KAON2Manager.factory().hu(),dummy),
                            EMPTY_LITERALS));
            }
        }
    }
    
    /**
     * Collect predicate symbols and individuals from this literal and return whether its predicate is the HU predicate.
     * @param literal the literal to scan
     * @param predicateSymbols a set that collects the matching predicate symbols of the literal
     * @param individuals a set that collects the individuals occurring as constants in the literal
     * @return true if the predicate of the literal is the HU predicate, false otherwise
     */
    protected static boolean collectSymbols(Literal literal,Set<PredicateSymbol> predicateSymbols,Set<Individual> individuals) {
        // Individuals are collected from the literal's arguments whatever its predicate is,
        // including HU literals.
        for (int arg=0;arg<literal.getArity();arg++) {
            Term term=literal.getArgument(arg);
            if (term instanceof Constant) {
                Object object=((Constant)term).getValue();
                if (object instanceof Individual)
                    individuals.add((Individual)object);
            }
        }
        Predicate predicate=literal.getPredicate();
        // Checked before the PredicateSymbol branch, so an HU literal never adds its predicate to
        // predicateSymbols.
        if (KAON2Manager.factory().hu().equals(predicate))
            return true;
        else if (predicate instanceof PredicateSymbol) {
            PredicateSymbol symbol=(PredicateSymbol)predicate;
            String uri=symbol.getURI();
            // Only symbols with either of the first two prefixes are collected. Every other
            // predicate contributes nothing except its individuals.
            if (uri.startsWith(STRINGS[0]) || uri.startsWith(STRINGS[1]))
                predicateSymbols.add(symbol);
            return false;
        }
        else
            return false;
    }
}
