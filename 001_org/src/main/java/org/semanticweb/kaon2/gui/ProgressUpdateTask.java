/*
 * Passes a completed work-unit count to the reporter only when it is a multiple of 1000, so 2000
 * is redrawn while 2500 is dropped.
 */
package org.semanticweb.kaon2.gui;

class ProgressUpdateTask implements Runnable {
    final int workUnitsCompleted;

    final ProgressReporter outer;

    ProgressUpdateTask( ProgressReporter outer, int workUnitsCompleted ) {
        this.outer = outer;
        this.workUnitsCompleted = workUnitsCompleted;
    }

    public void run() {
        if ( ( workUnitsCompleted % 1000 ) == 0 ) {
            this.outer.showProgress(workUnitsCompleted);                            
        }
    }
}
