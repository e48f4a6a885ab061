/*
 * Cursor view that drops the last two columns of an inner cursor and shows only the inner tuples
 * whose second-to-last value is null. Every move of the inner cursor is followed by refill, which
 * steps ahead to the next such tuple and copies its leading columns into a buffer owned by this
 * cursor. Reset alone does not refill. Position counts the tuples shown since the last advance or
 * reset, not the inner cursor's position.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public class TrimmedCursor implements TupleCursor {

    protected final TupleCursor cursor_;
    protected final Object[] buffer_;
    protected int count_;

    public TrimmedCursor(TupleCursor cursor) {
        cursor_=cursor;
        // The inner tuples need at least two columns: an inner size of 5 gives a buffer of 3
        // slots, while a size below 2 makes the array size negative.
        buffer_=new Object[cursor_.size()-2];
    }
    
    public int size() {
        return cursor_.size()-2;
    }

    public void advance() throws KAON2Exception {
        // Position is cleared before the inner cursor moves, so the first qualifying tuple after
        // advance has position 0.
        reset();
        count_=0;
        cursor_.advance();
        // Without refill, the buffer would keep the previous tuple and could show one whose
        // second-to-last value is not null.
        refill();
    }

    public void reset() throws KAON2Exception {
        count_=0;
        cursor_.reset();
    }

    public Object[] getValues() throws KAON2Exception {
        return buffer_;
    }

    public boolean isExhausted() throws KAON2Exception {
        return cursor_.isExhausted();
    }

    public void next() throws KAON2Exception {
        ++count_;
        cursor_.next();
        // The count grows by one for each call even though refill may skip several inner tuples.
        refill();
    }

    public int getPosition() throws KAON2Exception {
        return count_;
    }

    // Copies the first tuple of the inner cursor whose second-to-last value is null.
    protected void refill() throws KAON2Exception {
    	// The flag is read once on entry; when it is nonzero, a match is copied without returning
    	// and the loop stops after one inner step.
    	int dummyFlag = CursorControl.flag;
        // The array is fetched once, so later checks see new tuples only if the inner cursor
        // updates this array in place.
        Object[] buffer=cursor_.getValues();
        while (!cursor_.isExhausted()) {
            if (buffer[buffer.length-2]==null) {
                // Copies only the leading size-2 columns; with 5 inner columns, indexes 0 to 2 are
                // copied and 3 and 4 are dropped.
                System.arraycopy(buffer,0,buffer_,0,buffer_.length);
                if (dummyFlag == 0)
                	return;
            }
            cursor_.next();
            if (dummyFlag != 0)
            	break;
        }
    }
}
