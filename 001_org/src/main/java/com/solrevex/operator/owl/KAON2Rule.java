package com.solrevex.operator.owl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyResolver;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.owlapi.model.IRI;

/**
 * This class translates an OWL ontology to a set of logical rules using KAON2.
 */

public class KAON2Rule {
	// Whether or not apply the need-based optimization to reduce target rules.
	public static boolean APPLY_OPTIMIZATION = true;
	
	// Length of the common prefix for concrete successor predicates.
	public static int PREFIX_LENGTH = PredicateSymbol.ABSTRACT_SUCCESSOR_PREDICATE_URI_PREFIX.length()+1;
	
	/**
	 * This method reads an OWL ontology from an input file, using KAON2 to load and reduce it to a set of rules.
	 * The method then translates these rules into the rules of the specific format (i.e., LogicalRule).
	 * 
	 * @param fileName inputFile
	 * @param adoptUNA true if unique name assumption is adopted and false otherwise
	 * @param axiomatizeEQ true if we axiomatize "=" with uniform equality and false otherwise.
	 * @return List of LogicalRule.
	 */
	public static List<LogicalRule> translate (String fileName, boolean adoptUNA, boolean axiomatizeEQ) throws Exception {
		KAON2Connection kaon2Conn = KAON2Manager.newConnection();
		long startTime = System.currentTimeMillis();
		Ontology kaon2Onto = loadOntology(fileName, kaon2Conn);		
		System.out.printf("Loaded ontology %s in %dms.%n", fileName, System.currentTimeMillis()-startTime);		
		List<LogicalRule> rules = translate(kaon2Onto, adoptUNA, axiomatizeEQ);
		// This is reached only when loading and translation both return normally. If either
		// throws, the connection stays open.
		kaon2Conn.close();
		return rules;
	}
	
	/**
	 * This method translates an OWL ontology to a set of rules of the specific format (i.e., LogicalRule.)
	 * 
	 * @param kaon2Onto KAON2's ontology object
	 * @param adoptUNA true if unique name assumption is adopted and false otherwise
	 * @param axiomatizeEQ true if we axiomatize "=" with uniform equality and false otherwise.
	 * @return List of LogicalRule.
	 */
	public static List<LogicalRule> translate (Ontology kaon2Onto, boolean adoptUNA, boolean axiomatizeEQ) throws Exception {
		long startTime = System.currentTimeMillis();
		// Use KAON2 to reduce to datalog rules.
		Reasoner kaon2R = kaon2Onto.createReasoner();		
		java.util.Collection<Rule> rules = kaon2R.getReductionToDisjunctiveDatalog(false, true, false, false);				
		System.out.printf("Reduced to %d rules in %dms.%n", rules.size(), System.currentTimeMillis()-startTime);
		
		// Translate an ontology to a set of rules of the specific format (i.e., LogicalRule).
		boolean hasEquality = false;
		List<LogicalRule> targetRules = new ArrayList<LogicalRule>();
		for (Rule rule: rules) {			
			// Check whether it contains ignored built-ins.
			org.semanticweb.kaon2.api.logic.Literal[] literals = rule.getBodyLiterals();	
			boolean ignore = false;
			for (int i = 0; i < literals.length; i++) {				
				String uri = ((Entity)literals[i].getPredicate()).getURI();				
				if (uri.equals(PredicateSymbol.IF_TRUE_URI) || uri.equals(PredicateSymbol.EVALUATE_URI)) {
					ignore = true;
					break;
				}
				// Apply the optimization.
				else if (uri.startsWith(PredicateSymbol.ABSTRACT_SUCCESSOR_PREDICATE_URI_PREFIX) ||
						uri.startsWith(PredicateSymbol.CONCRETE_SUCCESSOR_PREDICATE_URI_PREFIX)) {
					// With adoptUNA set, the optimized rules are always generated, whatever
					// APPLY_OPTIMIZATION says. In either case the original rule itself is dropped.
					if (adoptUNA || APPLY_OPTIMIZATION) {
						fastAddRules(kaon2Onto, rule, rules, targetRules, adoptUNA);
						ignore = true;
						break;
					}
				}
			}
			
			// Check whether it involves XSD data types which are not the rules of knowledge but the data types.
			if (!ignore && rule.getHeadLength() > 0) {
				for (int i = 0; i < rule.getHeadLiterals().length; i++) {
					String uri = ((Entity)rule.getHeadLiteral(i).getPredicate()).getURI();
					// indexOf > 0 matches "XMLSchema#" anywhere except at position 0 of the URI.
					if (uri.indexOf("XMLSchema#") > 0) {
						ignore = true;
						break;	
					}
				}
			}
			
			// Ignore the rules.
			if (ignore) {
				System.out.println("Ignore: "+rule.toString());
				continue;
			}
			
			// Create the ontological rule in the commonly-used format.
			LogicalRule newRule = new LogicalRule();
			for (int i = 0; i < literals.length; i++) {
				// Handle equality using different equality predicates: UniformEq or Equal.
				String uri = ((Entity)literals[i].getPredicate()).getURI();
				// This branch only fires when adoptUNA and APPLY_OPTIMIZATION are both false,
				// because otherwise every rule with a successor literal has already been dropped
				// above. Without axiomatizeEQ, successor literals fall through to the generic
				// branch as ordinary predicates.
				if (axiomatizeEQ && (uri.startsWith(PredicateSymbol.ABSTRACT_SUCCESSOR_PREDICATE_URI_PREFIX) ||
						uri.startsWith(PredicateSymbol.CONCRETE_SUCCESSOR_PREDICATE_URI_PREFIX))) {
					// Each concrete/abstract successor predicate represents a function.
					String[] args = new String[2];
					// The substring cuts off the abstract-successor prefix plus one more
					// character, and the same cut is applied to concrete-successor URIs. The
					// result is written as a function term such as "?g<rest>(X)", where the inner
					// variable name carries no "?".
					args[0] = String.format("?g%s(%s)", uri.substring(PREFIX_LENGTH),((Variable)literals[i].getArgument(0)).getVariableName());
					args[1] = "?"+((Variable)literals[i].getArgument(1)).getVariableName();
					newRule.body.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, args));
					hasEquality = true;
				} else if (uri.equals(PredicateSymbol.HU_URI) || uri.equals(PredicateSymbol.NAMED_OBJECTS_URI))
					continue;
				else {
					// Read arguments.
					String[] args = new String[literals[i].getArity()];			
					for (int j = 0; j < args.length; j++) {
						Term term = literals[i].getArgument(j);		
						if (term instanceof Variable)
							args[j] = "?" + ((Variable)term).getVariableName();
						else if (term instanceof Individual)
							args[j] = ((Individual)term).getURI();
						else
							args[j] = getConstantString((Constant)term);
					}
					// The predicate is not a built-in predicate.
					if (uri.indexOf('#') < 0)
						uri = "#" + uri;

					newRule.body.add(new Literal(IRI.create(uri), args));
				}
			}				
			
