/*
 * Provides one shared factory that builds logic terms, formulas, rules, F-logic molecules, OWL
 * entities, descriptions and axioms, and parses textual input into those objects. Almost every
 * method hands its arguments straight to a creator class for that kind of object, so the work of
 * each object kind lives in its creator and not here. Overloads without a label pass null in the
 * label position, and overloads that take arrays or lists go to the matching creator overload. A
 * static initializer fills a four-entry string table before it creates the shared instance; a few
 * methods read that table for fixed names, a datatype URI and an error message.
 */
package org.semanticweb.kaon2;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMethodCallType;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.ClassicalNegation;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.DefaultNegation;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;
import org.semanticweb.kaon2.api.logic.QueryDefinition;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.Deprecation;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.axioms.DisjointClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataHasValue;
import org.semanticweb.kaon2.api.owl.elements.DataNot;
import org.semanticweb.kaon2.api.owl.elements.DataOneOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.OWLEntity;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;

/**
 * Holds no per-instance state, so every instance behaves the same; callers normally use the static
 * instance field, and the constructor is protected so other code cannot create extra copies
 * through it.
 */
public class KAON2FactoryImpl implements KAON2Factory {
    /**
     * Assigned at the very end of the static initializer, after the string table is built, so any
     * method reached through this instance sees a filled table.
     */
    public static final KAON2FactoryImpl instance;
    /**
     * Four-entry table filled once in the static initializer: entry 0 names the ifTrue predicate,
     * entry 1 is the datatype URI used by rdfsLiteral, entry 2 is the message for groundTerm parse
     * failures, and entry 3 names the evaluate predicate.
     */
    private static String[] strings;
    protected KAON2FactoryImpl() {
    }
    
    /**
     * Uses the same BuiltinPredicates.create path that evaluate and ifTrue use with their fixed
     * names, so a caller passing one of those names gets a symbol built the same way.
     */
    public PredicateSymbol predicateSymbol(String name, int arity) {
        return BuiltinPredicates.create(name, arity);
    }
    
    /**
     * The result is typed as Variable by the signature; how it is built is left entirely to
     * ConstantFactory2.create.
     */
    public Variable variable(String name) {
        return ConstantFactory2.create(name);
    }
    
    /**
     * Accepts any Object as the value and lets ConstantFactory decide how to wrap it.
     */
    public Constant constant(Object value) {
        return ConstantFactory.create(value);
    }
    
    /**
     * The varargs form goes through FunctionalTermImpl.of, while the list form below goes through
     * ofListChecked, so the two input shapes take different creation paths.
     */
    public FunctionalTerm functionalTerm(Object function, Term... arguments) {
        return FunctionalTermImpl.of(function, arguments);
    }
    
    public FunctionalTerm functionalTerm(Object function, List<? extends Term> arguments) {
        return FunctionalTermImpl.ofListChecked(function, arguments);
    }
    
    /**
     * Unlabeled form: passes null as the label, then the sign, predicate and argument array
     * unchanged.
     */
    public Literal literal(boolean positive, Predicate predicate, Term... arguments) {
        return LiteralFactory.create(null, positive, predicate, arguments);
    }
    
    /**
     * Labeled counterpart of the varargs literal; the label is a Term here, unlike rules and
     * conjunctions, which take any Object as label.
     */
    public Literal literal(Term label, boolean positive, Predicate predicate, Term... arguments) {
        return LiteralFactory.create(label, positive, predicate, arguments);
    }
    
    /**
     * List-based unlabeled literal; null label, list handed to the list overload of
     * LiteralFactory.create.
     */
    public Literal literal(boolean positive, Predicate predicate, List<? extends Term> arguments) {
        return LiteralFactory.create(null, positive, predicate, arguments);
    }
    
    public Literal literal(Term label, boolean positive, Predicate predicate, List<? extends
                           Term> arguments) {
        return LiteralFactory.create(label, positive, predicate, arguments);
    }
    
    /**
     * Multi-formula head and body plus a boolean flag that is passed through untouched; the label
     * slot is null.
     */
    public Rule rule(List<? extends Formula> head, boolean flag,
                     List<? extends Formula> body) {
        return RuleFactory.create(null, head, flag, body);
    }
    
    /**
     * Same as the unlabeled list rule, with the caller's label forwarded as the first argument.
     */
    public Rule rule(Object label, List<? extends Formula> head, boolean flag,
                     List<? extends Formula> body) {
        return RuleFactory.create(label, head, flag, body);
    }
    
    /**
     * Array form of the head-flag-body rule; arrays go to the array overload of
     * RuleFactory.create.
     */
    public Rule rule(Formula[] head, boolean flag, Formula[] body) {
        return RuleFactory.create(null, head, flag, body);
    }
    
