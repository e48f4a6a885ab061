package org.semanticweb.kaon2.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.logic.FactFormula;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.api.reasoner.SubsumptionHierarchy;
import org.semanticweb.kaon2.extensionapi.rewriter.RewriterFactory;

/**
 * Server side reasoner.
 **/
public interface RemoteReasoner extends Remote {

    /**
     * Forwarded from the reasoner.
     *
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    void release() throws RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @exception KAON2Exception forwarded from the reasoner.
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    void flush() throws KAON2Exception, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param key the option parameter key
     * @param val the new value of the option parameter.
     * @exception KAON2Exception forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    void setOption(String key, Object val) throws KAON2Exception, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param key the option parameter key
     * @return the option value
     * @exception KAON2Exception forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    Object getOption(String key) throws KAON2Exception, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param factory the factory
     * @param stage the stage
     * @exception KAON2Exception forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    void addAxiomRewriter(RewriterFactory<Axiom,Axiom> factory, Reasoner.AxiomProcessingStage stage) throws KAON2Exception, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param factory the factory
     * @param stage the stage
     * @exception KAON2Exception forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    void addRuleRewriter(RewriterFactory<Rule,Rule> factory, Reasoner.RuleProcessingStage stage) throws KAON2Exception, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param key the option parameter key
     * @param val the new value of the option parameter.
     * @return the result of the invocation
     * @exception KAON2Exception forwarded from the reasoner.
     * @exception InterruptedException forwarded from the reasoner.
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    Object invokeOption(String key, Object val) throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param predicates the predicates whose enabled status has to be set.
     * @param enabled the enabled status.
     * @exception KAON2Exception forwarded from the reasoner.
     * @exception InterruptedException forwarded from the reasoner.
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    void setPredicatesEnabled(Collection<Predicate> predicates, boolean enabled) throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param predicate the predicate to check.
     * @return whether the specified predicate is enabled
     * @exception KAON2Exception forwarded from the reasoner.
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    boolean isPredicateEnabled(Predicate predicate) throws KAON2Exception, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param rules the rules whose enabled status has to be set.
     * @param enabled the enabled status.
     * @exception KAON2Exception forwarded from the reasoner.
     * @exception InterruptedException forwarded from the reasoner.
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    void setRulesEnabled(Collection<Rule> rules, boolean enabled) throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param rule the rule to check.
     * @return whether the specified rule is enabled
     * @exception KAON2Exception forwarded from the reasoner.
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    boolean isRuleEnabled(Rule rule) throws KAON2Exception, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @exception KAON2Exception forwarded from the reasoner
     * @exception InterruptedException forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    boolean isConsistent() throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param first the first description.
     * @param second the second description.
     * @return {@code true} if second subsumes the first one.
     * @exception KAON2Exception forwarded from the reasoner.
     * @exception InterruptedException forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    boolean isSubsumedBy(Description first, Description second) throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param first the first description.
     * @param second the second description.
     * @return {@code true} if the two are equivalent
     * @exception KAON2Exception forwarded from the reasoner
     * @exception InterruptedException forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    boolean isEquivalentTo(Description first, Description second) throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param description the description.
     * @return {@code true} if the description is satisfiable
     * @exception KAON2Exception forwarded from the reasoner
     * @exception InterruptedException forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    boolean isSatisfiable(Description description) throws KAON2Exception, InterruptedException, RemoteException;

	/**
	 * Forwarded from the back-end.
	 *
	 * @return the subsumption hierarchy between concept
	 * @exception KAON2Exception forwarded from the reasoner
	 * @exception InterruptedException forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
	 **/
	SubsumptionHierarchy getSubsumptionHierarchy() throws KAON2Exception, InterruptedException, RemoteException;

	/**
	 * Forwarded from the back-end.
	 *
	 * @return {@code true} if the subsumption hierarchy is classified.
	 * @exception KAON2Exception forwarded from the reasoner
	 * @exception InterruptedException forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
	 **/
	boolean isClassified() throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param transitive include transitive rules
     * @param symmetric include symmetric rules
     * @param inverse include inverse rules
     * @param datatype include data-type rules
     * @exception KAON2Exception forwarded from the reasoner
     * @exception InterruptedException forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     * @return the collection of rules
     **/
    Collection<Rule> getRules(boolean transitive, boolean symmetric, boolean inverse, boolean datatype) throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
     * @param transitive include transitive rules
     * @param symmetric include symmetric rules
     * @param inverse include inverse rules
     * @param datatype include data-type rules
     * @exception KAON2Exception forwarded from the reasoner
     * @exception InterruptedException forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     * @return the collection of unfolded rules
     **/
    Collection<Rule> getUnfoldedRules(boolean transitive, boolean symmetric, boolean inverse, boolean datatype) throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
	 * @param queryFormula the query formula
	 * @param distinguishedVariables the distinguished variables
	 * @param temporaryChanges temporary ontology changes
	 * @param constructPattern CONSTRUCT query pattern, or {@code null}
     * @return a query
     * @exception KAON2Exception forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    RemoteQuerySession createQuery(Formula queryFormula, Variable[] distinguishedVariables, OntologyChangeEvent[] temporaryChanges, FactFormula[] constructPattern) throws KAON2Exception, RemoteException;

    /**
     * Forwarded from the reasoner.
     *
	 * @param namespaces the namespaces to be used for the provided prefixes
	 * @param queryText the text of the query
     * @param temporaryChanges temporary ontology changes
     * @return a query
     * @exception KAON2Exception forwarded from the reasoner
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    RemoteQuerySession createTextQuery(Namespaces namespaces, String queryText, OntologyChangeEvent[] temporaryChanges) throws KAON2Exception, RemoteException;
}
