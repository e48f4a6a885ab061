/*
 * Runnable that walks the keyed cursor of a RangeScan and hands each tuple whose key lies within
 * the scan's inclusive bounds to the holder.
 */
package org.semanticweb.kaon2;

public class ScanRunnable implements Runnable {
    protected final KeyedCursor source_;
    final RangeScan holder_;
    
    public ScanRunnable(RangeScan holder) {
        holder_=holder;
        source_=(KeyedCursor)holder_.source;
    }
    
    
	public void run() {
		int min=holder_.this$0.lowerBound;
        int max=holder_.this$0.upperBound;
        while (!source_.isExhausted()) {
            // The key is stored on the holder before the range check, so the holder always sees
            // the latest key read.
            holder_.currentKey=source_.currentKey();
            // Bounds are inclusive: with bounds 3 and 7, keys 3 and 7 pass and key 8 does not.
            if (min<=holder_.currentKey && holder_.currentKey<=max) {
                // A sentinel first value skips the tuple; handleTuple returning true ends the run
                // without setting finished.
                if (holder_.tuple[0]!=Markers.sentinel && holder_.handleTuple(holder_.tuple))
                    return;
            }
            source_.next();
            if (LoopControl.flag != 0)
                break;
        }
        // Reached on exhaustion, or when LoopControl.flag is nonzero after a step.
        holder_.finished=true;

	}

}
