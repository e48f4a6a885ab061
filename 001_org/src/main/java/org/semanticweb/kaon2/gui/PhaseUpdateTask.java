/*
 * Sets the reporter's current phase name and redraws its progress at zero, so the new phase starts
 * from the beginning.
 */
package org.semanticweb.kaon2.gui;

class PhaseUpdateTask implements Runnable {
    final String phase;
    final ProgressReporter outer;
    PhaseUpdateTask( ProgressReporter outer, String phase ) { this.outer = outer; this.phase = phase; }

    public void run() {
        this.outer.phase = this.phase;
        this.outer.showProgress(0);
    }
}