    public Rule rule(Object label, Formula[] head, boolean flag,
                     Formula[] body) {
        return RuleFactory.create(label, head, flag, body);
    }
    
    /**
     * Single-head rules take no flag argument and call the three-argument RuleFactory.create
     * overload instead.
     */
    public Rule rule(Formula head, List<? extends Formula> body) {
        return RuleFactory.create(null, head, body);
    }
    
    public Rule rule(Object label, Formula head, List<? extends Formula> body) {
        return RuleFactory.create(label, head, body);
    }
    
    /**
     * Single head with an array body; null label.
     */
    public Rule rule(Formula head, Formula[] body) {
        return RuleFactory.create(null, head, body);
    }
    
    public Rule rule(Object label, Formula head, Formula[] body) {
        return RuleFactory.create(label, head, body);
    }
    
    /**
     * Every conjunction overload ends in ConjunctionImpl.of with the label first; this one passes
     * null and a collection.
     */
    public Conjunction conjunction(Collection<? extends Formula> formulas) {
        return ConjunctionImpl.of(null, formulas);
    }
    
    public Conjunction conjunction(Object label,
                                   Collection<? extends Formula> formulas) {
        return ConjunctionImpl.of(label, formulas);
    }
    
    public Conjunction conjunction(Formula... formulas) {
        return ConjunctionImpl.of(null, formulas);
    }
    
    public Conjunction conjunction(Object label, Formula... formulas) {
        return ConjunctionImpl.of(label, formulas);
    }
    
    /**
     * Binary form for exactly two operands, using the three-operand overload of ConjunctionImpl.of
     * (label, left, right).
     */
    public Conjunction conjunction(Formula left, Formula right) {
        return ConjunctionImpl.of(null, left, right);
    }
    
    public Conjunction conjunction(Object label, Formula left, Formula right) {
        return ConjunctionImpl.of(label, left, right);
    }
    
    /**
     * Disjunction overloads mirror the conjunction ones, with FormulaDisjunction.create in place
     * of ConjunctionImpl.of.
     */
    public Disjunction disjunction(Collection<? extends Formula> formulas) {
        return FormulaDisjunction.create(null, formulas);
    }
    
    public Disjunction disjunction(Object label,
                                   Collection<? extends Formula> formulas) {
        return FormulaDisjunction.create(label, formulas);
    }
    
    public Disjunction disjunction(Formula... formulas) {
        return FormulaDisjunction.create(null, formulas);
    }
    
    public Disjunction disjunction(Object label, Formula... formulas) {
        return FormulaDisjunction.create(label, formulas);
    }
    
    /**
     * Two-operand disjunction with a null label.
     */
    public Disjunction disjunction(Formula left, Formula right) {
        return FormulaDisjunction.create(null, left, right);
    }
    
    public Disjunction disjunction(Object label, Formula left, Formula right) {
        return FormulaDisjunction.create(label, left, right);
    }
    
    /**
     * Classical negation wraps one formula; the unlabeled form passes null as label.
     */
    public ClassicalNegation classicalNegation(Formula formula) {
        return ClassicalNegationImpl.of(null, formula);
    }
    
    public ClassicalNegation classicalNegation(Object label, Formula formula) {
        return ClassicalNegationImpl.of(label, formula);
    }
    
    /**
     * Default negation is a separate type from classical negation and has its own creator,
     * DefaultComplementFactory.
     */
    public DefaultNegation defaultNegation(Formula formula) {
        return DefaultComplementFactory.create(null, formula);
    }
    
    public DefaultNegation defaultNegation(Object label, Formula formula) {
        return DefaultComplementFactory.create(label, formula);
    }
    
    /**
     * Existential quantifier over a collection of variables; the label slot is null.
     */
    public Exists exists(Collection<Variable> variables, Formula formula) {
        return ExistsFactory.create(null, variables, formula);
    }
    
    public Exists exists(Object label, Collection<Variable> variables,
                         Formula formula) {
        return ExistsFactory.create(label, variables, formula);
    }
    
    /**
     * Array form of the existential quantifier; otherwise identical to the collection form.
     */
    public Exists exists(Variable[] variables, Formula formula) {
        return ExistsFactory.create(null, variables, formula);
    }
    
    public Exists exists(Object label, Variable[] variables, Formula formula) {
        return ExistsFactory.create(label, variables, formula);
    }
    
    /**
     * Universal quantifiers mirror the existential ones, built through UniversalFormula.create.
     */
    public Forall forall(Collection<Variable> variables, Formula formula) {
        return UniversalFormula.create(null, variables, formula);
    }
    
    public Forall forall(Object label, Collection<Variable> variables,
                         Formula formula) {
        return UniversalFormula.create(label, variables, formula);
    }
    
