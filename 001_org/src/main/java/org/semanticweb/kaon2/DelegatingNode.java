/*
 * Wraps a query result iterator so that a ChangeListener is told when this node opens, advances
 * and closes, reporting open and next after the superclass has done its work.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public class DelegatingNode extends QueryResultIterator {
    final QueryProcessor outer;

    protected ChangeListener delegate;

    public DelegatingNode(final QueryProcessor outer, ChangeListener delegate,
            QueryContext context, final boolean[] termsToEvaluate) {
        super(outer, context, termsToEvaluate);
        this.outer = outer;
        this.delegate = delegate;
    }

    @Override
    public void open() throws KAON2Exception {
        super.open();
        delegate.nodeOpened(this);
    }

    @Override
    public void close() throws KAON2Exception {
        // The listener is notified before the superclass closes, so it still sees the node in its
        // open state.
        delegate.nodeClosing(this);
        super.close();
    }

    @Override
    public void next() throws KAON2Exception {
        super.next();
        delegate.nodeAdvanced(this);
    }
}
