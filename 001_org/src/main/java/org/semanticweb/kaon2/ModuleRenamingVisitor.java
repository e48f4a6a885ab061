/*
 * Rewrites logic axioms so that literals and F-molecules whose module term equals fromModule get
 * toModule instead. It walks rules, query definitions, connectives, quantifiers and F-logic method
 * results recursively. Most visit methods return the object they were given when nothing beneath
 * it changed, and otherwise build a new one through KAON2Manager.factory() or a replace method, so
 * parents detect a change by comparing references. Callers go through transformAxiom, which skips
 * the walk when both module terms are equal. Loops over children stop after the current child
 * whenever the shared static flag AxiomAccessor.stopEarly is set, leaving later children unvisited
 * and unchanged.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.ClassicalNegation;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.DefaultNegation;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.QueryDefinition;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;

/**
 * Replaces a given module name in logic to another module name.
 * 
 */
class ModuleRenamingVisitor extends AbstractVisitor {
    /**
     * Module term to look for; a null value matches literals and F-molecules whose module is null,
     * because matching first compares by reference.
     */
    protected final Term fromModule;
    /**
     * Module term written into each matching literal or F-molecule.
     */
    protected final Term toModule;

    public ModuleRenamingVisitor(Term fromModule,
            Term toModule) {
        this.fromModule = fromModule;
        this.toModule = toModule;
    }

    /**
     * When from and to are equal, by reference or by equals, renaming would change nothing, so the
     * axiom is returned untouched; otherwise the axiom dispatches to the matching visit method and
     * the result is cast back to Axiom.
     */
    public Axiom transformAxiom(Axiom axiom) {
        if (fromModule == toModule || (fromModule != null && fromModule.equals(toModule))) {
            return axiom;
        }        
        return (Axiom)axiom.accept(this);
    }

    @Override
    public Object visit(QueryDefinition queryDefinition) {
        Formula formula = queryDefinition.getFormula();
        Formula transformed = (Formula)formula.accept(this);
        // Only the formula is visited; the distinguished variables are reused as they are.
        if (formula != transformed) {
            return KAON2Manager.factory().queryDefinition(transformed, queryDefinition.getDistinguishedVariables());
        }
        return queryDefinition;
    }
    
    @Override
    public Object visit(Literal literal) {
        Term moduleName = literal.getModule();
        // Same equality test as transformAxiom: with fromModule null, a literal without a module
        // matches; with fromModule m, a literal whose module equals m is rebuilt with toModule
        // through replaceModule.
        if (fromModule == moduleName || (fromModule != null && fromModule.equals(moduleName))) {
            return literal.replaceModule(toModule);
        }
        return literal;
    }

    @Override
    public Object visit(Rule rule) {
        // head stays null until the first changed head formula; only then is the array fetched
        // from the rule and patched at position c, so an untouched rule never fetches it.
        Formula[] head = null;
        for (int c = 0; c < rule.getHeadLength(); c++) {
            Formula oldHeadAtom = rule.getHeadFormula(c);
            Formula newHeadAtom = (Formula) oldHeadAtom.accept(this);
            if (oldHeadAtom != newHeadAtom) {
                if (head == null)
                    head = rule.getHeadFormulae();
                head[c] = newHeadAtom;
            }
            // When the shared flag is set, the remaining head formulas stay unvisited and
            // unchanged.
            if (AxiomAccessor.stopEarly) break;
        }

        Formula[] body = null;
        for (int c = 0; c < rule.getBodyLength(); c++) {
            Formula oldBodyAtom = rule.getBodyFormula(c);
            Formula newBodyAtom = (Formula) oldBodyAtom.accept(this);
            if (oldBodyAtom != newBodyAtom) {
                if (body == null)
                    body = rule.getBodyFormulae();
                body[c] = newBodyAtom;
            }
            if (AxiomAccessor.stopEarly) break;
        }

        // A side with no change is passed as null; when neither side changed, the original rule is
        // returned so callers see the same reference.
        if (head != null || body != null) {
            return rule.replaceHeadOrBody(head, body);
        }
        return rule;
    }

    @Override
    public Object visit(Conjunction conjunction) {
        Formula[] newConjuncts = null;
        // The counter supplies the position that the for-each loop lacks, and the array filled by
        // toArray keeps unchanged conjuncts in place: for conjuncts A, B, C with only B renamed,
        // the new conjunction is A, B', C.
        int conjunctCounter = 0;
        for (Formula conjunctFormula : conjunction.getConjuncts()) {
            Formula newConjunctFormula = (Formula) conjunctFormula.accept(this);
            if (conjunctFormula != newConjunctFormula) {
                if (newConjuncts == null) {
                    newConjuncts = new Formula[conjunction.getConjuncts().size()];
                    conjunction.getConjuncts().toArray(newConjuncts);
                }
                newConjuncts[conjunctCounter] = newConjunctFormula;
            }
            conjunctCounter++;
            if (AxiomAccessor.stopEarly) break;
        }

        if (newConjuncts != null) {
            return KAON2Manager.factory().conjunction(newConjuncts);
        } else {
            return conjunction;
        }
    }
    
    @Override
    public Object visit(org.semanticweb.kaon2.api.logic.Disjunction disj) {
        // Same copy-on-first-change scheme as the conjunction case, built with the factory's
        // disjunction.
        Formula[] newDisjuncts = null;
        int disjunctCounter = 0;
        for (Formula disjunctFormula : disj.getDisjuncts()) {
            Formula newDisjunctFormula = (Formula) disjunctFormula.accept(this);
            if (disjunctFormula != newDisjunctFormula) {
                if (newDisjuncts == null) {
                    newDisjuncts = new Formula[disj.getDisjuncts().size()];
                    disj.getDisjuncts().toArray(newDisjuncts);
                }
                newDisjuncts[disjunctCounter] = newDisjunctFormula;
            }
            disjunctCounter++;
            if (AxiomAccessor.stopEarly) break;
        }

        if (newDisjuncts != null) {
            return KAON2Manager.factory().disjunction(newDisjuncts);
        } else {
            return disj;
        }
    }
    