    public Forall forall(Variable[] variables, Formula formula) {
        return UniversalFormula.create(null, variables, formula);
    }
    
    public Forall forall(Object label, Variable[] variables, Formula formula) {
        return UniversalFormula.create(label, variables, formula);
    }
    
    /**
     * Argument order is kept: left is passed before right, so swapping them changes the
     * implication built.
     */
    public Implication implication(Formula left, Formula right) {
        return ImplicationFactory.create(null, left, right);
    }
    
    public Implication implication(Object label, Formula left, Formula right) {
        return ImplicationFactory.create(label, left, right);
    }
    
    /**
     * Equivalence keeps the same left-then-right order as implication.
     */
    public Equivalence equivalence(Formula left, Formula right) {
        return EquivalenceFormula.create(null, left, right);
    }
    
    public Equivalence equivalence(Object label, Formula left,
                                   Formula right) {
        return EquivalenceFormula.create(label, left, right);
    }
    
    /**
     * Array form with several values: method, arguments, call type and value array are passed
     * through unchanged.
     */
    public FMethodCall fmethodCall(Term method, Term[] arguments,
                                   FMethodCallType type, Object[] values) {
        return FMethodCallFactory.create(method, arguments, type, values);
    }
    
    /**
     * List counterpart of the multi-value call.
     */
    public FMethodCall fmethodCall(Term method, List<? extends Term> arguments,
                                   FMethodCallType type,
                                   List<? extends Object> values) {
        return FMethodCallFactory.create(method, arguments, type, values);
    }
    
    /**
     * Single-value forms pass one Object where the forms above pass an array or list of values.
     */
    public FMethodCall fmethodCall(Term method, Term[] arguments,
                                   FMethodCallType type, Object value) {
        return FMethodCallFactory.create(method, arguments, type, value);
    }
    
    public FMethodCall fmethodCall(Term method, List<? extends Term> arguments,
                                   FMethodCallType type, Object value) {
        return FMethodCallFactory.create(method, arguments, type, value);
    }
    
    /**
     * Shortest form: no argument list at all, only method, call type and one value.
     */
    public FMethodCall fmethodCall(Term method, FMethodCallType type,
                                   Object value) {
        return FMethodCallFactory.create(method, type, value);
    }
    
    /**
     * The two nulls fill the class and superclass slots of FMoleculeImpl.create, so the molecule
     * carries only the object and its method calls.
     */
    public FMolecule fmolecule(Term object, FMethodCall... calls) {
        return FMoleculeImpl.create(null, object, null, null, calls);
    }
    
    public FMolecule fmolecule(Term label, Term object,
                               FMethodCall... calls) {
        return FMoleculeImpl.create(label, object, null, null, calls);
    }
    
    /**
     * List-based calls go through createFromList instead of create; the class and superclass slots
     * stay null.
     */
    public FMolecule fmolecule(Term object, List<FMethodCall> calls) {
        return FMoleculeImpl.createFromList(null, object, null, null, calls);
    }
    
    public FMolecule fmolecule(Term label, Term object,
                               List<FMethodCall> calls) {
        return FMoleculeImpl.createFromList(label, object, null, null, calls);
    }
    
    /**
     * Shortcut for a molecule with exactly one call: it builds the call with
     * FMethodCallFactory.NO_ARGUMENTS and a one-element value array, so fmolecule(o, m, t, v)
     * yields the same shape as fmolecule(o, call) with call built from m, no arguments, t and {v}.
     */
    public FMolecule fmolecule(Term object, Term method,
                               FMethodCallType type, Term value) {
        return FMoleculeImpl.create(null, object, null, null,
                               FMethodCallFactory.create(method,
                                                    FMethodCallFactory.NO_ARGUMENTS,
                                                    type, new Term[] { value
            }));
    }
    
    /**
     * Labeled version of the one-call shortcut; the label goes first and the call is built the
     * same way.
     */
    public FMolecule fmolecule(Term label, Term object, Term method,
                               FMethodCallType type, Term value) {
        return FMoleculeImpl.create(label, object, null, null,
                               FMethodCallFactory.create(method,
                                                    FMethodCallFactory.NO_ARGUMENTS,
                                                    type,
                                                    new Term[] { value }));
    }
    
    /**
     * Instance-of molecules put the class term in the third slot and leave the superclass slot
     * null; with no calls given, the shared FMoleculeImpl.EMPTY_CALLS is passed instead of a new
     * empty array.
     */
    public FMolecule fmoleculeInstanceOf(Term object, Term classTerm) {
        return FMoleculeImpl.create(null, object, classTerm, null, FMoleculeImpl.EMPTY_CALLS);
    }
    
    public FMolecule fmoleculeInstanceOf(Term label, Term object,
                                         Term classTerm) {
        return FMoleculeImpl.create(label, object, classTerm, null, FMoleculeImpl.EMPTY_CALLS);
    }
    
