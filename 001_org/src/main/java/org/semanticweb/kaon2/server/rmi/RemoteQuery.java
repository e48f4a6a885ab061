package org.semanticweb.kaon2.server.rmi;

import java.rmi.RemoteException;
import java.util.Comparator;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.logic.FactFormula;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.ObjectRowTable;
import org.semanticweb.kaon2.QueryResultsWriter;

/**
 * Client-side proxy for a query.
 **/
public class RemoteQuery implements Query {
    static {
      char[] _data = "".toCharArray();

      for (int _i=0,_length=_data.length; _i<_length; ++_i) {
        switch (_i % 5) {
          case 0:
            _data[_i] ^= 57;
            break;
          case 1:
            _data[_i] ^= 90;
            break;
          case 2:
            _data[_i] ^= 91;
            break;
          case 3:
            _data[_i] ^= 111;
            break;
          default:
            _data[_i] ^= 39;
        }
      }

      errorMessage = new String(_data).intern();
    }

    /**
     * The size of a batch to be transmitted.
     **/
    protected static final int BATCH_SIZE=100;

    /**
     * The parent reasoner.
     **/
    protected final RemoteOntologyReasoner reasoner;

    /**
     * The corresponding back-end session.
     **/
    protected final RemoteQuerySession remote;

    /**
     * The original query formula
     **/
    protected final Formula queryFormula;

    /**
     * The distinguished variables of this query.
     **/
    protected final Variable[] distinguishedVariables;

    /**
     * For CONSTRUCT queries, the graph template.
     **/
    protected final FactFormula[] constructPattern;

    /**
     * The array of temporary changes associated with this query.
     **/
    protected final OntologyChangeEvent[] temporaryChanges;

    /**
     * The fetching tuple.
     **/
    protected final Term[] tuple;

    /**
     * The current batch.
     **/
    protected ObjectRowTable currentBatch;

    /**
     * The current row index within the current batch.
     **/
    protected int batchIndex;

    /**
     * Constructs a remote query.
     *
     * @param reasoner the parent reasoner.
     * @param remote the backend query session.
     * @param queryFormula the query formula
     * @param distinguishedVariables the distinguished variables
     * @param constructPattern the CONSTRUCT query pattern, or {@code null}.
     * @param temporaryChanges the temporary changes associated with this query.
     **/
    public RemoteQuery(RemoteOntologyReasoner reasoner, RemoteQuerySession remote, Formula queryFormula, Variable[] distinguishedVariables, FactFormula[] constructPattern, OntologyChangeEvent[] temporaryChanges) {
        this.reasoner = reasoner;
        this.remote = remote;
        this.queryFormula = queryFormula;
        this.distinguishedVariables = distinguishedVariables;
        this.constructPattern = constructPattern;
        this.temporaryChanges = temporaryChanges;
        this.tuple = new Term[this.distinguishedVariables.length];
    }

    // from the Query interface
    public synchronized void dispose() {
        try {
            remote.dispose();
        }
        catch (RemoteException e) {
            // ignored
        }
        currentBatch = null;
    }

    // from the Query interface
    public Reasoner getReasoner() {
        return reasoner;
    }

    // from the Query interface
    public Formula getQueryFormula() {
        return queryFormula;
    }

    // from the Query interface
    public Variable[] getDistinguishedVariables() {
        return distinguishedVariables;
    }

    // from the Query interface
    public FactFormula[] getConstructPattern() {
        return constructPattern;
    }

    // from the Query interface
    public OntologyChangeEvent[] getTemporaryChanges() {
        return temporaryChanges;
    }

    // from the Query interface
    public synchronized void interrupt() throws KAON2Exception {
        try {
            remote.interrupt();
        }
        catch (RemoteException r) {
            throw new KAON2Exception(errorMessage,r);
        }
    }

    // from the Query interface
    public synchronized void setDistinct(boolean value) throws KAON2Exception {
        try {
            remote.setDistinct(value);
        }
        catch (RemoteException r) {
            throw new KAON2Exception(errorMessage,r);
        }
    }

