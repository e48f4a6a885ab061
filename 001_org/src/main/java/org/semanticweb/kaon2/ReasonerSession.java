package org.semanticweb.kaon2;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.ProgressListener;
import org.semanticweb.kaon2.api.formatting.OntologyFormatting;
import org.semanticweb.kaon2.api.logic.FactFormula;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.reasoner.Reasoner;

/**
* Defines methods of reasoner sessions. 
*/
public interface ReasonerSession {

    /**
     * @param key The key identifying the data.
     * @param timeout The timeout for the operation.
     * @exception KAON2Exception If something goes wrong.
     */
    void execute(UniqueKey key,long timeout) throws KAON2Exception;

    /**
     * @param key The key identifying the data.
     * @exception KAON2Exception If something goes wrong.
     */
    void evaluate(UniqueKey key) throws KAON2Exception;

    public void commit();
    public void rollback();

    /**
     * Registers a change listener.
     *
     * @param listener The change listener to register.
     */
    public void addListener(OntologyChangeListener2 listener);

    /**
     * Unregisters a change listener.
     *
     * @param listener The change listener to unregister.
     */
    public void removeListener(OntologyChangeListener2 listener);

    boolean isOpen() throws KAON2Exception;

    void setAutoCommit(boolean autoCommit) throws KAON2Exception;

    String getName() throws KAON2Exception;

    String getDescription() throws KAON2Exception;

    Term getTerm() throws KAON2Exception;

    void setTerm(Term term) throws KAON2Exception;

    Map<String,Set<String>> getMappings() throws KAON2Exception;

    void addMapping(String key, String value) throws KAON2Exception;

    void removeMapping(String key, String value) throws KAON2Exception;

    boolean containsAxiom(Axiom axiom) throws KAON2Exception;

    boolean containsEntity(Entity entity) throws KAON2Exception;

    void applyChanges(List<OntologyChangeEvent> changes) throws KAON2Exception;

    void queryWithProgress(Term queryTerm,Term answerTerm, ProgressListener progressMonitor) throws KAON2Exception;

    boolean isSatisfiable(Term term) throws KAON2Exception;

    void addFacts(FactFormula[] facts, FactFormula[] expiry) throws KAON2Exception;
    void removeFacts(FactFormula[] facts, FactFormula[] expiry) throws KAON2Exception;

    void clearCache() throws KAON2Exception;

    int countAnswers(Map<String,IndexedAccess> indexedAccesses) throws KAON2Exception;
    <T> Set<T> retrieveAnswers(Map<String,IndexedAccess> indexedAccesses) throws KAON2Exception;
    <T> Set<T> retrieveAnswerPage(Map<String,IndexedAccess> indexedAccesses,int startFrom,int count) throws KAON2Exception;
    <T> Cursor<T> openCursor(Map<String,IndexedAccess> indexedAccesses) throws KAON2Exception;

    /**
     * @exception KAON2Exception thrown if something goes wrong
     */
    void reset() throws KAON2Exception;

    /** 
     * @return Returns true if the ontology is consistent, otherwise false.
     */
    boolean isConsistent() throws KAON2Exception;

    /**
     * Closes the session.
     */
    void close() throws KAON2Exception;

    /**
     * Get the EqualityRule
     * @return<br>EqualityRule<br>
     */
    EqualityRule getOptions() throws KAON2Exception;

    /**
     * Returns if the ontology is loaded or not.
     * @return true, if Ontology is already loaded, otherwise false.
     */
    boolean isLoaded() throws KAON2Exception;

    /**
     * Creates a reasoner for this ontology.
     * @return Returns the reasoner.
     */
    Reasoner createReasoner(ReasonerConfig config) throws KAON2Exception;

    Set<Description> getDescriptions() throws KAON2Exception;

    OntologyFormatting getFormatting() throws KAON2Exception;
    
}
