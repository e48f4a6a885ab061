/*
 * Wraps a predicate binding's relation node so that its listener is told of each open, close and
 * reset.
 */
package org.semanticweb.kaon2;

/**
 * Notifies a <code>ChangeListener</code> when it is opened, closed or reset.
 * 
 */
public class NotifyingNode2 extends AbstractRelationNode {
    protected ChangeListener listener;
    final PredicateBinding binding;
    
    public NotifyingNode2(PredicateBinding binding,ChangeListener listener) {
        super(binding);
        this.binding=binding;
        this.listener=listener;
    }

    @Override
    public void open() {
        super.open();
        listener.opened(this);
    }

    @Override
    public void close() {
        // The listener is called before the superclass close, but after the superclass open and
        // reset.
        listener.closed(this);
        super.close();
    }

    @Override
    public void reset() {
        super.reset();
        listener.reset(this);
    }
}
