/*
 * Detaches the finished worker from its owner, then refreshes the owner's controls and clears its
 * status bar.
 */
package org.semanticweb.kaon2.gui;

class ClearStateTask implements Runnable {
    final EvaluationWorker outer;
    ClearStateTask( EvaluationWorker outer ) { this.outer = outer; }

    public void run() {
        this.outer.owner.worker = null;
        this.outer.owner.updateControls();
        this.outer.owner.statusBar.clear();
    }
}