    /**
     * Instance-of with explicit calls; the varargs array is passed as given.
     */
    public FMolecule fmoleculeInstanceOf(Term object, Term classTerm,
                                         FMethodCall... calls) {
        return FMoleculeImpl.create(null, object, classTerm, null, calls);
    }
    
    public FMolecule fmoleculeInstanceOf(Term label, Term object, Term classTerm,
                                         FMethodCall... calls) {
        return FMoleculeImpl.create(label, object, classTerm, null, calls);
    }
    
    /**
     * List-based instance-of routes through createFromList with the class term in the third slot.
     */
    public FMolecule fmoleculeInstanceOf(Term object, Term classTerm,
                                         List<FMethodCall> calls) {
        return FMoleculeImpl.createFromList(null, object, classTerm, null, calls);
    }
    
    public FMolecule fmoleculeInstanceOf(Term label, Term object, Term classTerm,
                                         List<FMethodCall> calls) {
        return FMoleculeImpl.createFromList(label, object, classTerm, null, calls);
    }
    
    /**
     * Instance-of plus one method call, built with no arguments and a single value, like the plain
     * one-call shortcut.
     */
    public FMolecule fmoleculeInstanceOf(Term object, Term classTerm, Term method,
                                         FMethodCallType type, Term value) {
        return FMoleculeImpl.create(null, object, classTerm, null,
                               FMethodCallFactory.create(method,
                                                    FMethodCallFactory.NO_ARGUMENTS,
                                                    type,
                                                    new Term[] { value }));
    }
    
    public FMolecule fmoleculeInstanceOf(Term label, Term object, Term classTerm,
                                         Term method, FMethodCallType type,
                                         Term value) {
        return FMoleculeImpl.create(label, object, classTerm, null,
                               FMethodCallFactory.create(method,
                                                    FMethodCallFactory.NO_ARGUMENTS,
                                                    type,
                                                    new Term[] { value }));
    }
    
    /**
     * Subclass molecules put the superclass term in the fourth slot and leave the class slot null,
     * the reverse of the instance-of methods.
     */
    public FMolecule fmoleculeSubClassOf(Term object, Term superClass) {
        return FMoleculeImpl.create(null, object, null, superClass, FMoleculeImpl.EMPTY_CALLS);
    }
    
    public FMolecule fmoleculeSubClassOf(Term label, Term object,
                                         Term superClass) {
        return FMoleculeImpl.create(label, object, null, superClass, FMoleculeImpl.EMPTY_CALLS);
    }
    
    /**
     * Subclass form with explicit calls; class slot null, superclass slot filled.
     */
    public FMolecule fmoleculeSubClassOf(Term object, Term superClass,
                                         FMethodCall... calls) {
        return FMoleculeImpl.create(null, object, null, superClass, calls);
    }
    
    public FMolecule fmoleculeSubClassOf(Term label, Term object, Term superClass,
                                         FMethodCall... calls) {
        return FMoleculeImpl.create(label, object, null, superClass, calls);
    }
    
    /**
     * List-based subclass form via createFromList.
     */
    public FMolecule fmoleculeSubClassOf(Term object, Term superClass,
                                         List<FMethodCall> calls) {
        return FMoleculeImpl.createFromList(null, object, null, superClass, calls);
    }
    
    public FMolecule fmoleculeSubClassOf(Term label, Term object, Term superClass,
                                         List<FMethodCall> calls) {
        return FMoleculeImpl.createFromList(label, object, null, superClass, calls);
    }
    
    /**
     * Subclass plus one method call built with NO_ARGUMENTS and a single-element value array.
     */
    public FMolecule fmoleculeSubClassOf(Term object, Term superClass, Term method,
                                         FMethodCallType type, Term value) {
        return FMoleculeImpl.create(null, object, null, superClass,
                               FMethodCallFactory.create(method,
                                                    FMethodCallFactory.NO_ARGUMENTS,
                                                    type,
                                                    new Term[] { value }));
    }
    
    public FMolecule fmoleculeSubClassOf(Term label, Term object, Term superClass,
                                         Term method, FMethodCallType type,
                                         Term value) {
        return FMoleculeImpl.create(label, object, null, superClass,
                               FMethodCallFactory.create(method,
                                                    FMethodCallFactory.NO_ARGUMENTS,
                                                    type,
                                                    new Term[] { value }));
    }
    
    /**
     * Each named OWL entity below is created from its URI string by a creator for that entity
     * kind.
     */
    public AnnotationProperty annotationProperty(String uri) {
        return AnnotationPropertyImpl.create(uri);
    }
    
    public OWLClass owlClass(String uri) {
        return OWLClassImpl.create(uri);
    }
    