    @Override
    public Object visit(ClassicalNegation classicalNegation) {
        // Rebuilt through the factory only when the inner formula comes back as a different
        // object; the default negation and quantifier cases below follow the same rule and keep
        // their bound variables.
        Formula oldFormula = classicalNegation.getFormula();
        Formula newFormula = (Formula) oldFormula.accept(this);
        if (oldFormula != newFormula)
            return KAON2Manager.factory().classicalNegation(newFormula);
        return classicalNegation;
    }

    @Override
    public Object visit(DefaultNegation defaultNegation) {
        Formula oldFormula = defaultNegation.getFormula();
        Formula newFormula = (Formula) oldFormula.accept(this);
        if (oldFormula != newFormula)
            return KAON2Manager.factory().defaultNegation(newFormula);
        return defaultNegation;
    }

    @Override
    public Object visit(Forall forall) {
        Formula oldFormula = forall.getFormula();
        Formula newFormula = (Formula) oldFormula.accept(this);
        if (oldFormula != newFormula)
            return KAON2Manager.factory().forall(forall.getBoundVariables(), newFormula);
        return forall;
    }

    @Override
    public Object visit(org.semanticweb.kaon2.api.logic.Exists exists) {
        Formula oldFormula = exists.getFormula();
        Formula newFormula = (Formula) oldFormula.accept(this);
        if (oldFormula != newFormula)
            return KAON2Manager.factory().exists(exists.getBoundVariables(), newFormula);
        return exists;
    }

    @Override
    public Object visit(org.semanticweb.kaon2.api.logic.Implication implication) {
        // Both sides are always visited before the check, so a rename in either one rebuilds the
        // implication from both new parts.
        Formula oldAntecedent = implication.getAntecedent();
        Formula newAntecedent = (Formula) oldAntecedent.accept(this);
        Formula oldConsequent = implication.getConsequent();
        Formula newConsequent = (Formula) oldConsequent.accept(this);
        if (oldAntecedent != newAntecedent || oldConsequent != newConsequent)
            return KAON2Manager.factory().implication(newAntecedent, newConsequent);
        return implication;    
    }
    
    @Override
    public Object visit(org.semanticweb.kaon2.api.logic.Equivalence equivalence) {
        // Handled like an implication: both formulas are visited before any rebuild.
        Formula oldConjunct1 = equivalence.getFormula1();
        Formula newConjunct1 = (Formula) oldConjunct1.accept(this);
        Formula oldConjunct2 = equivalence.getFormula2();
        Formula newConjunct2 = (Formula) oldConjunct2.accept(this);
        if (oldConjunct1 != newConjunct1 || oldConjunct2 != newConjunct2)
            return KAON2Manager.factory().equivalence(newConjunct1, newConjunct2);
        return equivalence;
    }
    
    @Override
    public Object visit(FMolecule fmolecule) {
        // The molecule's own module is renamed first, keeping its object, instance-of and
        // subclass-of terms, so the method-call loop below works on the renamed molecule.
        Term moduleName = fmolecule.getModule();
        if (fromModule == moduleName || (fromModule != null && fromModule.equals(moduleName))) {
            fmolecule = fmolecule.replaceTerms(toModule,
                                                         fmolecule.getObject(),
                                                         fmolecule.getInstanceOf(),
                                                         fmolecule.getSubClassOf());
        }
        
        // Method calls follow the copy-on-first-change scheme; newMethodCalls stays null when no
        // call changed.
        FMethodCall[] newMethodCalls = null;
        for (int c = 0; c < fmolecule.getNumberOfMethodCalls(); c++) {
            FMethodCall oldMethodCall = fmolecule.getMethodCall(c);
            FMethodCall transformedMethodCall = (FMethodCall)oldMethodCall.accept(this);
            if (oldMethodCall != transformedMethodCall) {
                if (newMethodCalls == null) {
                    newMethodCalls = fmolecule.getMethodCalls();
                }
                newMethodCalls[c] = transformedMethodCall;
            }
            if (AxiomAccessor.stopEarly) break;
        }
        // Unlike the other cases, the result is always whatever replaceMethodCalls returns, and it
        // receives null when no call changed.
        return fmolecule.replaceMethodCalls(newMethodCalls);
    }

    @Override
    public Object visit(FMethodCall methodCall) {
        Object[] newResults = null;
        // Only result slots for which getResultFMolecule returns a molecule are visited; slots
        // where it returns null are left as they are.
        for (int c = 0; c < methodCall.getNumberOfResults(); c++) {
            FMolecule oldFMolecule = methodCall.getResultFMolecule(c);
            if (oldFMolecule != null) {
                FMolecule transformedResultFMolecule = (FMolecule)oldFMolecule.accept(this);
                if (oldFMolecule != transformedResultFMolecule) {
                    if (newResults == null) {
                        newResults = methodCall.getResults();
                    }
                    newResults[c] = transformedResultFMolecule;
                }
            }
            if (AxiomAccessor.stopEarly) break;
        }
        // The call is always rebuilt through replaceParts with its own name and type, null in the
        // second position, and either the patched results array or null when no result changed.
        return methodCall.replaceParts(methodCall.getMethodName(),
                                       null,
                                       methodCall.getType(),
                                       newResults);
    }

}
