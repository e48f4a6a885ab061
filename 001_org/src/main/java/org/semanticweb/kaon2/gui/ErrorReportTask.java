/*
 * Ends an evaluation that failed: it detaches the worker from its owner, refreshes the controls
 * and clears the status bar, and only then passes the error to the GUI for reporting.
 */
package org.semanticweb.kaon2.gui;

import org.semanticweb.kaon2.api.KAON2Exception;

class ErrorReportTask implements Runnable {
    final KAON2Exception error;
    final EvaluationWorker outer;
    ErrorReportTask( EvaluationWorker outer, KAON2Exception error ) {
        this.outer = outer;
        this.error = error;
    }

    public void run() {
        this.outer.owner.worker = null;
        this.outer.owner.updateControls();
        this.outer.owner.statusBar.clear();
        this.outer.owner.gui.reportError( error );
    }
}