    /**
     * Returns the preset OWLClassImpl.TOP rather than building a class from a URI.
     */
    public OWLClass thing() {
        return OWLClassImpl.TOP;
    }
    
    /**
     * Returns the preset OWLClassImpl.BOTTOM, the counterpart of thing().
     */
    public OWLClass nothing() {
        return OWLClassImpl.BOTTOM;
    }
    
    public Individual individual(String uri) {
        return IndividualParser.create(uri);
    }
    
    public DataProperty dataProperty(String uri) {
        return DataPropertyFactory.create(uri);
    }
    
    public ObjectProperty objectProperty(String uri) {
        return ObjectPropertyParser.create(uri);
    }
    
    /**
     * Datatypes carry an arity besides their URI; both go to ArityDatatype.create.
     */
    public Datatype datatype(String uri, int arity) {
        return ArityDatatype.create(uri, arity);
    }
    
    /**
     * Same path as datatype(uri, arity) but with the URI fixed to entry 1 of the string table, so
     * only the arity varies between calls.
     */
    public Datatype rdfsLiteral(int arity) {
        return ArityDatatype.create(KAON2FactoryImpl.strings[1], arity);
    }
    
    /**
     * The fixed predicates equal, notEqual, hu and namedObjects are read from BuiltinPredicates
     * constants instead of being created on each call.
     */
    public PredicateSymbol equal() {
        return BuiltinPredicates.EQUAL;
    }
    
    public PredicateSymbol notEqual() {
        return BuiltinPredicates.NOT_EQUAL;
    }
    
    public PredicateSymbol hu() {
        return BuiltinPredicates.HU;
    }
    
    public PredicateSymbol namedObjects() {
        return BuiltinPredicates.NAMED_OBJECTS;
    }
    
    /**
     * Built through predicateSymbol's path with the name fixed to entry 3 of the string table; the
     * caller picks only the arity.
     */
    public PredicateSymbol evaluate(int arity) {
        return BuiltinPredicates.create(KAON2FactoryImpl.strings[3], arity);
    }
    
    /**
     * Like evaluate, but the name is entry 0 of the string table.
     */
    public PredicateSymbol ifTrue(int arity) {
        return BuiltinPredicates.create(KAON2FactoryImpl.strings[0], arity);
    }
    
    /**
     * Query definitions pair a formula with the variables it answers for; the unlabeled forms pass
     * null as label.
     */
    public QueryDefinition queryDefinition(Formula formula, Variable... variables) {
        return QueryDefinitionFactory.create(null, formula, variables);
    }
    
    public QueryDefinition queryDefinition(Object label, Formula formula,
                                           Variable... variables) {
        return QueryDefinitionFactory.create(label, formula, variables);
    }
    
    /**
     * List counterpart of the varargs query definition.
     */
    public QueryDefinition queryDefinition(Formula formula,
                                           List<Variable> variables) {
        return QueryDefinitionFactory.create(null, formula, variables);
    }
    
    public QueryDefinition queryDefinition(Object label, Formula formula,
                                           List<Variable> variables) {
        return QueryDefinitionFactory.create(label, formula, variables);
    }
    
    /**
     * Parses a data range of the given arity from text, resolving prefixes through the namespaces;
     * parse errors surface as KAON2Exception from DataRangeParser.
     */
    public DataRange dataRange(String text, int arity, Namespaces namespaces)
            throws KAON2Exception {
        return DataRangeParser.parse(text, arity, namespaces);
    }
    
    /**
     * Reader form of the data range parser; the reader is handed on as is.
     */
    public DataRange dataRange(Reader reader, int arity, Namespaces namespaces)
            throws KAON2Exception {
        return DataRangeParser.parse(reader, arity, namespaces);
    }
    
    /**
     * Data ranges and data descriptions below are built by one creator per kind, with arguments
     * forwarded unchanged.
     */
    public DataNot dataNot(DataRange range) {
        return DataNotFactory.create(range);
    }
    
    public DataOneOf dataOneOf(Collection<Constant> constants) {
        return DataOneOfFactory.create(constants);
    }
    
    public DataOneOf dataOneOf(Constant[] constants) {
        return DataOneOfFactory.create(constants);
    }
    
    public DataHasValue dataHasValue(DataProperty property, Constant value) {
        return DataHasValueFactory.create(property, value);
    }
    
    /**
     * Both dataAll overloads are served by DataSomeFactory.create, with the range first and the
     * properties second.
     */
    public DataAll dataAll(DataRange range, List<DataProperty> properties) {
        return DataSomeFactory.create(range, properties);
    }
    
    public DataAll dataAll(DataRange range, DataProperty... properties) {
        return DataSomeFactory.create(range, properties);
    }
    
