package org.semanticweb.kaon2.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Comparator;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.logic.FactFormula;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.ObjectRowTable;

/**
 * A query session held at the server-side.
 **/
public interface RemoteQuerySession extends Remote {

    /**
     * Disposes this query session.
     *
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    void dispose() throws RemoteException;

    /**
     * Gets the original query formula.
     *
     * @return the query formula
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    Formula getQueryFormula() throws RemoteException;

    /**
     * Gets the distinguished variables of this query.
     *
     * @return the distinguished variables
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    Variable[] getDistinguishedVariables() throws RemoteException;

    /**
     * For CONSTRUCT queries, returns the graph template.
     *
     * @return the graph template.
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    FactFormula[] getConstructPattern() throws RemoteException;

    /**
     * Gets the array of temporary changes associated with this query.
     *
     * @return the temporary changes
     * @exception RemoteException if something went wrong with the remote communication.
     **/
    OntologyChangeEvent[] getTemporaryChanges() throws RemoteException;

	/**
     * Store results into a specified ontology.
	 *
	 * @param ontoUri the URI of the ontology receiving the results
	 * @exception KAON2Exception forwarded from the back-end
	 * @exception InterruptedException forwarded from the back-end
	 * @exception RemoteException thrown on connection problems.
	 **/
	void storeResults(String ontoUri) throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Interrupts the current execution.
     *
     * @exception KAON2Exception forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    void interrupt() throws KAON2Exception, RemoteException;

    /**
     * Sets the distinct flag, meaning that return tuples will be
     * mutually distinct.
     *
     * @param value the distinct flag.
     * @exception KAON2Exception forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    void setDistinct(boolean value) throws KAON2Exception, RemoteException;

    /**
     * Instructs the query to sort the result set after evaluation.
     *
     * @param projection the projection mask.
     * @param comparators the comparators.
     * @exception KAON2Exception forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    void sortResults(int[] projection, Comparator<Term>[] comparators) throws KAON2Exception, RemoteException;

    /**
     * Instructs the query to sort the result set after
     * evaluation using the default comparator.
     *
     * @param projection the projection mask.
     * @exception KAON2Exception forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    void sortResults(int[] projection) throws KAON2Exception, RemoteException;

    /**
     * Instructs the query not to sort the result set.
     *
     * @exception KAON2Exception forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    void doNotSortResults() throws KAON2Exception, RemoteException;

    /**
     * Sets the maximal number of tuples to return.
     *
     * @param limit the maximal number of tuples to return.
     * @exception KAON2Exception forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    void setLimit(int limit) throws KAON2Exception, RemoteException;

    /**
     * Sets the output offset, i.e. the number of tuples skipped
     * from the very beginning of the result set.
     *
     * @param value the offset.
     * @exception KAON2Exception forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    void setOffset(int value) throws KAON2Exception, RemoteException;

    /**
     * Opens the query on the back-end.
     *
     * @exception KAON2Exception forwarded from the back-end
     * @exception InterruptedException forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    void open() throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * Gets the number of tuples of this query.
     *
     * @return the number of tuples.
     * @exception KAON2Exception forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    int getNumberOfTuples() throws KAON2Exception, RemoteException;

    /**
     * Closes the query on the back-end.
     *
     * @exception KAON2Exception forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    void close() throws KAON2Exception, RemoteException;

    /**
     * Returns the next batch of tuples.
     *
     * @param size the number of tuples to return in a batch.
     * @return the next batch of tuples or {@code null} if there is none
     * @exception KAON2Exception forwarded from the back-end
     * @exception InterruptedException forwarded from the back-end
     * @exception RemoteException thrown on connection problems.
     **/
    ObjectRowTable nextBatch(int size) throws KAON2Exception, InterruptedException, RemoteException;
}
