package org.semanticweb.kaon2;

/**
 * Node that forwards its attach, detach and refresh events to a {@link ChangeListener}.
 */
public class ListenerNode extends AbstractNode {

    protected final ChangeListener listener;

    final BoundPairPredicate owner;

    /**
     * Constructs a listener node with the given owner and listener.
	 * @param owner owning predicate
	 * @param listener listener receiving the events
     */
    public ListenerNode(BoundPairPredicate owner, ChangeListener listener) {
        super(owner);
        this.owner = owner;
        this.listener = listener;
    }

    /**
     * Attaches the listener node.
     */
    @Override
    public void attach() {
        super.attach();
        listener.nodeAttached(this);
    }

    /**
     * Detaches the listener node.
     */
    @Override
    public void detach() {
        listener.nodeDetached(this);
        super.detach();
    }

    @Override
    public void refresh() {
        super.refresh();
        listener.nodeRefreshed(this);
    }

}
