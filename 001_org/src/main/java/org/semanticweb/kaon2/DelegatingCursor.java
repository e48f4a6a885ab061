package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * An implementation of the <code>MetadataCursor</code> interface.
 * It stores an inner cursor and delegates most method calls to that cursor.
 */
public class DelegatingCursor implements MetadataCursor {
    
    protected final TupleCursor cursor_;
    final SimpleGoalFactory owner_;
    
    public DelegatingCursor(SimpleGoalFactory owner,TupleCursor cursor) {
        owner_=owner;
        cursor_=cursor;
    }

    /* (non-Javadoc)
     * @see MetadataCursor#getMetadata()
     */
    public GoalFactory getMetadata() {
        return owner_;
    }

    /* (non-Javadoc)
     * @see MetadataCursor#getFlags()
     */
    public boolean[] getFlags() {
        return SimpleGoalFactory.flags;
    }

    /* (non-Javadoc)
     * @see MetadataCursor#getIndexes()
     */
    public int[][] getIndexes() {
        return (int[][])null;
    }

    /* (non-Javadoc)
     * @see MetadataCursor#getDefaults()
     */
    public Object[] getDefaults() {
        return SimpleGoalFactory.defaults;
    }

    /* (non-Javadoc)
     * @see TupleCursor#size()
     */
    public int size() {
        return cursor_.size();
    }

    /* (non-Javadoc)
     * @see TupleCursor#advance()
     */
    public void advance() throws KAON2Exception {
        cursor_.advance();
    }

    /* (non-Javadoc)
     * @see TupleCursor#reset()
     */
    public void reset() throws KAON2Exception {
        cursor_.reset();
    }

    /* (non-Javadoc)
     * @see TupleCursor#getValues()
     */
    public Object[] getValues() throws KAON2Exception {
        return cursor_.getValues();
    }

    /* (non-Javadoc)
     * @see TupleCursor#isExhausted()
     */
    public boolean isExhausted() throws KAON2Exception {
        return cursor_.isExhausted();
    }

    /* (non-Javadoc)
     * @see TupleCursor#next()
     */
    public void next() throws KAON2Exception {
        cursor_.next();
    }

    /* (non-Javadoc)
     * @see TupleCursor#getPosition()
     */
    public int getPosition() throws KAON2Exception {
        return cursor_.getPosition();
    }

}
