/*
 * Runs one rule's cursor to the end, classifying each tuple through valueSource and testing the
 * accepted ones against filter. Along the way it counts iterations, skips and acceptances. The
 * counts are reset at the start of each execute and read afterwards through the getters. create
 * chooses a notifying variant when a change listener is given.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Rule;

public class RuleMatcher implements Evaluator2 {
    protected final Rule rule;
    protected final ArgumentSpec filter;
    protected final ExpressionSpec valueSource;
    protected final DocumentNode cursor;
    /**
     * The counters hold the last run's totals; after an exception they show partial counts up to
     * the failing tuple.
     */
    protected int iterations;
    protected int skipped;
    protected int accepted;
    
    public RuleMatcher(Rule rule,ArgumentSpec filter,ExpressionSpec valueSource,DocumentNode cursor){
        this.rule=rule;
        this.filter=filter;
        this.valueSource=valueSource;
        this.cursor=cursor;
    }
    
    public void execute() throws KAON2Exception {
        int b=RuleSetEvaluation.stopFlag;
        this.iterations=0;
        this.skipped=0;
        this.accepted=0;
        this.cursor.open();
        try{
            // The buffer is fetched once, and the filter tests this buffer, not the cursor tuple
            // itself.
            Object[] values=this.valueSource.getBuffer();
            do{
                if(this.cursor.isAfterLast()){
                    break;
                }
                this.iterations++;
                TupleStatus spec=this.valueSource.classify(this.cursor.getTuple());
                // status 1 counts tuples accepted by the filter, 2 counts skipped ones, 3 aborts
                switch(TupleStatusSwitchMap.ordinalMap[spec.ordinal()]){
                case 1:
                    // iterations counts every tuple, so iterations minus skipped minus accepted
                    // gives the tuples that failed the filter or hit default. For example, 10
                    // tuples with 3 skipped and 5 accepted leaves 2.
                    if(this.filter.matches(values)){
                        this.accepted++;
                        if(b!=0){
                            this.skipped++;
                            throw new TupleRejectedException();
                        }
                    }
                    break;
                case 2:
                    this.skipped++;
                    if(b!=0){
                        throw new TupleRejectedException();
                    }
                    break;
                case 3:
                    throw new TupleRejectedException();
                default:
                    break;
                }
                this.cursor.next();
            }while(b==0);
        }finally{
            // Closing in finally releases the cursor even when TupleRejectedException ends the
            // run.
            this.cursor.close();
        }
    }

    public void accept(RuleVisitor ruleVisitor){
        ruleVisitor.visit(this);
    }

    public Rule getRule(){
        return this.rule;
    }

    public DocumentNode getCursor(){
        return this.cursor;
    }

    public ArgumentSpec getFilter(){
        return this.filter;
    }

    public int getIterations(){
        return this.iterations;
    }

    public int getSkipped(){
        return this.skipped;
    }

    public int getAccepted(){
        return this.accepted;
    }

    public static RuleMatcher create(ChangeListener changeListener,Rule rule,ArgumentSpec filter,ExpressionSpec valueSource,DocumentNode cursor){
        // A null listener gives the plain matcher; otherwise NotifyingRuleMatcher gets the same
        // arguments plus the listener.
        if(changeListener==null){
            return new RuleMatcher(rule,filter,valueSource,cursor);
        }else{
            return new NotifyingRuleMatcher(changeListener,rule,filter,valueSource,cursor);
        }
    }
    
}
