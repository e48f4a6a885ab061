/*
 * Wraps a tuple cursor so that every move through its tuples also pushes the current tuple into a
 * binding handler. The constructor keeps the inner cursor's value array once. Advance and next
 * move the inner cursor first and then pass that array, at its full length, to bind. The other
 * cursor methods delegate unchanged. The static factory picks the listening subclass when a change
 * listener is supplied.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public class BoundCursor implements TupleCursor, VisitableNode {
    protected final BindingHandler bindings_;
    protected final TupleCursor cursor_;
    protected final Object[] bindingsSnapshot_;

    public BoundCursor(BindingHandler bindings,TupleCursor cursor) throws KAON2Exception {
        bindings_=bindings;
        cursor_=cursor;
        // Taken once here, so getValues and bind always use this one array reference; they see new
        // values only if the inner cursor updates this array in place.
        bindingsSnapshot_=cursor_.getValues();
    }

    public int size() {
        return cursor_.size();
    }

    public void advance() throws KAON2Exception {
        cursor_.advance();
        // Binding comes after the inner move, so the handler receives the tuple at the new
        // position.
        bindings_.bind(bindingsSnapshot_,bindingsSnapshot_.length);
    }

    public void reset() throws KAON2Exception {
        cursor_.reset();
    }

    public Object[] getValues() throws KAON2Exception {
        return bindingsSnapshot_;
    }

    public boolean isExhausted() throws KAON2Exception {
        return cursor_.isExhausted();
    }

    public void next() throws KAON2Exception {
        cursor_.next();
        bindings_.bind(bindingsSnapshot_,bindingsSnapshot_.length);
    }

    public int getPosition() throws KAON2Exception {
        return cursor_.getPosition();
    }
    
    public TupleCursor getInner() {
        return cursor_;
    }
    
    public void accept(RuleVisitor visitor) {
        visitor.visit(this);
    }


    /**
     * A null listener gives a plain BoundCursor; any other listener gives a ListeningBoundCursor
     * built from the same bindings and cursor.
     */
    public static BoundCursor create(ChangeListener changeListener,BindingHandler bindings,TupleCursor cursor) throws KAON2Exception {
        if (changeListener==null)
            return new BoundCursor(bindings,cursor);
        else
            return new ListeningBoundCursor(changeListener,bindings,cursor);
    }
}
