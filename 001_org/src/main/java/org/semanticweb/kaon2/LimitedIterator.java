/*
 * Wraps another DocumentNode to expose a window of its rows. skipSteps moves the delegate past the
 * first startFrom rows, and isDone then reports completion after batchSize advances, with a
 * negative batchSize meaning no limit. Rows and size come straight from the delegate.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

   /*
     Limited iterator allows to skip "startFrom" first elements and then
     iterates by maximum "batchSize" elements.
   */

public class LimitedIterator implements DocumentNode {

    protected final DocumentNode delegate;
    protected final int startFrom;
    protected final int batchSize;
    /**
     * Number of advance calls since the last skipSteps or rewind.
     */
    protected int cnt;

    public LimitedIterator(DocumentNode delegate,int startFrom,int batchSize) {
        this.delegate=delegate;
        this.startFrom=startFrom;
        this.batchSize=batchSize;
    }

    public int getSize() {
        return delegate.getSize();
    }

    public void skipSteps() throws KAON2Exception {
        // The counter is reset before skipping, so skipped rows never count toward the batch.
        cnt=0;
        delegate.skipSteps();
        for (int i=0;i<startFrom;i++) {
            delegate.advance();
            if (BlockNode.breakFlag!=0) break;
        }
    }

    /**
     * The delegate is rewound without skipping startFrom rows again.
     */
    public void rewind() throws KAON2Exception {
        cnt=0;
        delegate.rewind();
    }

    public Object[] getRow() throws KAON2Exception {        
        return delegate.getRow();        
    }

    public boolean isDone() throws KAON2Exception {
        // With batchSize=5, five advance calls after skipSteps set cnt to 5 and end the window
        // even if the delegate has rows left.
        return delegate.isDone() || (batchSize>=0 && cnt>=batchSize);
    }

    public void advance() throws KAON2Exception {
        cnt++;
        delegate.advance();
    }

    public int getPosition() {
        // The position is relative to the window, not to the delegate.
        return cnt;
    }
}