    // from the Query interface
    public synchronized void sortResults(int[] projection, Comparator<Term>[] comparators) throws KAON2Exception {
        try {
            remote.sortResults(projection,comparators);
        }
        catch (RemoteException r) {
            throw new KAON2Exception(errorMessage,r);
        }
    }

    // from the Query interface
    public synchronized void sortResults(int[] projection) throws KAON2Exception {
        try {
            remote.sortResults(projection);
        }
        catch (RemoteException r) {
            throw new KAON2Exception(errorMessage,r);
        }
    }

    // from the Query interface
    public synchronized void doNotSortResults() throws KAON2Exception {
        try {
            remote.doNotSortResults();
        }
        catch (RemoteException r) {
            throw new KAON2Exception(errorMessage,r);
        }
    }

    // from the Query interface
    public synchronized void setLimit(int limit) throws KAON2Exception {
        try {
            remote.setLimit(limit);
        }
        catch (RemoteException r) {
            throw new KAON2Exception(errorMessage,r);
        }
    }

    // from the Query interface
    public synchronized void setOffset(int offset) throws KAON2Exception {
        try {
            remote.setOffset(offset);
        }
        catch (RemoteException r) {
            throw new KAON2Exception(errorMessage,r);
        }
    }

    // from the Query interface
    public synchronized void executeStoreResults(Ontology ontology) throws KAON2Exception, InterruptedException {
		if (RMIServerHelper.areOpenAtSameServer(reasoner.getOntology().getPhysicalURI(),ontology.getPhysicalURI())) {
	        try {
	            remote.storeResults(ontology.getOntologyURI());
	        }
	        catch (RemoteException e) {
	            throw new KAON2Exception(errorMessage,e);
	        }
		}
		else
			QueryResultsWriter.storeResults(this,ontology);
    }

    // from the Query interface
    public synchronized void open() throws KAON2Exception, InterruptedException {
        // attempt to open the query
        try {
            remote.open();
        }
        catch (RemoteException e) {
            throw new KAON2Exception(errorMessage,e);
        }

        // fetch the first batch
        fetchBatch();
    }

    // from the Query interface
    public synchronized int getNumberOfTuples() throws KAON2Exception {
        try {
            return remote.getNumberOfTuples();
        }
        catch (RemoteException e) {
            throw new KAON2Exception(errorMessage,e);
        }
    }

    // from the Query interface
    public synchronized void close() throws KAON2Exception {
        try {
            remote.close();
        }
        catch (RemoteException e) {
            throw new KAON2Exception(errorMessage,e);
        }
        currentBatch = null;
        batchIndex = -1;
    }

    // from the Query interface
    public Term[] tupleBuffer() {
        return tuple;
    }

    // from the Query interface
    public synchronized boolean afterLast() {
        return currentBatch==null;
    }

    // from the Query interface
    public synchronized void next() throws KAON2Exception, InterruptedException {
        if (currentBatch==null)
            return;
        if (batchIndex>=currentBatch.getRowCount()) {
            // fetching a new batch already fills the tuple
            fetchBatch();
            if (!RemoteOntology.stopped)
                return;
        }
        currentBatch.copyRowPrefix(batchIndex++,tuple,tuple.length);
    }

    /**
     * Fetches the current batch.
     *
     * @exception KAON2Exception thrown on error.
     * @exception InterruptedException thrown on interruption.
     **/
    protected void fetchBatch() throws KAON2Exception, InterruptedException {
        try {
            currentBatch = remote.nextBatch(BATCH_SIZE);
            batchIndex = 0;
            if (currentBatch!=null)
                currentBatch.copyRowPrefix(batchIndex++,tuple,tuple.length);
        }
        catch (RemoteException e) {
            throw new KAON2Exception(errorMessage,e);
        }
    }

	private static String errorMessage;
}
