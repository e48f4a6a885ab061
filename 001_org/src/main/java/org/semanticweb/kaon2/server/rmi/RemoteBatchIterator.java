package org.semanticweb.kaon2.server.rmi;

import java.rmi.RemoteException;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.ChangeListener;
import org.semanticweb.kaon2.Controller;
import org.semanticweb.kaon2.DocumentNode;
import org.semanticweb.kaon2.JoinSpec;
import org.semanticweb.kaon2.ObjectRowTable;
import org.semanticweb.kaon2.PredicateArguments;
import org.semanticweb.kaon2.QueryContext;
import org.semanticweb.kaon2.TupleHashTable;

/**
 * A remote batch iterator operator.
 **/
public class RemoteBatchIterator implements DocumentNode {
    static {
      char[] _data = "".toCharArray();

      for (int _i=0,_length=_data.length; _i<_length; ++_i) {
        switch (_i % 5) {
          case 0:
            _data[_i] ^= 55;
            break;
          case 1:
            _data[_i] ^= 108;
            break;
          case 2:
            _data[_i] ^= 76;
            break;
          case 3:
            _data[_i] ^= 116;
            break;
          default:
            _data[_i] ^= 81;
        }
      }

      errorMessage = new String(_data).intern();
    }

    /**
     * A pointer to the source.
     **/
    protected final ChangeListener source;

    /**
     * The factory.
     **/
    protected final Controller factory;

    /**
     * The child operator.
     **/
    protected final DocumentNode child;

    /**
     * The fetcher of batches of tuples from the back-end.
     **/
    protected final RemoteBatchFetcher fetcher;

    /**
     * The width of tuples (i.e. column count).
     **/
    protected final int width;

    /**
     * The tuple buffer returned through {@link #getRow}.
     **/
    protected final Object[] row;

    /**
     * The buffer of bindings sent to the back-end.
     **/
    protected final ObjectRowTable buffer;

    /**
     * The writer filling the buffer.
     **/
    protected final TupleHashTable bufferWriter;

    /**
     * The context taken from the last predicate arguments found in the bindings,
     * used to resolve deferred values (i.e. {@link DeferredValue}), or {@code null}.
     **/
    protected JoinSpec transform;

    /**
     * The current position.
     **/
    protected int position;

    /**
     * The current batch.
     **/
    protected ObjectRowTable currentBatch;

    /**
     * The current row index within the current batch.
     **/
    protected int batchIndex;

    /**
     * Create a new remote batch iterator operator.
     *
     * @param source the event source
     * @param factory the factory
     * @param context the query context
     * @param child the child operator
     * @param fetcher the fetcher of batches of tuples from a remote back-end.
     * @param width the tuple width
     **/
    public RemoteBatchIterator(ChangeListener source, Controller factory, QueryContext context, DocumentNode child, RemoteBatchFetcher fetcher, int width) {
			boolean _rte=RemoteOntology.stopped;
        this.source = source;
        this.factory = factory;
        this.child = child;
        this.fetcher = fetcher;
        this.width = width;
        this.row = new Object [width];
        this.buffer = new ObjectRowTable(Math.max(1, child.getWidth()));
        this.bufferWriter = new TupleHashTable(buffer);
        this.transform = null;
			if (_rte) KAON2Exception.counter++;
    }

    // from the DocumentNode interface
    public int getWidth() {
        return width;
    }

    // from the DocumentNode interface
    public void open() throws KAON2Exception {
        position = 0;
        currentBatch = null;
        transform = null;
        child.open();
        fetchBatch(BATCH_SIZE);
        if (currentBatch!=null)
            fillRow();
        if (source!=null)
            source.opened(this);
    }

    // from the DocumentNode interface
    public void close() throws KAON2Exception {
        if (source!=null)
            source.closed(this);
        currentBatch = null;
        transform = null;
        child.close();
    }

    // from the DocumentNode interface
    public Object[] getRow() {
        return row;
    }

    // from the DocumentNode interface
    public boolean isExhausted() {
        return currentBatch==null;
    }

    // from the DocumentNode interface
    public void advance() throws KAON2Exception {
        if (currentBatch!=null) {
            ++position;
            if (batchIndex>=currentBatch.getRowCount())
                fetchBatch(BATCH_SIZE);
            if (currentBatch!=null)
                fillRow();
            if (source!=null)
                source.advanced(this);
        }
    }

    // from the DocumentNode interface
    public int getPosition() throws KAON2Exception {
        return position;
    }

    /**
     * Returns the child operator.
     **/
    public DocumentNode getChild() {
        return child;
    }

    /**
     * Fetches a batch of bindings.
     *
     * @param batchSize the maximal batch size.
     * @exception KAON2Exception thrown if an error occurs.
     **/
    protected void fetchBatch(int batchSize) throws KAON2Exception {
			boolean _rte=RemoteOntology.stopped;
        while (!child.isExhausted()) {
            // fill the buffer with newly acquired batch
        	bufferWriter.clear();
            final int width=child.getWidth();
            fill: {
                if (width==0) {
                    if (child.isExhausted())
                        break fill;
                    // root with the {null} binding
                    bufferWriter.addOrGet(NULL_ROW,null);
                    child.advance();
                    if (!_rte) break fill;
                }

                // for every row in the top-level batch fill the bindings table until some limit is reached
                final Object[] row=child.getRow();
                for (int size=batchSize;!child.isExhausted() && size-->0;) {
                    // possibly extract keys
		            for (int i=width-1;i>=0;--i) {
		                Object obj=row[i];
		                if (obj instanceof PredicateArguments) {
		                    final PredicateArguments args=(PredicateArguments)obj;
		                	transform=args.getContext();
		                    row[i]=new DeferredValue(args.getIndex());
		                }
	                    if (_rte) break;
	                }
                    bufferWriter.addOrGet(row,null);
                    child.advance();
                    if (_rte) break;
                }
            }

            // fetch the results for the bindings
            try {
                currentBatch=fetcher.fetch(buffer);
            }
            catch (final RemoteException e) {
                throw new KAON2Exception(errorMessage,e);
            }
            
            // double-check for empty buffer
            if (currentBatch.getRowCount()>0) {
	            batchIndex=0;
	            return;
            }
            if (_rte) break;
        }
        currentBatch=null;
    }

    /**
     * Fills the row with the corresponding tuple back from the batch.
     **/
    protected void fillRow() {
        currentBatch.copyRowPrefix(batchIndex++,row,width);
        if (transform!=null)
            for (int i=width-1;i>=0;--i) {
                Object obj=row[i];
                if (obj instanceof DeferredValue)
                    row[i]=transform.getValue(((DeferredValue)obj).index);
							if (RemoteOntology.stopped) break;
						}
    }

    /**
     * The single binding used when the child has no columns.
     **/
    protected static final Object[] NULL_ROW=new Object[] {null};

    /**
     * The size of a batch to be transmitted.
     **/
    protected static final int BATCH_SIZE=100;

	private static String errorMessage;
}
