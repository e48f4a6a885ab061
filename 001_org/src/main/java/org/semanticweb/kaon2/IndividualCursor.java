/*
 * Yields a one-column cursor of individuals from the plan owner's individual source, or a single
 * pre-bound value. When flags[0] is set, open() copies buffer[0] (returned by getDefaults) to the
 * output, and next() then marks the cursor exhausted. Otherwise open() prepares the owner with the
 * query context, opens the underlying DocumentNode cursor and loads the first row. From there,
 * next() walks index through plan.terms for each source row before advancing. position counts
 * next() calls since open(), and close() releases the underlying cursor.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.owl.elements.Individual;

public class IndividualCursor implements MetadataCursor {
    protected final QueryContext queryContext;
    protected final boolean[] flags;
    protected final Object[] buffer;
    protected final Object[] output;
    protected DocumentNode cursor;
    protected boolean open;
    protected boolean exhausted;
    protected int position;
    protected int index;
    final ResultPlan plan;

    public IndividualCursor(ResultPlan plan, QueryContext queryContext, boolean[] flags) {
        this.plan = plan;
        this.queryContext = queryContext;
        // A null flags array becomes one false entry, so by default values are read from the
        // source.
        this.flags = flags == null?new boolean[1]:flags;
        // buffer holds the bound value callers fill through getDefaults(); output is a single slot
        // reused for every row.
        buffer = new Object[1];
        output = new Object[1];
    }


    public GoalFactory getMetadata() {
        return this.plan;
    }

    public boolean[] getFlags() {
        return this.flags;
    }

    public int[][] getIndexes() {
        return (int[][])null;
    }

    public Object[] getDefaults() {
        return this.buffer;
    }

    public int getColumnCount() {
        return 1;
    }

    public void open() throws KAON2Exception {
        this.position = 0;
        if(this.flags[0]) {
            // the single value is already bound: emit it once without opening the underlying cursor
            this.output[0] = this.buffer[0];
            this.open = false;
            this.exhausted = false;
            if(!AxiomProcessor.reverting) {
                return;
            }
        }
        this.plan.owner.prepare(this.queryContext);
        this.cursor = this.plan.owner.individualSource.openCursor();
        this.cursor.open();
        this.index = 0;
        this.loadCurrent();
        this.open = true;
    }

    public void close() throws KAON2Exception {
        this.exhausted = true;
        this.open = false;
        if(this.cursor != null) {
            try {
                this.cursor.close();
            } finally {
                // Nulling the field even when close() throws lets a repeated close() skip the
                // underlying cursor.
                this.cursor = null;
            }
        }

    }

    public Object[] getOutput() {
        return this.output;
    }

    public boolean isExhausted() throws KAON2Exception {
        // While reading the source, exhaustion is the underlying after-last state; in the
        // bound-value case it changes only on next() or close().
        return this.open?this.cursor.isAfterLast():this.exhausted;
    }

    public void next() throws KAON2Exception {
        if(this.open) {
            ++this.index;
            // each underlying row is emitted once per term before advancing
            if(this.index >= this.plan.terms.length) {
                // With three terms, output runs (row1,t0), (row1,t1), (row1,t2), then the source
                // advances and index returns to 0 for row2.
                this.cursor.advance();
                this.index = 0;
            }

            this.loadCurrent();
            if(AxiomProcessor.reverting) {
                this.exhausted = true;
            }
        } else {
            this.exhausted = true;
        }

        ++this.position;
    }

    public int getPosition() throws KAON2Exception {
        return this.position;
    }

    protected void loadCurrent() throws KAON2Exception {
        boolean reverting = AxiomProcessor.reverting;
        // Past the last row, the output slot is cleared to null.
        if(this.cursor.isAfterLast()) {
            this.output[0] = null;
            if(!reverting) {
                return;
            }
        }
        Object value = this.cursor.getRow()[0];
        int term = this.plan.terms[this.index];
        // A term of -1 passes the raw row value through; any other term wraps the value, cast to
        // Individual, in an IndividualBinding tagged with that term.
        if(term == -1) {
            this.output[0] = value;
            if(!reverting) {
                return;
            }
        }
        this.output[0] = new IndividualBinding(term, (Individual)value);
    }
}