    /**
     * The list form uses DataSomeDescription.of and the array form uses ofArray.
     */
    public DataSome dataSome(DataRange range, List<DataProperty> properties) {
        return DataSomeDescription.of(range, properties);
    }
    
    public DataSome dataSome(DataRange range, DataProperty... properties) {
        return DataSomeDescription.ofArray(range, properties);
    }
    
    /**
     * Cardinality bounds go through as given, min before max; no range check happens here.
     */
    public DataCardinality dataCardinality(int min, int max,
                                           DataProperty property) {
        return DataCardinalityFactory.create(min, max, property);
    }
    
    /**
     * Object descriptions are built by ObjectComplement.intern2, ObjectAndImpl.create,
     * DisjunctionImpl.of and the other creators below.
     */
    public ObjectNot objectNot(Description description) {
        return ObjectComplement.intern2(description);
    }
    
    /**
     * Collection, varargs and two-operand forms of objectAnd each call the matching
     * ObjectAndImpl.create overload.
     */
    public ObjectAnd objectAnd(Collection<Description> descriptions) {
        return ObjectAndImpl.create(descriptions);
    }
    
    public ObjectAnd objectAnd(Description... descriptions) {
        return ObjectAndImpl.create(descriptions);
    }
    
    public ObjectAnd objectAnd(Description left, Description right) {
        return ObjectAndImpl.create(left, right);
    }
    
    /**
     * objectOr mirrors objectAnd with DisjunctionImpl.of.
     */
    public ObjectOr objectOr(Collection<Description> descriptions) {
        return DisjunctionImpl.of(descriptions);
    }
    
    public ObjectOr objectOr(Description... descriptions) {
        return DisjunctionImpl.of(descriptions);
    }
    
    public ObjectOr objectOr(Description left, Description right) {
        return DisjunctionImpl.of(left, right);
    }
    
    /**
     * The collection form calls fromCollection and the varargs form calls fromIndividuals.
     */
    public ObjectOneOf objectOneOf(Collection<Individual> individuals) {
        return ObjectOneOfImpl.fromCollection(individuals);
    }
    
    public ObjectOneOf objectOneOf(Individual... individuals) {
        return ObjectOneOfImpl.fromIndividuals(individuals);
    }
    
    public ObjectHasValue objectHasValue(ObjectProperty property,
                                         Individual individual) {
        return ObjectHasValueImpl.create(property, individual);
    }
    
    public ObjectAll objectAll(ObjectProperty property, Description description) {
        return ObjectAllDescription.create(property, description);
    }
    
    /**
     * Built by ObjectAllFactory.create with the property first and the filler description second.
     */
    public ObjectSome objectSome(ObjectProperty property, Description description) {
        return ObjectAllFactory.create(property, description);
    }
    
    /**
     * Bounds, property and filler description go through unchanged; min precedes max.
     */
    public ObjectCardinality objectCardinality(int min, int max,
                                               ObjectProperty property,
                                               Description description) {
        return ObjectCardinalityFactory.create(min, max, property, description);
    }
    
    /**
     * Axioms below are each built by one creator call; the order of paired arguments (sub before
     * super, property before domain or range) is kept.
     */
    public SubClassOf subClassOf(Description subDescription, Description superDescription) {
        return SubClassOfFactory.create(subDescription, superDescription);
    }
    
    public EquivalentClasses equivalentClasses(Collection<Description> descriptions) {
        return EquivalentClassesAxiom.create(descriptions);
    }
    
    public EquivalentClasses equivalentClasses(Description... descriptions) {
        return EquivalentClassesAxiom.create(descriptions);
    }
    
    public DisjointClasses disjointClasses(Collection<Description> descriptions) {
        return DisjointClassesImpl.of(descriptions);
    }
    
    public DisjointClasses disjointClasses(Description... descriptions) {
        return DisjointClassesImpl.of(descriptions);
    }
    
    /**
     * The attribute is a plain int handed to the creator without checks here.
     */
    public DataPropertyAttribute dataPropertyAttribute(DataProperty property,
                                                       int attribute) {
        return DataPropertyAttributeFactory.create(property, attribute);
    }
    
    public DataPropertyDomain dataPropertyDomain(DataProperty property,
                                                 Description domain) {
        return DataPropertyDomainImpl.create(property, domain);
    }
    
    public DataPropertyRange dataPropertyRange(DataProperty property,
                                               DataRange range) {
        return DataPropertyRangeImpl.create(property, range);
    }
    
    public SubDataPropertyOf subDataPropertyOf(DataProperty subProperty,
                                               DataProperty superProperty) {
        return SubDataPropertyOfFactory.create(subProperty, superProperty);
    }
    
    public EquivalentDataProperties equivalentDataProperties(Collection<DataProperty> properties) {
        return DataPropertySet.create(properties);
    }
    
