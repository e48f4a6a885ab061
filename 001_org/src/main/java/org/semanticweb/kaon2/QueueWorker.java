package org.semanticweb.kaon2;

/**
* A runnable which pulls input from an iterator until it is exhausted or the holder's state changes.
*/
public class QueueWorker implements Runnable {
    protected final RowIterator queue;
    final OuterWorkerHolder outer;

    public QueueWorker(OuterWorkerHolder holder) {
        outer=holder;
        queue=(RowIterator)holder.source;
    }

    public void run() {
        while (!queue.isExhausted()) {
            outer.current=queue.currentRow();
            if (outer.state[0]!=PredicateCursor.sentinel)
                return;
            queue.advance();
        }
        outer.finished=true;
    }
}
