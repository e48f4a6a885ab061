/*
 * Drives one saturation loop. Each clause taken from the agenda passes through the preprocessors
 * in order, is recorded in the fact store and the result, and is then given to each rewriter;
 * conclusions that are not redundant go back onto the agenda. The loop ends when the agenda is
 * empty or the result reports it is finished. saturate chooses between a plain loop and one that
 * reports each step to a SaturationListener. All collaborators come from the caller, so their
 * state carries over between calls.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the inputs and outputs of one saturation run.
 **/
public class ReasoningRun {
    
    protected final Controller controller;
    protected final AxiomIndex termFactory;
    /**
     * Rewriters, applied in array order to every selected clause.
     */
    protected final Rewriter2[] rules;
    protected final Preprocessor[] preprocessors;
    protected final FactStore factStore;
    protected final Agenda agenda;
    protected final SaturationResult result;

    /**
     * May be null, in which case saturate uses the plain loop.
     */
    protected final SaturationListener listener;
    
    public ReasoningRun( Controller controller,
                         AxiomIndex termFactory,
                         Rewriter2[] rewriters,
                         Preprocessor[] preprocessors,
                         FactStore factStore,
                         Agenda agenda,
                         SaturationResult result,
                         SaturationListener listener ) {
        this.controller = controller;
        this.termFactory = termFactory;
        this.rules = rewriters;
        this.agenda = agenda;
        this.preprocessors = preprocessors;
        this.factStore = factStore;
        this.result = result;
        this.listener = listener;
    }
    
    public AxiomIndex getTermFactory() {
        return termFactory;
    }
    
    public FactStore getFactStore() {
        return factStore;
    }
    
    public Agenda getAgenda() {
        return agenda;
    }
    
    public SaturationResult getResult() {
        return result;
    }
    
    /**
     * Runs the saturation procedure and tests for completion.
     */
    public boolean isFinished() 
        throws InterruptedException {
        // Runs the whole loop before it asks the result, so this call is as costly as saturate.
        saturate();
        return result.isFinished();
    }
    
    /**
     * Runs the saturation procedure.
     */
    public void saturate() 
        throws InterruptedException {
        if ( listener == null ) {
            // With no listener, the plain loop avoids every callback.
            runPlain();
            if ( !Clause2.checking ) return;
        }
        runWithListener();
    }
    
    protected void runPlain() throws InterruptedException {
        boolean checking = Clause2.checking;
        // temporary buffers for holding intermediate results
        List<Clause2> derived = new ArrayList<Clause2>( 100 );
        List<Clause2> removed = new ArrayList<Clause2>( 100 );
        // One buffer is reused for every selected clause and is shared by the fact store, the
        // result and the rewriters.
        ClauseBuffer buffer = new ClauseBuffer();
        // repeat until the agenda is empty
        while ( agenda.hasNext() ) {
            Clause2 selected = agenda.current();
            // preprocess the clause
            for ( int i = 0; selected != null && 
                             i < preprocessors.length; ++i ) {
                // A preprocessor may return null to discard the clause. The loop condition then
                // stops any further preprocessing, and the clause is skipped below.
                selected = preprocessors[i].preprocess
                    ( this, selected );
                if (checking) break;
            }
            if ( selected != null ) {
                // The order matters: the fact store sees the clause before result.process runs,
                // and record comes before the finish test, so the clause that finishes the run is
                // still recorded.
                factStore.recordDerived( selected, buffer );
                result.process( selected, removed, factStore );
                // record the selected clause in result
                result.record( selected, buffer );
                // Returns at once, so any clauses still on the agenda stay there and the rewriters
                // never see this clause.
                if ( result.isFinished() ) return;
                // run the rewriters on this clause
                for ( int i = 0; i < rules.length; ++i ) {
                    rules[i].rewrite( this, selected, buffer, derived );
                    if (checking) break;
                }
                // Only conclusions not judged redundant are queued. Clearing derived afterwards
                // makes the next selected clause start with an empty list.
                for ( int i = 0; i < derived.size(); ++i ) {
                    Clause2 clause = derived.get( i );
                    if ( !clause.isRedundant() )
                        agenda.push( clause );
                    if (checking) break;
                }
                derived.clear();
            }
            // Gives the controller a chance to interrupt between clauses.
            controller.checkInterrupt();
            if (checking) break;
        }
    }
    
    /**
     * The same loop as runPlain, with listener callbacks around each step. begin and end bracket
     * the run, but end is reached only when the loop exits without an exception.
     */
    protected void runWithListener() throws InterruptedException {
        boolean checking = Clause2.checking;
        listener.begin( this );
        // temporary buffers for holding intermediate results
        List<Clause2> derived = new ArrayList<Clause2>( 100 );
        List<Clause2> removed = new ArrayList<Clause2>( 100 );
        ClauseBuffer buffer = new ClauseBuffer();
        while ( agenda.hasNext() ) {
            Clause2 selected = agenda.current();
            listener.beforeClause( this, selected );
            // preprocess the clause
            for ( int i = 0; selected != null && 
                             i < preprocessors.length; ++i ) {
                Preprocessor p = preprocessors[i];
                Clause2 original = selected;
                selected = p.preprocess( this, selected );
                // This is a reference comparison, so afterPreprocess fires only when a
                // preprocessor returned a different object, including null.
                if ( selected != original )
                    listener.afterPreprocess( this, original, selected, p );
                if (checking) break;
            }
            if ( selected != null ) {
                factStore.recordDerived( selected, buffer );
                listener.onSelected( this, selected, buffer );
                result.process( selected, removed, factStore );
                if ( !removed.isEmpty() )
                    listener.onRemoved( this, selected, removed );
                // record the selected clause in result
                result.record( selected, buffer );
                listener.afterClause( this, selected );
                // Breaks instead of returning, so that listener.end still runs.
                if ( result.isFinished() ) break;
                // run the rewriters on this clause
                for ( int i = 0; i < rules.length; ++i ) {
                    Rewriter2 p = rules[i];
                    p.rewrite( this, selected, buffer, derived );
                    // Conclusions are drained after each rewriter rather than after all of them.
                    // This lets onAdded name the rewriter p that produced each clause, and it is
                    // reported for redundant clauses as well.
                    for ( int j = 0; j < derived.size(); ++j ) {
                        Clause2 clause = derived.get( j );
                        boolean redundant = clause.isRedundant();
                        if ( !redundant )
                            agenda.push( clause );
                        listener.onAdded( this, 
                                          selected, 
                                          clause, 
                                          redundant, 
                                          p );
                        if (checking) break;
                    }
                    derived.clear();
                    if (checking) break;
                }
            }
            controller.checkInterrupt();
            if (checking) break;
        }
        listener.end( this );
    }
    
}