    public EquivalentDataProperties equivalentDataProperties(DataProperty... properties) {
        return DataPropertySet.create(properties);
    }
    
    /**
     * Object property attributes take the same int-coded attribute as data property attributes.
     */
    public ObjectPropertyAttribute objectPropertyAttribute(ObjectProperty property,
                                                           int attribute) {
        return ObjectPropertyAttributeFactory.create(property, attribute);
    }
    
    public ObjectPropertyDomain objectPropertyDomain(ObjectProperty property,
                                                     Description domain) {
        return ObjectPropertyDomainFactory.create(property, domain);
    }
    
    public ObjectPropertyRange objectPropertyRange(ObjectProperty property,
                                                   Description range) {
        return ObjectPropertyRangeImpl.create(property, range);
    }
    
    /**
     * Subproperty first, superproperty second, both passed to Flags.create.
     */
    public SubObjectPropertyOf subObjectPropertyOf(ObjectProperty subProperty,
                                                   ObjectProperty superProperty) {
        return Flags.create(subProperty, superProperty);
    }
    
    public EquivalentObjectProperties equivalentObjectProperties(Collection<ObjectProperty> properties) {
        return EquivalentObjectPropertiesFactory.create(properties);
    }
    
    public EquivalentObjectProperties equivalentObjectProperties(ObjectProperty... properties) {
        return EquivalentObjectPropertiesFactory.create(properties);
    }
    
    /**
     * The property comes first and its inverse second.
     */
    public InverseObjectProperties inverseObjectProperties(ObjectProperty property,
                                                           ObjectProperty inverseProperty) {
        return InverseObjectPropertiesFactory.create(property, inverseProperty);
    }
    
    public SameIndividual sameIndividual(Collection<Individual> individuals) {
        return SameIndividualFactory.create(individuals);
    }
    
    public SameIndividual sameIndividual(Individual... individuals) {
        return SameIndividualFactory.create(individuals);
    }
    
    /**
     * As with objectOneOf, the collection and varargs forms call different creator methods.
     */
    public DifferentIndividuals differentIndividuals(Collection<Individual> individuals) {
        return DifferentIndividualsImpl.fromCollection(individuals);
    }
    
    public DifferentIndividuals differentIndividuals(Individual... individuals) {
        return DifferentIndividualsImpl.fromIndividuals(individuals);
    }
    
    /**
     * The description comes before the individual, the order ClassAssertion.create receives.
     */
    public ClassMember classMember(Description description, Individual individual) {
        return ClassAssertion.create(description, individual);
    }
    
    /**
     * The subject individual precedes the constant value.
     */
    public DataPropertyMember dataPropertyMember(DataProperty property,
                                                 Individual subject,
                                                 Constant value) {
        return DataPropertyMemberFactory.create(property, subject, value);
    }
    
    public ObjectPropertyMember objectPropertyMember(ObjectProperty property,
                                                     Individual subject,
                                                     Individual object) {
        return ObjectPropertyAssertion.create(property, subject, object);
    }
    
    /**
     * The annotation property, the annotated entity and the constant value are passed in that
     * order.
     */
    public Annotation annotation(AnnotationProperty property, OWLEntity entity,
                                 Constant value) {
        return AnnotationFactory.create(property, entity, value);
    }
    
    public Deprecation deprecation(OWLEntity entity) {
        return DeprecationFactory.create(entity);
    }
    
    /**
     * Wraps the text in a StringReader and reuses the reader overload, so parsing and error
     * conversion happen in one place.
     */
    public Term groundTerm(String text, Namespaces namespaces) throws KAON2Exception {
        return groundTerm(new StringReader(text), namespaces);
    }
    
    public Term groundTerm(Reader reader, Namespaces namespaces) throws KAON2Exception {
        // A fresh parser per call, so no parser state is shared between calls; initialize must run
        // before parseGroundTerm, and it gets only the namespaces, with null in its first and
        // third positions.
        GroundTermParser parser = new GroundTermParser(reader);
        parser.initialize(null, namespaces, null);
        try {
            return parser.parseGroundTerm();
        } catch (ParseException e) {
            // A ParseException is turned into a KAON2Exception carrying entry 2 of the string
            // table as message and the original exception as cause, so callers only need to handle
            // KAON2Exception.
            throw new KAON2Exception(KAON2FactoryImpl.strings[2], e);
        }
    }
    
    /**
     * Unlike groundTerm, the string forms for descriptions, formulas and axioms pass the text
     * straight to their parser instead of wrapping it in a reader here.
     */
    public Description description(String text, Namespaces namespaces) throws KAON2Exception {
        return AbstractDescription.parse(text, namespaces);
    }
    
