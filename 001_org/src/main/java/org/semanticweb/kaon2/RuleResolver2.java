/*
 * Derives new clauses by resolving a given clause against clauses held in the ClauseIndex that the
 * ReasoningRun returns as its result. A paired term match is combined with indexed role, concept
 * and equality clauses, while role, concept and positive equality clauses look up paired matches
 * keyed by their left term's start index. resolveAtom fills slots of a shared clause list
 * recursively; when a sequence is complete, buildClause instantiates the match, assembles and
 * simplifies a body and hands it to the ClauseBuilder. Results go to the caller's backBuffer, and
 * all working lists are instance fields reused across calls, so calls must not overlap.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;

public class RuleResolver2 implements Rewriter2 {
    /**
     * When true, buildClause joins each pair of replacement terms through combineAtoms, which may
     * add definition clauses; when false, it joins them by plain equalities, and the clause can
     * then be marked as not intermediate.
     */
    protected final boolean includeDisjunct;
    /**
     * Records the atoms and terms of the clause being built; it is cleared at the start of every
     * buildClause and queried by coversAll at the end.
     */
    protected final TermIndex index;
    /**
     * Body atoms of the clause under construction, refilled by each buildClause.
     */
    protected final List<EqualityAtom> body;
    /**
     * Scratch list for the two definition clauses that combineAtoms creates for each new symbol.
     */
    protected final List<EqualityAtom> head;
    protected final Unifier unifier;
    /**
     * Shared slot list handed to resolveAtom and buildClause: slot 0 holds the first side clause
     * and slot getPosition() holds the paired match. It only ever grows.
     */
    protected final List<Clause2> clauses;
    /**
     * Holds the argument-1 replacement term for each slot; it starts with 40 entries and is
     * replaced by a larger empty array when a longer clause needs it.
     */
    protected ExpressionBase[] terms;

    public RuleResolver2(boolean includeDisjunct) {
        this.includeDisjunct=includeDisjunct;
        index=new TermIndex();
        body=new ArrayList<EqualityAtom>();
        head=new ArrayList<EqualityAtom>();
        unifier=new Unifier();
        clauses=new ArrayList<Clause2>();
        terms=new ExpressionBase[40];
    }

    /**
     * Dispatches on the clause's type. With ControlFlags.breakLoops unset, every loop runs in full
     * and the method returns once the branch for the clause's type has run; with it set, each loop
     * stops after one pass and control falls through to the later branches.
     */
    public void resolveClauses(ReasoningRun stopCriterion, Clause2 clause, ClauseBuffer clauses, List<Clause2> backBuffer) {
        boolean breakLoops=ControlFlags.breakLoops;
        ClauseIndex index=(ClauseIndex)stopCriterion.getResult();
        if(clause instanceof PairedTermMatch) {
            PairedTermMatch matchedClause=(PairedTermMatch)clause;
            // The list must reach index getPosition(); for position 3 it is padded to four slots,
            // with slots 0 to 2 awaiting side clauses.
            List<Clause2> clausesBuffer=ensureClauseCapacity(matchedClause.getPosition()+1);
            clausesBuffer.set(matchedClause.getPosition(),matchedClause);

            Iterator roles=index.getRoleIndex().get(matchedClause.getArity());
            while(roles.hasNext()) {
                Clause2 role=(Clause2)roles.next();

                clausesBuffer.set(0,role);
                // A role clause passes the start index of its left term's argument 1 as the bound,
                // so resolveAtom adds only later roles with a smaller index.
                resolveAtom(stopCriterion,matchedClause,clausesBuffer,matchedClause.getPosition(),1,-1,true,role.getLiteral(0).getLeft().copyWithIndex(1).getStartIndex(),backBuffer);

                if(breakLoops) break;
            }

            Iterator types=index.getConceptIndex().get(matchedClause.getArity());
            while(types.hasNext()) {
                Clause2 type=(Clause2)types.next();

                clausesBuffer.set(0,type);
                // Concept clauses impose no bound and pass -1, which turns off the equality
                // extension.
                resolveAtom(stopCriterion,matchedClause,clausesBuffer,matchedClause.getPosition(),1,-1,true,Integer.MAX_VALUE,backBuffer);

                if(breakLoops) break;
            }

            Cursor2 equalities=index.getEqualityIndex().getCursor(matchedClause.getArity());
            while(!equalities.isDone()) {
                Clause2 equality=(Clause2)equalities.current();

                clausesBuffer.set(0,equality);
                // An equality clause turns on the equality extension, keyed by the start index of
                // its left term's argument 0.
                resolveAtom(stopCriterion,matchedClause,clausesBuffer,matchedClause.getPosition(),1,equality.getLiteral(0).getLeft().copyWithIndex(0).getStartIndex(),true,Integer.MAX_VALUE,backBuffer);

                equalities.advance();
                if(breakLoops) break;
            }

            if(!breakLoops) return;
        }

        if(clause instanceof RoleClause) {
            // Paired matches are looked up by the start index of this role clause's left term.
            Iterator iterator=index.getPairedMatchIndex().get(clause.getLiteral(0).getLeft().getStartIndex());
            while(iterator.hasNext()) {
                PairedTermMatch pairedMatch=(PairedTermMatch)iterator.next();
                List<Clause2> clausesBuffer=ensureClauseCapacity(pairedMatch.getPosition()+1);
                clausesBuffer.set(pairedMatch.getPosition(),pairedMatch);

                // A match of position 1 needs only slot 0, so the resolvent is built at once with
                // no recursion.
                if(pairedMatch.getPosition()==1) {
                    clausesBuffer.set(0,clause);
                    Clause2 target=buildClause(stopCriterion,pairedMatch,clausesBuffer,pairedMatch.getPosition(),backBuffer);
                    if(!target.isTautology())
                        backBuffer.add(target);
                }

                if(pairedMatch.getPosition()!=1||breakLoops) {
                    // For other positions, the role clause first takes slot 0 with recursion from
                    // slot 1. It is then pinned in slot 1 while each concept or equality clause
                    // takes slot 0, and recursion resumes at slot 2.
                    clausesBuffer.set(0,clause);
                    resolveAtom(stopCriterion,pairedMatch,clausesBuffer,pairedMatch.getPosition(),1,-1,true,Integer.MAX_VALUE,backBuffer);

                    clausesBuffer.set(1,clause);
                    Iterator types=index.getConceptIndex().get(pairedMatch.getArity());
                    while(types.hasNext()) {
                        Clause2 type=(Clause2)types.next();

                        clausesBuffer.set(0,type);
                        resolveAtom(stopCriterion,pairedMatch,clausesBuffer,pairedMatch.getPosition(),2,-1,true,Integer.MAX_VALUE,backBuffer);

                        if(breakLoops) break;
                    }

                    Cursor2 equalities=index.getEqualityIndex().getCursor(pairedMatch.getArity());
                    while(!equalities.isDone()) {
                        Clause2 equality=(Clause2)equalities.current();

                        clausesBuffer.set(0,equality);
                        resolveAtom(stopCriterion,pairedMatch,clausesBuffer,pairedMatch.getPosition(),2,equality.getLiteral(0).getLeft().copyWithIndex(0).getStartIndex(),true,Integer.MAX_VALUE,backBuffer);

                        equalities.advance();
                        if(breakLoops) break;
                    }
                }

                if(breakLoops) break;
            }

            if(!breakLoops) return;
        }

        if(clause instanceof ConceptClause) {
            Iterator iterator=index.getPairedMatchIndex().get(clause.getLiteral(0).getLeft().getStartIndex());
            while(iterator.hasNext()) {
                PairedTermMatch pairedMatch=(PairedTermMatch)iterator.next();
                List<Clause2> clausesBuffer=ensureClauseCapacity(pairedMatch.getPosition()+1);
                clausesBuffer.set(pairedMatch.getPosition(),pairedMatch);

                clausesBuffer.set(0,clause);
                resolveAtom(stopCriterion,pairedMatch,clausesBuffer,pairedMatch.getPosition(),1,-1,true,Integer.MAX_VALUE,backBuffer);

                if(breakLoops) break;
            }

            if(!breakLoops) return;
        }

        if(clause instanceof EqualityClause && clause.getLiteral(0).isPositive()) {
            ExpressionBase functionTerm=clause.getLiteral(0).getLeft();
            // Only a positive equality whose left term has two arguments can meet a paired match;
            // the start index of its argument 0 keys the equality extension.
            if(functionTerm.getKind()==2) {
                int functionIndex=functionTerm.copyWithIndex(0).getStartIndex();
                Iterator iterator=index.getPairedMatchIndex().get(functionTerm.getStartIndex());
                while(iterator.hasNext()) {
                    PairedTermMatch pairedMatch=(PairedTermMatch)iterator.next();
                    List<Clause2> clausesBuffer=ensureClauseCapacity(pairedMatch.getPosition()+1);
                    clausesBuffer.set(pairedMatch.getPosition(),pairedMatch);

                    clausesBuffer.set(0,clause);
                    resolveAtom(stopCriterion,pairedMatch,clausesBuffer,pairedMatch.getPosition(),1,functionIndex,true,Integer.MAX_VALUE,backBuffer);

                    if(breakLoops) break;
                }
            }
        }
    }

    /**
     * Fills slot lastPosition with each admissible role clause and then each admissible equality
     * clause, recursing to the next slot; when lastPosition equals clauseLength, all slots are set
     * and the resolvent is built. Roles are tried only while pairVariableUsed is true, and
     * choosing an equality sets it false, so in any sequence all roles come before all equalities.
     */
    protected void resolveAtom(ReasoningRun stopCriterion, PairedTermMatch pairedMatch, List<Clause2> literals, int clauseLength, int lastPosition, int equalityPredicateIndex, boolean pairVariableUsed, int maxRelevantIndex, List<Clause2> backBuffer) {
        boolean breakLoops=ControlFlags.breakLoops;
        if(lastPosition==clauseLength) {
            Clause2 nextBase=buildClause(stopCriterion,pairedMatch,literals,clauseLength,backBuffer);
            if(!nextBase.isTautology())
                backBuffer.add(nextBase);

            if(!breakLoops) return;
        }

        ClauseIndex index=(ClauseIndex)stopCriterion.getResult();

        if(pairVariableUsed) {
            Iterator roles=index.getRoleIndex().get(pairedMatch.getArity());
            while(roles.hasNext()) {
                RoleClause role=(RoleClause)roles.next();
                ExpressionBase pairVariable=role.getLiteral(0).getLeft().copyWithIndex(1);
                // Requiring a strictly smaller index than the previous choice fixes one order per
                // combination: 7 then 4 is accepted, while 4 then 7 or 4 then 4 is not, so no
                // permutation or repeat is generated.
                if(pairVariable.getStartIndex()<maxRelevantIndex) {
                    literals.set(lastPosition,role);
                    resolveAtom(stopCriterion,pairedMatch,literals,clauseLength,lastPosition+1,equalityPredicateIndex,true,pairVariable.getStartIndex(),backBuffer);
                }

                if(breakLoops) break;
            }
        }

        // A value of -1 means the sequence may not contain equality clauses.
        if(equalityPredicateIndex!=-1) {
            // Argument 1 of the left term of the slot 0 clause; any equality whose left argument 1
            // equals it is skipped.
            ExpressionBase properEqualityTermLeft=literals.get(0).getLiteral(0).getLeft().copyWithIndex(1);

            Cursor2 equalities=index.getEqualityIndex().getCursorFor(pairedMatch.getArity(),equalityPredicateIndex);
            while(!equalities.isDone()) {
                EqualityClause equality=(EqualityClause)equalities.current();
                EqualityAtom otherEqualityAtom=equality.getLiteral(0);
                ExpressionBase otherEqualityLeft=otherEqualityAtom.getLeft();
                ExpressionBase otherEqualityTermLeft=otherEqualityLeft.copyWithIndex(1);
                if(otherEqualityTermLeft.getStartIndex()<maxRelevantIndex&&!properEqualityTermLeft.equals(otherEqualityLeft.copyWithIndex(1))) {
                    literals.set(lastPosition,equality);
                    resolveAtom(stopCriterion,pairedMatch,literals,clauseLength,lastPosition+1,equalityPredicateIndex,false,otherEqualityTermLeft.getStartIndex(),backBuffer);
                }
                equalities.advance();

                if(breakLoops) break;
            }
        }
    }

    /**
     * Instantiates the paired match for slots 0 to clauseLength-1. The match's first term gets
     * slot 0's call argument, each slot contributes its own body literals, and the match's second
     * term is instantiated once per slot with that slot's replacement. Pairwise atoms then join
     * the replacements, the body is simplified and normalized, and a ground or ordinary clause is
     * created.
     */
    protected Clause2 buildClause(ReasoningRun stopCriterion, PairedTermMatch pairedMatch, List<Clause2> resolvedAtoms, int clauseLength, List<Clause2> backBuffer) {
        boolean breakLoops=ControlFlags.breakLoops;
        ClauseBuilder clauseBuilder=((ClauseIndex)stopCriterion.getResult()).getSettings();
        // The term index and the body are shared fields, so both are emptied before any atom is
        // recorded.
        index.clear();
        AxiomIndex termIndex=stopCriterion.getTermFactory();

        Clause2 first=resolvedAtoms.get(0);
        EqualityAtom firstEqualityAtom=first.getLiteral(0);
        index.addAtom(firstEqualityAtom);
        ExpressionBase firstLeft=firstEqualityAtom.getLeft();
        body.clear();

        // perform the first resolution call
        ExpressionBase firstCallReplacement=firstLeft.copyWithIndex(0);
        // Argument 0 of slot 0's left term replaces the match's first variable throughout the
        // first term.
        Clause2 firstCalleeHead=pairedMatch.getFirstTerm();
        // Resetting before each bind keeps bindings from earlier steps out of later
        // instantiations.
        unifier.reset();
        unifier.bind(pairedMatch.getFirstVariable(),firstCallReplacement);
        for(int i=0;i<firstCalleeHead.getLiteralCount();i++) {
            EqualityAtom atom=unifier.apply(termIndex,firstCalleeHead.getLiteral(i));
            body.add(atom);
            index.addAtom(atom);
            if(breakLoops) {
                KAON2Exception.counter++;
                break;
            }
        }

        // copy all body atoms from the first clause
        for(int i=1;i<first.getLiteralCount();i++) {
            // Literal 0 is the clause's head, so copying into the body starts at literal 1.
            EqualityAtom atom=first.getLiteral(i);
            body.add(atom);
            index.addAtom(atom);
            if(breakLoops) break;
        }
        
        // prepare for the sequence of resolution calls to second-level functions
        ExpressionBase[] tempReplacements=ensureTermCapacity(clauseLength);
        // Argument 1 of slot 0's left term is registered with the term factory and stored as
        // replacement 0 for the pairwise step.
        tempReplacements[0]=termIndex.register(firstLeft.copyWithIndex(1));
        index.addTerm(tempReplacements[0]);
        unifier.reset();
        unifier.bind(pairedMatch.getSecondVariable(),tempReplacements[0]);
        Clause2 secondCalleeHead=pairedMatch.getSecondTerm();
        for(int i=0;i<secondCalleeHead.getLiteralCount();i++) {
            EqualityAtom atom=unifier.apply(termIndex,secondCalleeHead.getLiteral(i));
            body.add(atom);
            index.addAtom(atom);
            if(breakLoops) break;
        }
        
        // perform the sequence of remaining resolution calls (to first- and higher-level functions)
        for(int i=1;i<clauseLength;++i) {
            Clause2 currentClause=resolvedAtoms.get(i);
            EqualityAtom currentEqualityAtom=currentClause.getLiteral(0);
            ExpressionBase currentEqualityLeft=currentEqualityAtom.getLeft();

            ExpressionBase currentCallLeft=currentEqualityLeft.copyWithIndex(0);
            // bind a variable call argument to the argument of the first call
            unifier.reset();
            // Only a variable call argument is rebound to the first call argument; a non-variable
            // one stays as written.
            if(currentCallLeft instanceof VariableTerm)
                unifier.bind((VariableTerm)currentCallLeft,firstCallReplacement);
            EqualityAtom currentCallHeadAtom=unifier.apply(termIndex,currentEqualityAtom);
            // The instantiated head goes into the index only, never into the body.
            index.addAtom(currentCallHeadAtom);
            for(int j=1;j<currentClause.getLiteralCount();j++) {
                EqualityAtom atom=unifier.apply(termIndex,currentClause.getLiteral(j));
                body.add(atom);
                index.addAtom(atom);
                if(breakLoops) break;
            }

            // Replacement i is taken from the instantiated head, so it carries the binding to the
            // first call argument.
            tempReplacements[i]=termIndex.register(currentCallHeadAtom.getLeft().copyWithIndex(1));
            index.addTerm(tempReplacements[i]);
            unifier.reset();
            unifier.bind(pairedMatch.getSecondVariable(),tempReplacements[i]);
            for(int j=0;j<secondCalleeHead.getLiteralCount();j++) {
                EqualityAtom atom=unifier.apply(termIndex,secondCalleeHead.getLiteral(j));
                body.add(atom);
                index.addAtom(atom);
                if(breakLoops) break;
            }
            if(breakLoops) break;
        }

        // create all predicates over (calls to second-level functions) or disjuncts
        if(includeDisjunct) {
            // Every unordered pair of slots gets one atom: clauseLength 3 gives the pairs (0,1),
            // (0,2) and (1,2), so three atoms.
            for(int firstIndex=0;firstIndex<clauseLength;++firstIndex) {
                for(int secondIndex=firstIndex+1;secondIndex<clauseLength;++secondIndex) {
                    body.add(combineAtoms(stopCriterion,resolvedAtoms,tempReplacements[firstIndex],tempReplacements[secondIndex],pairedMatch.getFirstVariable(),backBuffer));
                    if(breakLoops) break;
                }
                if(breakLoops) break;
            }
        } else {
            for(int firstIndex=0;firstIndex<clauseLength;++firstIndex) {
                for(int secondIndex=firstIndex+1;secondIndex<clauseLength;++secondIndex) {
                    body.add(termIndex.createEquality(true,tempReplacements[firstIndex],tempReplacements[secondIndex]));
                    if(breakLoops) break;
                }
                if(breakLoops) break;
            }
        }

        // perform simplification
        ClauseSimplifier.simplify(body);
        termIndex.normalize(body);

        // create the clause itself
        boolean cannotBeIntermediate=(!includeDisjunct)&&index.coversAll(body);
        // The clause counts as not intermediate only in equality mode and when coversAll accepts
        // the body. A first call argument that is not a variable and has no arguments makes the
        // clause ground.
        boolean requiresStopping=!(firstCallReplacement instanceof VariableTerm)&&firstCallReplacement.getKind()==0;
        if(requiresStopping) 
            return clauseBuilder.createGroundClause(resolvedAtoms,body,cannotBeIntermediate);
        else return clauseBuilder.createClause(resolvedAtoms,body,cannotBeIntermediate);
    }

    /**
     * Builds the atom that joins two replacement terms, first swapping them if second compares
     * GREATER than first. Same-level one-argument terms, or a term paired with a variable, become
     * a literal over a predicate symbol cached in the node store; the first time a key is seen,
     * two clauses defining that predicate go to dejaVu. Any other pair yields a plain positive
     * equality.
     */
    protected EqualityAtom combineAtoms(ReasoningRun stopCriterion, List<Clause2> parents, ExpressionBase first, ExpressionBase second, VariableTerm variable, List<Clause2> dejaVu) {
        if(PatternComparator.INSTANCE.compare(second,first)==Order.GREATER) {
            ExpressionBase swapTemp=first;
            first=second;
            second=swapTemp;
        }

        AxiomIndex termIndex=stopCriterion.getTermFactory();
        IntIndexTable resolutionCache=((ClauseIndex)stopCriterion.getResult()).getNodeStore();
        ClauseBuilder settings=((ClauseIndex)stopCriterion.getResult()).getSettings();

        if(first.getLevel()==second.getLevel() && first.getKind()==1) {
            int firstBase=first.getStartIndex();
            int secondBase=second.getStartIndex();
            // A value of -1 means no predicate exists yet for this base pair, so one is created
            // and cached; later calls with the same pair reuse the id and add no clauses.
            int existingId=resolutionCache.getSecond(firstBase,secondBase);
            if(existingId==-1) {
                TermPattern predicatePattern=new TermPattern(1,termIndex.getName(firstBase),termIndex.getName(secondBase),firstBase,secondBase);
                existingId=termIndex.addSymbol(SymbolType.PREDICATE,0,predicatePattern,1);
                resolutionCache.putSecond(firstBase,secondBase,existingId);
                
                // lemma introduction and splitback

                // implied definition of combined predicate
                head.clear();
                // The two clauses tie the new predicate over variable to the equality of the two
                // base terms: one pairs a positive equality with a negative literal, and the other
                // reverses both signs.
                head.add(termIndex.createEquality(true,termIndex.createTerm(true,firstBase,variable),termIndex.createTerm(true,secondBase,variable)));
                head.add(termIndex.createLiteral(false,termIndex.createTerm(false,existingId,variable)));
                dejaVu.add(settings.createClause(parents,head,false));

                // splitback for combined predicate
                head.clear();
                head.add(termIndex.createEquality(false,termIndex.createTerm(true,firstBase,variable),termIndex.createTerm(true,secondBase,variable)));
                head.add(termIndex.createLiteral(true,termIndex.createTerm(false,existingId,variable)));
                dejaVu.add(settings.createClause(parents,head,false));
            }
            // The literal is applied to first's argument 0, not to variable.
            return termIndex.createLiteral(true,termIndex.createTerm(false,existingId,first.copyWithIndex(0)));
        } else if(second instanceof VariableTerm) {
            int firstBasis=first.getStartIndex();
            // The cache key pairs first's start index with that of its argument 0.
            int firstRange=first.copyWithIndex(0).getStartIndex();
            int existingId=resolutionCache.getThird(firstBasis,firstRange);
            if(existingId==-1) {
                TermPattern functionPattern=new TermPattern(2,termIndex.getName(firstBasis),termIndex.getName(firstRange),firstBasis,firstRange);
                existingId=termIndex.addSymbol(SymbolType.PREDICATE,0,functionPattern,1);
                resolutionCache.putThird(firstBasis,firstRange,existingId);
                
                // lemma introduction and splitback

                // implied definition of combined function
                head.clear();
                head.add(termIndex.createEquality(true,first,variable));
                head.add(termIndex.createLiteral(false,termIndex.createTerm(false,existingId,variable)));
                dejaVu.add(settings.createClause(parents,head,false));

                // splitback for combined function
                head.clear();
                head.add(termIndex.createEquality(false,first,variable));
                head.add(termIndex.createLiteral(true,termIndex.createTerm(false,existingId,variable)));
                dejaVu.add(settings.createClause(parents,head,false));
            }
            // Here the literal is applied to the variable second itself.
            return termIndex.createLiteral(true,termIndex.createTerm(false,existingId,second));
        } else return termIndex.createEquality(true,first,second);
    }

    /**
     * Pads with null up to capacity and never shrinks, so slots past the requested length may
     * still hold earlier clauses.
     */
    protected List<Clause2> ensureClauseCapacity(int capacity) {
        while(clauses.size()<capacity) {
            clauses.add(null);
            if(ControlFlags.breakLoops) 
                break;
        }
        return clauses;
    }
    protected ExpressionBase[] ensureTermCapacity(int capacity) {
        // A too-small array is replaced rather than copied; buildClause writes each entry before
        // reading it.
        if(terms.length<capacity)
            terms=new ExpressionBase[capacity];
        return terms;
    }
}