			// Read the literals in the head.
			literals = rule.getHeadLiterals();
			for (int i = 0; i < literals.length; i++) {
				// Handle equality using different equality predicates: UniformEq or Equal.
				String uri = ((Entity)literals[i].getPredicate()).getURI();
				// Read arguments.
				String[] args = new String[literals[i].getArity()];			
				for (int j = 0; j < args.length; j++) {
					Term term = literals[i].getArgument(j);										
					if (term instanceof Variable)
						args[j] = "?" + ((Variable)term).getVariableName();												
					else if (term instanceof Individual)
						args[j] = ((Individual)term).getURI();
					else
						args[j] = getConstantString((Constant)term);
				}
				
				if (uri.equals(PredicateSymbol.EQUAL_URI)) {					
					// Under UNA the equality head is not kept: only a NotEqual body literal is
					// added, so the rule may end with fewer head literals than KAON2 produced.
					if (adoptUNA)
						newRule.body.add(new Literal(OWL2Rule.NOT_EQUAL_IRI, args));
					else if (axiomatizeEQ) {
						newRule.head.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, args));
						// Unlike the other branches, this NotEqual literal is inserted at the
						// front of the body instead of being appended.
						newRule.body.add(0, new Literal(OWL2Rule.NOT_EQUAL_IRI, args));
						hasEquality = true;
					} else {
						newRule.head.add(new Literal(OWL2Rule.EQUAL_IRI, args));
						newRule.body.add(new Literal(OWL2Rule.NOT_EQUAL_IRI, args));
						hasEquality = true;
					}
				} else {	
					// The predicate is not a built-in predicate.
					if (uri.indexOf('#') < 0)
						uri = "#" + uri;
					
					newRule.head.add(new Literal(IRI.create(uri), args));
				}
			}
			
			targetRules.add(newRule);
		}
		
		// If the ontology has equality and it's axiomatized using uniform equality, then generate the rule satisfying Leibniz's law of individuals and axioms.
		if (hasEquality && axiomatizeEQ) {
			LogicalRule newRule = new LogicalRule();
			// Axiomatize uniform equality as an equivalence relation (i.e., reflexive, symmetric, transitive).
			String[] args = new String[] {"?X", "?Y"};
			
			// Reflexive case: any Equal pair also holds under UniformEq.
			newRule.head.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, args));
			newRule.body.add(new Literal(OWL2Rule.EQUAL_IRI, args));
			targetRules.add(newRule);
	
			// Symmetry.
			newRule = new LogicalRule();
			newRule.head.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, args));
			// The NotEqual guard keeps symmetry from firing on identical arguments.
			newRule.body.add(new Literal(OWL2Rule.NOT_EQUAL_IRI, args));
			newRule.body.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, new String[] {"?Y", "?X"}));
			targetRules.add(newRule);				

			// Transitivity.
			newRule = new LogicalRule();
			newRule.head.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, args));
			newRule.body.add(new Literal(OWL2Rule.NOT_EQUAL_IRI, args));
			newRule.body.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, new String[] {"?X", "?Z"}));
			newRule.body.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, new String[] {"?Z", "?Y"}));
			targetRules.add(newRule);
			
			// Leibniz's law for atoms.
			for (OWLClass c: kaon2Onto.createEntityRequest(OWLClass.class).getAll()) {
				// Thing and Nothing get no substitution rule.
				if (c.equals(KAON2Manager.factory().thing()) || c.equals(KAON2Manager.factory().nothing()))
					continue;
				newRule = new LogicalRule();
				newRule.head.add(new Literal(IRI.create(c.getURI()), new String[]{"?X"}));						
				
				newRule.body.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, args));
				newRule.body.add(new Literal(IRI.create(c.getURI()), new String[]{"?Y"}));
				targetRules.add(newRule);
			}
			
			// Leibniz's law for object property relations.
			for (ObjectProperty p: kaon2Onto.createEntityRequest(ObjectProperty.class).getAll()) {
				newRule = new LogicalRule();
				newRule.head.add(new Literal(IRI.create(p.getURI()), new String[] {"?X", "?Z"}));						
				
				newRule.body.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, args));
				newRule.body.add(new Literal(IRI.create(p.getURI()), new String[] {"?Y", "?Z"}));
				targetRules.add(newRule);
				
				newRule = new LogicalRule();
				newRule.head.add(new Literal(IRI.create(p.getURI()), new String[] {"?Z", "?X"}));						
				
				newRule.body.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, args));
				newRule.body.add(new Literal(IRI.create(p.getURI()), new String[] {"?Z", "?Y"}));
				targetRules.add(newRule);
			}
			// Leibniz's law for data property relations.
			for (DataProperty p: kaon2Onto.createEntityRequest(DataProperty.class).getAll()) {
				// For data properties only the subject position is substituted.
				newRule = new LogicalRule();
				newRule.head.add(new Literal(IRI.create(p.getURI()), new String[] {"?X", "?Z"}));						
				
				newRule.body.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, args));
				newRule.body.add(new Literal(IRI.create(p.getURI()), new String[] {"?Y", "?Z"}));
				targetRules.add(newRule);				
			}			
		}		
		
		// The reasoner is disposed only when translation completes without an exception.
		kaon2R.dispose();
		return targetRules;
	}
	
	// Get the constant string.
	private static String getConstantString(Constant term) {
		// Doubles and floats are rounded to two decimals, so 3.14159 becomes "3.14" and values
		// that differ only beyond that point produce the same string. String.format follows the
		// default locale for the decimal separator. Any other value, including a Long, is quoted:
		// 5L becomes "\"5\"".
		if (term.getValue() instanceof Double)
			return String.format("%.2f", ((Double)term.getValue()).doubleValue());
		else if (term.getValue() instanceof Float)
			return String.format("%.2f", ((Float)term.getValue()).floatValue());
		else if (term.getValue() instanceof Integer)
			return String.valueOf(((Integer)term.getValue()).intValue());
		else
			// Other constants are wrapped in double quotes.
			return String.format("\"%s\"", String.valueOf(term.getValue()));	
	}
	
	// Fast add rules: optimization. For each abstract successor, we do not need a general node label but need
	// a specific node label associated with the abstract node.
	private static void fastAddRules(Ontology kaon2Onto, Rule rule, Collection<Rule> rules, List<LogicalRule> targetRules, boolean adoptUNA) throws KAON2Exception {
		// Locate the literal representing a node label associated with the abstract node.
		for (int i = 0; i < rule.getHeadLength(); i++) {
			org.semanticweb.kaon2.api.logic.Literal lit = rule.getHeadLiteral(i);
			// Only unary head literals whose variable name contains "X_f" are treated as node
			// labels of an abstract node.
			if (lit.getArity() == 1 &&
					lit.getArgument(0) instanceof Variable &&
					((Variable)lit.getArgument(0)).getVariableName().indexOf("X_f") >= 0) {
				//LocalLabeledNodes(gExists(hasReview)(a)) -> LabeledNodes(gExists(hasReview)(a)) /\ g(a)=b
				String varf = ((Variable)lit.getArgument(0)).getVariableName();
				// Find out how the node "a" is connected to the node with the node labels.
				String fromVar = null, toVar = null;
				int k = 0;	
				Rule target = null;
				// The first rule in iteration order that matches wins, and the current rule itself
				// is also searched. The cast of argument 0 assumes it is a Variable.
				for (Rule r: rules) {
					// The head is scanned from last to first. k is left at -1 when no binary
					// literal has varf as its second argument, and its final value is reused later
					// to read and skip the linking head literal of target.
					for (k = r.getHeadLength()-1; k >= 0; k--) {
						// RhasReview(a,b) -> LabeledNodes(gExists(hasReview)(a))
						if (r.getHeadLiteral(k).getArity() != 2 ||
								!(r.getHeadLiteral(k).getArgument(1) instanceof Variable) ||
									!((Variable)r.getHeadLiteral(k).getArgument(1)).getVariableName().equals(varf))
							continue;					
						else
							break;
					}
					if (k >= 0) {
						target = r;
						fromVar = ((Variable)r.getHeadLiteral(k).getArgument(0)).getVariableName();
						break;
					}
				}
				
				// Rule found.
				if (target != null) {	
					// The set holds the role itself together with every transitive super and
					// equivalent property, so a rule using any of them matches.
					Set<Predicate> superRoles = new HashSet<Predicate>();
					// Step1: Find out all the equivalent and super object/data roles of the predicate, which already could express the same thing.
					Predicate role = target.getHeadLiteral(k).getPredicate();
					superRoles.add(role);
					addAllSuperRoles(kaon2Onto, role, superRoles);
					
					// Step2: Find out all the rules matching this pattern.
					// AttributePredicate1(a,a_l)  /\  RhasReview(b,c)  ->  AttributePredicate1(c,c_l)  /\  g(a)=b
					for (Rule r: rules) {					
						String var = null;
						// Step 2.1: find out the variable of g().
						int h = 0;
						while (h < r.getHeadLength()) {
							String uri = ((Entity)r.getHeadLiteral(h).getPredicate()).getURI();
							if (uri.equals(PredicateSymbol.EQUAL_URI) &&
									r.getHeadLiteral(h).getArgument(0) instanceof Variable) {
								var = ((Variable)r.getHeadLiteral(h).getArgument(0)).getVariableName();	
								break;
							}
							h++;
						}
							
						// If no equality literal with a variable first argument was found, b
						// starts at the body length, so the rule is never matched. var is the
						// first argument of that first equality literal, and a body role literal
						// matches only when its second argument is var.
						int b = h < r.getHeadLength() ? 0: r.getBodyLength();
						while (b < r.getBodyLength()) {
							// Step 2.2: match the rule with the pattern.
							if (superRoles.contains(r.getBodyLiteral(b).getPredicate()) &&
									r.getBodyLiteral(b).getArgument(1) instanceof Variable &&
									((Variable)r.getBodyLiteral(b).getArgument(1)).getVariableName().equals(var)) {
								// toVar is overwritten for each matching rule r and is read only
								// while building that rule's translation below.
								toVar = ((Variable)r.getBodyLiteral(b).getArgument(0)).getVariableName();
								break;
							}
							b++;
						}
						// Step3: Replace g(a)=b by g()=b and add to targetRules.
						if (b < r.getBodyLength()) {						
							LogicalRule newRule = new LogicalRule();							
							// Add g(a)=b.
							for (int j = 0; j < r.getHeadLength(); j++) {
								String uri = ((Entity)r.getHeadLiteral(j).getPredicate()).getURI();
								String[] args = null;
								if (!uri.equals(PredicateSymbol.EQUAL_URI)) {
									args = new String[r.getHeadLiteral(j).getArity()];
									for (int l = 0; l < args.length; l++) {
										Term term = r.getHeadLiteral(j).getArgument(l);					
										if (term instanceof Variable)
											args[l] = "?" + ((Variable)term).getVariableName();								
										else if (term instanceof Individual)
											args[l] = ((Individual)term).getURI();
										else
											args[l] = getConstantString((Constant)term);
									}
								} else {
									Term arg1 = r.getHeadLiteral(j).getArgument(0);
									Term arg2 = r.getHeadLiteral(j).getArgument(1);
									// An equality with var on either side becomes the label
									// predicate of lit applied to the other side. For example,
									// Equal(?V, ?W) with var "V" becomes label(?W).
									if (arg1 instanceof Variable && ((Variable)arg1).getVariableName().equals(var)) {
										uri = ((Entity)lit.getPredicate()).getURI();
										args = new String[] {"?"+((Variable)arg2).getVariableName()};
									}
									else if (arg2 instanceof Variable && ((Variable)arg2).getVariableName().equals(var)) {										
										uri = ((Entity)lit.getPredicate()).getURI();
										args = new String[] {"?"+ ((Variable)arg1).getVariableName()};
									}
									else {
										// Any other equality becomes NotEqual in the body, plus
										// UniformEq in the head unless UNA is adopted. Its
										// constants use toString rather than getConstantString,
										// and continue skips the generic head add below.
										args = new String[2];
										if (arg1 instanceof Variable)
											args[0] = "?" + ((Variable)arg1).getVariableName();
										else if (arg1 instanceof Individual)
											args[0] = ((Individual)arg1).getURI();
										else
											args[0] = arg1.toString();
										if (arg2 instanceof Variable)
											args[1] = "?" + ((Variable)arg2).getVariableName();
										else if (arg2 instanceof Individual)
											args[1] = ((Individual)arg2).getURI();
										else
											args[1] = arg2.toString();
										
										newRule.body.add(new Literal(OWL2Rule.NOT_EQUAL_IRI, args));
										if (!adoptUNA)
											newRule.head.add(new Literal(OWL2Rule.UNIFORM_EQ_IRI, args));
										continue;
									}
								}
								
								if (uri.indexOf('#') < 0)
									uri = "#" + uri;
								
								newRule.head.add(new Literal(IRI.create(uri), args));
							}
	
							// Add other literals in the head.
							for (int j = 0; j < target.getHeadLength(); j++) {
								// This skips the head literal that linked the node to the label
								// variable, which was found at index k.
								if (j == k) continue;
								String uri = ((Entity)target.getHeadLiteral(j).getPredicate()).getURI();									
								String[] args = new String[target.getHeadLiteral(j).getArity()];
								for (int l = 0; l < args.length; l++) {
									Term term = target.getHeadLiteral(j).getArgument(l);										
									if (term instanceof Variable) {
										// Every occurrence of fromVar in target's literals is
										// renamed to toVar, so the copied labels attach to the
										// node matched in r.
										if (((Variable)term).getVariableName().equals(fromVar))
											args[l] = "?" + toVar;
										else
											args[l] = "?"+ ((Variable)term).getVariableName();
									} else if (term instanceof Individual)
										args[l] = ((Individual)term).getURI();
									else
										args[l] = getConstantString((Constant)term);
								}														
								
								if (uri.indexOf('#') < 0)
									uri = "#" + uri;
								
								newRule.head.add(new Literal(IRI.create(uri), args));
							}
							// Add the body including all but g(a)=b
							for (int j = 0; j < r.getBodyLength(); j++) {
								// This skips the matched role literal at index b.
								if (j == b) continue;
								String uri = ((Entity)r.getBodyLiteral(j).getPredicate()).getURI();									
								String[] args = new String[r.getBodyLiteral(j).getArity()];
								for (int l = 0; l < args.length; l++) {
									Term term = r.getBodyLiteral(j).getArgument(l);
									if (term instanceof Variable)
										args[l] = "?" + ((Variable)term).getVariableName();									
									else if (term instanceof Individual)
										args[l] = ((Individual)term).getURI();
									else
										args[l] = getConstantString((Constant)term);
								}																					
								if (uri.indexOf('#') < 0)
									uri = "#" + uri;
	
								newRule.body.add(new Literal(IRI.create(uri), args));						
							}
							// Add node labels and remove abstract successor predicates.
							for (int j = 0; j < target.getBodyLength(); j++) {
								String uri = ((Entity)target.getBodyLiteral(j).getPredicate()).getURI();	
								// Successor predicates are removed. Remaining body literals of
								// target are added only if an identical one is not already in the
								// body.
								if (uri.startsWith(PredicateSymbol.ABSTRACT_SUCCESSOR_PREDICATE_URI_PREFIX) ||
									uri.startsWith(PredicateSymbol.CONCRETE_SUCCESSOR_PREDICATE_URI_PREFIX))
									continue;
								String[] args = new String[target.getBodyLiteral(j).getArity()];
								for (int l = 0; l < args.length; l++) {
									Term term = target.getBodyLiteral(j).getArgument(l);										
									if (term instanceof Variable) {
										if (((Variable)term).getVariableName().equals(fromVar))
											args[l] = "?" + toVar;
										else
											args[l] = "?"+ ((Variable)term).getVariableName();
									} else if (term instanceof Individual)
										args[l] = ((Individual)term).getURI();
									else
										args[l] = getConstantString((Constant)term);
								}														
								
								if (uri.indexOf('#') < 0)
									uri = "#" + uri;
								
								if (findLiteral(uri, args, newRule.body) < 0)
									newRule.body.add(new Literal(IRI.create(uri), args));
							}
							System.out.println("Add: "+newRule.toString());
							targetRules.add(newRule);
						}
					}
				}
			}
		}
	}
	
	// Add all equivalent and superRoles for a particular role.
	private static void addAllSuperRoles(Ontology kaon2Onto, Predicate role, Set<Predicate> superRoles) throws KAON2Exception {
		// The recursion descends only when add returns true, so cycles among equivalent properties
		// terminate. Predicates that are neither object nor data properties add nothing.
		if (role instanceof ObjectProperty) {
			Set<ObjectProperty> roles = ((ObjectProperty)role).getSuperObjectProperties(kaon2Onto);
			for (ObjectProperty op: roles)
				if (superRoles.add(op))
					addAllSuperRoles(kaon2Onto, op, superRoles);
			
			roles = ((ObjectProperty)role).getEquivalentObjectProperties(kaon2Onto);
			for (ObjectProperty op: roles)
				if (superRoles.add(op))
					addAllSuperRoles(kaon2Onto, op, superRoles);			
		}else if (role instanceof DataProperty) {
			Set<DataProperty> roles = ((DataProperty)role).getSuperDataProperties(kaon2Onto);
			for (DataProperty dp: roles)
				if (superRoles.add(dp))
					addAllSuperRoles(kaon2Onto, dp, superRoles);
			
			roles = ((DataProperty)role).getEquivalentDataProperties(kaon2Onto);
			for (DataProperty dp: roles)
				if (superRoles.add(dp))
					addAllSuperRoles(kaon2Onto, dp, superRoles);			
		}
	}
	
	// Check whether such a literal has been already included in the list.
	private static int findLiteral (String uri, String[] args, List<Literal> literals) {
		// This returns the index of the first literal with the same predicate string, the same
		// arity and equal arguments, compared from last to first, or -1 if there is none.
		// Zero-arity literals match on the predicate alone.
		for (int i = 0; i < literals.size(); i++) {					
			if (!literals.get(i).predicate.toString().equals(uri) ||
					literals.get(i).arguments.length != args.length)
				continue;
			int k = args.length-1;
			while (k >= 0) {
				if (!args[k].equals(literals.get(i).arguments[k]))
					break;
				k--;	
			}
			if (k < 0)
				return i;
			else continue;						
		}
		return -1;
	}
	
	private static Ontology loadOntology(String fileName, KAON2Connection kaon2Conn) throws Exception {
		OntologyResolver resolver = kaon2Conn.getOntologyResolver();	
		
		if (DefaultOntologyResolver.class.isInstance(resolver)) {
			DefaultOntologyResolver res = (DefaultOntologyResolver)resolver;
			// A bare path is mapped to a file URI, so "onto.owl" resolves as "file:onto.owl". The
			// mapping is registered only when the resolver is a DefaultOntologyResolver.
			if (!fileName.startsWith("http:") && 
					!fileName.startsWith("https:") && 
					!fileName.startsWith("ftp:") &&
					!fileName.startsWith("file:"))			
				res.registerReplacement(fileName, "file:" + fileName);			
			resolver = res;
		} 		
		
		kaon2Conn.setOntologyResolver(resolver);
		
		return kaon2Conn.openOntology(fileName, new HashMap<String, Object>());
	}
}