    public Description description(Reader reader, Namespaces namespaces) throws KAON2Exception {
        return AbstractDescription.parse(reader, namespaces);
    }
    
    /**
     * Formula parsing from text, resolving prefixes through the namespaces.
     */
    public Formula formula(String text, Namespaces namespaces) throws KAON2Exception {
        return FormulaBase.parse(text, namespaces);
    }
    
    public Formula formula(Reader reader, Namespaces namespaces) throws KAON2Exception {
        return FormulaBase.parse(reader, namespaces);
    }
    
    /**
     * Parses one axiom; axioms() below is the form for input holding several.
     */
    public Axiom axiom(String text, Namespaces namespaces) throws KAON2Exception {
        return AbstractAxiom.parse(text, namespaces);
    }
    
    public Axiom axiom(Reader reader, Namespaces namespaces) throws KAON2Exception {
        return AbstractAxiom.parse(reader, namespaces);
    }
    
    /**
     * Returns an iterator that yields the axioms of the reader; axioms(Reader, Namespaces) drives
     * this iterator.
     */
    public KAON2Factory.AxiomIterator axiomsIterator(Reader reader,
                                                     Namespaces namespaces)
            throws KAON2Exception {
        return AbstractAxiom.parseIterator(reader, namespaces);
    }
    
    /**
     * Wraps the text in a StringReader and reuses the reader overload.
     */
    public List<Axiom> axioms(String text, Namespaces namespaces)
            throws KAON2Exception {
        return axioms(new StringReader(text), namespaces);
    }
    
    public List<Axiom> axioms(Reader reader, Namespaces namespaces)
            throws KAON2Exception {
        // Raw list, filled in the order the iterator yields the axioms.
        List axioms = new ArrayList();
        KAON2Factory.AxiomIterator iterator = axiomsIterator(reader, namespaces);
        do {
            // hasNext is checked before each next, so input with no axioms yields an empty list
            // and next is never called past the end.
            if (!iterator.hasNext())
                break;
            axioms.add(iterator.next());
        }
        while (AbstractTerm.count == 0);
        return axioms;
    }
    
    // Builds the string table by XOR-ing each character with a five-value key.
    static {
        // The key is chosen by index % 5: for index 7, 7 % 5 = 2 gives key 13, and indexes 0, 5
        // and 10 all use 127.
        char[] firstChars = "".toCharArray();
        for (int index = 0; index < firstChars.length; index++) {
            char key;
            switch (index % 5) {
            case 0:
                key = 127;
                break;
            case 1:
                key = 14;
                break;
            case 2:
                key = 13;
                break;
            case 3:
                key = 28;
                break;
            default:
                key = 23;
                break;
            }
            // XOR works on the array returned by toCharArray, so the string literal itself is left
            // unchanged.
            firstChars[index] ^= key;
        }
        // Interned so that the entry is the canonical String instance for its content.
        String first = new String(firstChars).intern();
        // Second table entry, built with the same key cycle as the first.
        char[] secondChars = "".toCharArray();
        for (int index = 0; index < secondChars.length; index++) {
            char key;
            switch (index % 5) {
            case 0:
                key = 127;
                break;
            case 1:
                key = 14;
                break;
            case 2:
                key = 13;
                break;
            case 3:
                key = 28;
                break;
            default:
                key = 23;
                break;
            }
            secondChars[index] ^= key;
        }
        String second = new String(secondChars).intern();
        // Third table entry; same position-based key cycle.
        char[] thirdChars = "".toCharArray();
        for (int index = 0; index < thirdChars.length; index++) {
            char key;
            switch (index % 5) {
            case 0:
                key = 127;
                break;
            case 1:
                key = 14;
                break;
            case 2:
                key = 13;
                break;
            case 3:
                key = 28;
                break;
            default:
                key = 23;
                break;
            }
            thirdChars[index] ^= key;
        }
        String third = new String(thirdChars).intern();
        // Fourth table entry; its string is created inline when the table is assigned.
        char[] fourthChars = "".toCharArray();
        for (int index = 0; index < fourthChars.length; index++) {
            char key;
            switch (index % 5) {
            case 0:
                key = 127;
                break;
            case 1:
                key = 14;
                break;
            case 2:
                key = 13;
                break;
            case 3:
                key = 28;
                break;
            default:
                key = 23;
                break;
            }
            fourthChars[index] ^= key;
        }
        // The array order sets the indexes read by ifTrue (0), rdfsLiteral (1), groundTerm (2) and
        // evaluate (3); reordering it changes what those methods use.
        KAON2FactoryImpl.strings = new String[] { first, second, third,
                                                  new String(fourthChars).intern()
        };
        // Created only after the table is assigned, so the shared instance never runs with strings
        // unset.
        instance = new KAON2FactoryImpl();
    }
}
