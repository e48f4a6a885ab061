/*
 * Walks a formula tree and fills in a default module term wherever a literal over a
 * PredicateSymbol, or an F-molecule, has none, rebuilding only the nodes whose subtree changed.
 * Each visit returns its input object when no child changed, so callers use identity (==) to tell
 * whether anything was rewritten. An array of children is taken only at the first changed child,
 * and later changed slots are overwritten in it. The static AxiomProcessor.reverting flag is read
 * during the walk: while it is set, each loop over children stops after the first child.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.ClassicalNegation;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.DefaultNegation;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;
import org.semanticweb.kaon2.api.logic.QueryDefinition;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

class ModuleAssigner extends AbstractVisitor {

	/////////////////////////////////////////////////////////////////////////////////////////
	// Variables
	/////////////////////////////////////////////////////////////////////////////////////////
	
	protected final Term defaultModule;
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	/////////////////////////////////////////////////////////////////////////////////////////
	
	public ModuleAssigner(Term defaultModule) {
		// The term placed into every literal and F-molecule that has no module of its own.
		this.defaultModule=defaultModule;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	/////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Object visit(QueryDefinition queryDefinition) {
		// Only the inner formula is rewritten and the distinguished variables are carried over as
		// they are; the original definition is returned when the formula comes back identical.
		Formula formula=(Formula)queryDefinition.getFormula().accept(this);
		if (formula==queryDefinition.getFormula())
			return queryDefinition;
		else
			return KAON2Manager.factory().queryDefinition(formula,queryDefinition.getDistinguishedVariables());
	}
	
	@Override
	public Object visit(Literal literal) {
		// Literals that already have a module, or whose predicate is not a PredicateSymbol, come
		// back unchanged; for example p(X) with a null module becomes p(X) carrying defaultModule.
		if (literal.getModule()==null && literal.getPredicate() instanceof PredicateSymbol) 
			return literal.replaceModule(defaultModule);
		else
			return literal;
	}

	@Override
	public Object visit(Rule rule) {
		// The flag is read once here, so the head and body loops see the same value even if it
		// changes during nested visits.
		boolean reverting=AxiomProcessor.reverting;
		Formula[] head=null;
		for (int index=0;index<rule.getHeadLength();index++) {
			Formula original=rule.getHeadFormula(index);
            Formula result=(Formula)original.accept(this);
            // head stays null until some formula changes, so an unchanged rule allocates nothing,
            // and replaceHeadOrBody gets null for any side that did not change.
            if (original!=result) {
            	if (head==null)
            		head=rule.getHeadFormulae();
            	head[index]=result;
            }
			if (reverting) break;
		}
		Formula[] body=null;
		for (int index=0;index<rule.getBodyLength();index++) {
			Formula original=rule.getBodyFormula(index);
            Formula result=(Formula)original.accept(this);
			if (original!=result) {
				if (body==null)
					body=rule.getBodyFormulae();
				body[index]=result;
			}
			if (reverting) break;
		}
		// Returning the same Rule object is how the caller learns that nothing was rewritten.
		if (head==null && body==null)
			return rule;
		else
			return rule.replaceHeadOrBody(head,body);
	}
	
	@Override
	public Object visit(Conjunction conjunction) {
		Formula[] conjuncts=null;
		int index=0;
		for (Formula child : conjunction.getConjuncts()) {
            Formula result=(Formula)child.accept(this);
			if (child!=result) {
				if (conjuncts==null) {
					// The copy is made at the first changed conjunct and is pre-filled with all
					// originals, so earlier unchanged slots are already right; index tracks the
					// position because the loop walks the collection, not an array.
					conjuncts=new Formula[conjunction.getConjuncts().size()];
					conjunction.getConjuncts().toArray(conjuncts);
				}
				conjuncts[index]=result;
			}
			index++;
            // With reverting set only the first conjunct is visited and the rest are kept as they
            // were.
            if (AxiomProcessor.reverting) break;
		}
		if (conjuncts!=null)
			return KAON2Manager.factory().conjunction(conjuncts);
		else
			return conjunction;
	}

	@Override
	public Object visit(Disjunction disjunction) {
		Formula[] disjuncts=null;
		int index=0;
		for (Formula child : disjunction.getDisjuncts()) {
            Formula result=(Formula)child.accept(this);
			if (child!=result) {
				if (disjuncts==null) {
					disjuncts=new Formula[disjunction.getDisjuncts().size()];
					disjunction.getDisjuncts().toArray(disjuncts);
				}
				disjuncts[index]=result;
			}
			index++;
            // Same lazy copy and early stop as for conjunctions.
            if (AxiomProcessor.reverting) break;
		}
		if (disjuncts!=null)
			return KAON2Manager.factory().disjunction(disjuncts);
		else
			return disjunction;
	}

	@Override
	public Object visit(ClassicalNegation negation) {
		// A new negation is built through the factory only when the inner formula changed.
		Formula formula=(Formula)negation.getFormula().accept(this);
		if (formula==negation.getFormula())
			return negation;
			else
				return KAON2Manager.factory().classicalNegation(formula);
	}

	@Override
	public Object visit(DefaultNegation negation) {
		Formula formula=(Formula)negation.getFormula().accept(this);
		if (formula==negation.getFormula())
			return negation;
			else
				return KAON2Manager.factory().defaultNegation(formula);
	}
	
	@Override
	public Object visit(Forall forall) {
		// The body is visited before the bound variables. Changed variables give a new quantifier
		// with the new array and body; a changed body alone gives one with the old variable
		// collection; otherwise forall itself is returned.
		Formula formula=(Formula)forall.getFormula().accept(this);
		Variable[] variables=null;
		int index=0;
		for (Variable var : forall.getBoundVariables()) {
			Variable result=(Variable)var.accept(this);
			if (var!=result) {
				if (variables==null) {
					variables=new Variable[forall.getBoundVariables().size()];
					forall.getBoundVariables().toArray(variables);
				}
				variables[index]=result;
			}
			index++;
			if (AxiomProcessor.reverting) break;
		}
		if (variables!=null)
			return KAON2Manager.factory().forall(variables,formula);
		else
			if (formula!=forall.getFormula())
				return KAON2Manager.factory().forall(forall.getBoundVariables(),formula);
			else
				return forall;
	}

	@Override
	public Object visit(Exists exists) {
		// Mirrors the Forall case.
		Formula formula=(Formula)exists.getFormula().accept(this);
		Variable[] variables=null;
		int index=0;
		for (Variable var : exists.getBoundVariables()) {
			Variable result=(Variable)var.accept(this);
			if (var!=result) {
				if (variables==null) {
					variables=new Variable[exists.getBoundVariables().size()];
					exists.getBoundVariables().toArray(variables);
				}
				variables[index]=result;
			}
			index++;
			if (AxiomProcessor.reverting) break;
		}
		if (variables!=null)
			return KAON2Manager.factory().exists(variables,formula);
		else
			if (formula!=exists.getFormula())
				return KAON2Manager.factory().exists(exists.getBoundVariables(),formula);
			else
				return exists;
	}

	@Override
	public Object visit(Implication implication) {
		Formula child1=implication.getAntecedent();
		Formula result1=(Formula)child1.accept(this);
		Formula child2=implication.getConsequent();
		Formula result2=(Formula)child2.accept(this);
		// Both sides are always visited, with no reverting check, and a new implication is built
		// if either side changed.
		if (child1==result1 && child2==result2)
			return implication;
		else
			return KAON2Manager.factory().implication(result1,result2);
	}

	@Override
	public Object visit(Equivalence equivalence) {
		Formula child1=equivalence.getFormula1();
		Formula result1=(Formula)child1.accept(this);
		Formula child2=equivalence.getFormula2();
		Formula result2=(Formula)child2.accept(this);
		if (child1==result1 && child2==result2)
			return equivalence;
		else
			return KAON2Manager.factory().equivalence(result1,result2);
	}

	@Override
	public Object visit(FMolecule fmolecule) {
		FMethodCall[] methodCalls=null;
		for (int index=0;index<fmolecule.getNumberOfMethodCalls();index++) {
			FMethodCall original=fmolecule.getMethodCall(index);
            FMethodCall result=(FMethodCall)original.accept(this);
            if (original!=result) {
            	if (methodCalls==null)
            		methodCalls=fmolecule.getMethodCalls();
            	methodCalls[index]=result;
            }
			if (AxiomProcessor.reverting) break;
		}
		// With no changed method call, a molecule lacking a module still gets defaultModule
		// through replaceTerms, keeping its object, instanceOf and subClassOf terms; one that
		// already has a module is returned as is.
		if (methodCalls==null)
			if (fmolecule.getModule()==null)
				return fmolecule.replaceTerms(defaultModule,fmolecule.getObject(),fmolecule.getInstanceOf(),fmolecule.getSubClassOf());
			else
				return fmolecule;
		else {
			Term module=fmolecule.getModule();
			if (module==null) module=defaultModule;
			// subClassOf is tested before instanceOf, so a molecule that has both is rebuilt as a
			// subclass molecule and its instanceOf term is not passed on.
			if (fmolecule.getSubClassOf()!=null)
				return KAON2Manager.factory().fmoleculeSubClassOf(module,fmolecule.getObject(),fmolecule.getSubClassOf(),methodCalls);
			else if (fmolecule.getInstanceOf()!=null)
				return KAON2Manager.factory().fmoleculeInstanceOf(module,fmolecule.getObject(),fmolecule.getInstanceOf(),methodCalls);
			else
				return KAON2Manager.factory().fmolecule(module,fmolecule.getObject(),methodCalls);
		}
	}
	
	@Override
	public Object visit(FMethodCall methodCall) {
		Object[] results=null;
		for (int index=0;index<methodCall.getNumberOfResults();index++) {
			FMolecule original=methodCall.getResultFMolecule(index);
			// Result slots for which getResultFMolecule returns null are not visited and stay as
			// they are in the results array.
			if (original!=null) {
            	FMolecule result=(FMolecule)original.accept(this);
            	if (original!=result) {
            		if (results==null)
            			results=methodCall.getResults();
            		results[index]=result;
            	}
			}
			if (AxiomProcessor.reverting) break;
		}
		// When any result changed, the call is rebuilt through replaceParts with the same method
		// name and type.
		if (results==null) return methodCall;
		else return methodCall.replaceParts(methodCall.getMethodName(),null,methodCall.getType(),results);
	}
}
