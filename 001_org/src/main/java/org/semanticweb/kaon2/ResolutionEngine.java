/*
 * Resolves a Horn or equality clause against the indexes of the rule base held by a ReasoningRun
 * and adds the derived clauses to a caller's list. resolve stores the run, its term factory, its
 * rule base and the result list in fields, may first resolve the clause's first literal with
 * resolveGoal, then runs resolveWith; the fields are cleared afterwards, so the other methods are
 * meaningful only during a resolve call. resolveSubgoals recurses once per resolved subgoal,
 * pushing a pooled ResolutionFrame and recording its stack depth in depths. When no subgoal is
 * left, buildConsequent composes the frames' substitutions into a conclusion, which
 * introduceEquality may rewrite with a registered symbol. The two visitors are built with a
 * reference to this engine and report index matches back into that shared state.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Instances of this class perform resolution of a queried goal with rules in a knowledge base in order to derive new goals. They also link the derived rules and register new symbols for rewritten equalities.
 */
public class ResolutionEngine implements Rewriter2 {

    /**
     * Receives the index matches while the first subgoal is resolved.
     */
    protected final GoalResolutionVisitor termVisitor=new GoalResolutionVisitor(this);
    
    /**
     * Receives the index matches while further subgoals are resolved.
     */
    protected final SubgoalResolutionVisitor atomVisitor=new SubgoalResolutionVisitor(this);
    
    /**
     * Constructs the dependency index for the current rewriting step.
     */
    protected final TermIndex dependencies=new TermIndex();

    /**
     * The subgoals resolved so far.
     */
    protected final List<Clause2> goals;
    
    /**
     * The stack of subgoal resolution steps performed so far.
     */
    protected final List<ResolutionFrame> stack;
    
    /**
     * The pool of frames that can be reused for new subgoals.
     */
    protected final List<ResolutionFrame> framePool;

    /**
     * Receives the bindings of each fact being considered.
     */
    protected final ClauseBuffer tempBindings;
    
    /**
     * The bindings used when none are given; contains only {@code 0}.
     */
    protected final static ClauseBuffer emptyBindings;
    static {
        // The single entry is subgoal index 0, so resolving with this buffer tries only the goal's
        // first literal.
        emptyBindings=new ClauseBuffer();
        emptyBindings.add(0);
    }
    
    /**
     * The buffer of conclusions built so far.
     */
    protected final List<EqualityAtom> conclusions;
    
    /**
     * The list used to build new rule steps.
     */
    protected final List<EqualityAtom> newLiterals;
    
    /**
     * The bindings from the fact being currently considered.
     */
    protected ClauseBuffer currentBindings;
    
    /**
     * The depth at which each subgoal has been resolved, or {@code -1} if the subgoal has not been resolved yet.
     */
    protected int[] depths;
    
    /**
     * The context within which the current resolution step is being performed.
     */
    protected ReasoningRun context;

    /**
     * The expression factory.
     */
    protected AxiomIndex termFactory;

    /**
     * The rule base
     */
    protected ClauseIndex ruleBase;

    /**
     * The list receiving the derived clauses.
     */
    protected List<Clause2> results;
    
    /**
     * Creates a new resolution engine.
     */
    public ResolutionEngine() {
        // Slot 0 of goals always holds the goal currently being resolved; initialize replaces it
        // with set, so callers must add a placeholder first.
        goals=new ArrayList<Clause2>();
        stack=new ArrayList<ResolutionFrame>();
        framePool=new ArrayList<ResolutionFrame>();
        tempBindings=new ClauseBuffer();
        conclusions=new ArrayList<EqualityAtom>();
        newLiterals=new ArrayList<EqualityAtom>();
        // Starts at 20 entries; initialize allocates a larger array when a goal has more literals.
        depths=new int[20];
    }

    /**
     * Computes the conclusions derivable from the given clause and the rule base and adds them to {@code buffer}.
     */
    public void resolve(final ReasoningRun rewritingRun, final Clause2 clause, final ClauseBuffer bindings, final List<Clause2> buffer) {
        
        // Clauses of any other kind are ignored and leave buffer unchanged.
        if (clause instanceof HornClause || clause instanceof EqualityClause) {
            
            // These fields are read by resolveSubgoals, buildConsequent, introduceEquality and
            // registerSkolem, and are valid only until the end of this call.
            context = rewritingRun;
            termFactory = context.getTermFactory();
            ruleBase = (ClauseIndex) context.getResult();
            results = buffer;
            
            // with no bindings and a positive first literal, the first literal is resolved first
            if (bindings.isEmpty() && clause.getLiteral(0).isPositive())
                resolveGoal(clause);
            
            // Runs whether or not resolveGoal ran, so both passes can add results to the same
            // buffer.
            resolveWith(clause, bindings);
            
            // Dropping the references keeps the run, rule base and caller's list from being held
            // between calls.
            context = null;
            termFactory = null;
            ruleBase = null;
            results = null;
        }
    }
    
    /**
     * Resolves a query goal with a fact from the rule base.
     */
    protected void resolveWith(final Clause2 goal, ClauseBuffer bindings) {

        // The null entry is the slot that initialize overwrites with the goal.
        goals.clear();
        goals.add(null);

        stack.clear();

        // The caller's empty buffer is swapped, not filled, so it is left untouched while subgoal
        // 0 is still tried.
        if (bindings.isEmpty())
            bindings = emptyBindings;
        
        // initialize marks every literal of the goal as unresolved before the recursion starts.
        initialize(goal, bindings);
        resolveSubgoals();
        
        // on return results have been recorded
        
        stack.clear();

        // Clearing leaves goals and stack empty for the next call, which adds its own placeholder.
        goals.clear();
        
    }

    /**
     * Resolves the first literal of the clause against the rule base and the facts.
     */
    protected void resolveGoal(final Clause2 clause) {
        
        // HornClause.abortLoops is read once so every check in this call sees the same value.
        final boolean abort=HornClause.abortLoops;

        // Slot 0 is overwritten by initialize with each fact below; slot 1 keeps the original
        // clause.
        goals.clear();
        goals.add(null);
        goals.add(clause);

        stack.clear();
        
        // This single frame stands for resolving the clause's first literal at stack depth 0.
        final ResolutionFrame frame=acquireFrame();
        stack.add(frame);
        
        frame.clause=clause;
        final ExpressionBase subgoalAtom=clause.getLiteral(0).getLeft();

        // For atoms of kind 0 or 1 the binary, first-argument and second-argument indexes are
        // searched, and frame.position tells termVisitor which index produced a match: -1, 0 or 1.
        // When abortLoops is false the method returns after these searches and skips the
        // functional lookup.
        if (subgoalAtom.getKind()<=1) {
            frame.position=-1;
            ruleBase.getBinaryIndex().retrieve(subgoalAtom, termVisitor);

            frame.position=0;
            ruleBase.getFirstArgIndex().retrieve(subgoalAtom, termVisitor);

            frame.position=1;
            ruleBase.getSecondArgIndex().retrieve(subgoalAtom, termVisitor);

            if (!abort) {
                releaseFrame(frame);
                stack.clear();
                goals.clear();
                return;
            }
        }
        
        // The functional index is keyed by the atom's start index and the start indexes of its two
        // arguments.
        final ExpressionBase argument1=subgoalAtom.copyWithIndex(0);
        final ExpressionBase argument2=subgoalAtom.copyWithIndex(1);

        // Identity substitutions mean the facts found below are used without renaming.
        frame.position=-1;
        frame.clauseSubstitution=Unifier.IDENTITY;
        frame.goalSubstitution=Unifier.IDENTITY;
        final Cursor2 cursor=ruleBase.getFunctionalIndex().lookup(subgoalAtom.getStartIndex(), argument1.getStartIndex(), argument2.getStartIndex());
        // tempBindings is refilled for each fact; an empty result becomes the single index 0 so at
        // least the first subgoal is tried.
        while (!cursor.isDone()) {
            final Clause2 fact=(Clause2) cursor.current();
            final int slot=cursor.currentIndex();
            context.getFactStore().computeBindings(fact, tempBindings);
            if (tempBindings.isEmpty()) 
                tempBindings.add(0);
            initialize(fact, tempBindings);
            // Marking the slot as resolved at depth 0 makes resolveSubgoals skip it; resetting it
            // to -1 afterwards lets the next fact start from a clean state.
            depths[slot]=0;
            frame.subgoalIndex=slot;
            resolveSubgoals();
            depths[slot]=-1;
            cursor.advance();
            // With abortLoops true only the first fact is processed.
            if (abort) 
                break;
        }

        // The frame goes back to the pool reset, ready for reuse by resolveSubgoals.
        releaseFrame(frame);

        stack.clear();

        goals.clear();
    }

    /**
     * Finds other subgoals to resolve with for this subgoal and all previous ones.
     */
    protected void resolveSubgoals() {
        
        // Same single read of the loop flag as in the other methods.
        final boolean abort=HornClause.abortLoops;

        final ClauseIndex ruleBase=(ClauseIndex) context.getResult();
        
        // Only the first unresolved subgoal in currentBindings is handled per call: a frame is
        // pushed, every match calls back into this method, and the call returns, so the remaining
        // subgoals are resolved in deeper calls. For bindings {0, 2}: call 1 picks 0 at depth 0,
        // call 2 skips 0 and picks 2 at depth 1, call 3 finds none unresolved and builds a
        // conclusion.
        int index=0;
        while (index<currentBindings.size()) {
            
            final int subgoal=currentBindings.get(index);
            if (depths[subgoal]==-1) {
                
                // The stack size before the push is the frame's position, which buildConsequent
                // later uses to find the frame that resolved this subgoal.
                final int depth=stack.size();
                final ResolutionFrame frame=acquireFrame();
                stack.add(frame);
                
                depths[subgoal]=depth;
                frame.subgoalIndex=subgoal;
                
                // The goal literal is instantiated by applying each earlier frame's goal
                // substitution in stack order, so bindings made for previously resolved subgoals
                // hold here.
                ExpressionBase subgoalAtom=goals.get(0).getLiteral(subgoal).getLeft();
                
                for (int level=0; level<depth; level++) {
                    subgoalAtom=stack.get(level).goalSubstitution.apply(termFactory, subgoalAtom);
                    if (abort) 
                        break;
                }
                
                // Negated atoms of kind 0 or 1 skip both the unary index and the equality lookup.
                // Non-negated ones search the unary index with position -1 and, while abortLoops
                // is false, skip the equality lookup; atoms of higher kind always reach it.
                choose_subgoal_atom: {
                    
                    if (subgoalAtom.getKind()<=1) {
                        
                        if (subgoalAtom.isNegated()) 
                            break choose_subgoal_atom;
                        
                        frame.position=-1;
                        ruleBase.getUnaryIndex().retrieve(subgoalAtom, atomVisitor);
                        if (!abort) 
                            break choose_subgoal_atom;
                    }
                    
                    final ExpressionBase argument1=subgoalAtom.copyWithIndex(0);
                    final ExpressionBase argument2=subgoalAtom.copyWithIndex(1);
                    
                    frame.position=-1;
                    frame.goalSubstitution=Unifier.IDENTITY;
                    frame.clauseSubstitution=Unifier.IDENTITY;
                    // Each equality-index fact becomes the frame's clause with identity
                    // substitutions, and the recursion continues with it directly.
                    final Cursor2 cursor=ruleBase.getEqualityIndex().lookup(subgoalAtom.getStartIndex(), argument1.getStartIndex(), argument2.getStartIndex());
                    while (!cursor.isDone()) {
                        final Clause2 fact=(Clause2) cursor.current();
                        frame.clause=fact;
                        resolveSubgoals();
                        cursor.advance();
                        if (abort) 
                            break;
                    }
                }

                // Atoms of kind 1 or more also try their first argument, and atoms of kind 2 or
                // more their second, each against the unary index; the position value later tells
                // rewriteAtom which argument to replace.
                if (subgoalAtom.getKind()>=1) {
                    final ExpressionBase argument1=subgoalAtom.copyWithIndex(0);
                    if (!argument1.isNegated()) {
                        frame.position=0;
                        ruleBase.getUnaryIndex().retrieve(argument1, atomVisitor);
                    }
                }

                if (subgoalAtom.getKind()>=2) {
                    final ExpressionBase argument2=subgoalAtom.copyWithIndex(1);
                    if (!argument2.isNegated()) {
                        frame.position=1;
                        ruleBase.getUnaryIndex().retrieve(argument2, atomVisitor);
                    }
                }

                // Popping the frame and resetting the depth lets this subgoal be picked again on
                // other branches of the search.
                releaseFrame(frame);
                stack.remove(stack.size()-1);
                depths[subgoal]=-1;
                // Returning here stops the scan; the deeper calls already covered every later
                // unresolved subgoal.
                return;
            }
            ++index;
            if (abort) 
                break;
        }
        
        // all subgoals are resolved, so the conclusion can be built

        final Clause2 result=buildConsequent();
        // A null result is a tautology and is dropped.
        if (result!=null)
            results.add(result);
        
    }

    /**
     * Builds the conclusion of the resolution steps on the stack, or returns {@code null} if it is a tautology.
     */
    protected Clause2 buildConsequent() {

        final boolean abort=HornClause.abortLoops;
        
        // Both buffers are reused across calls and hold only this conclusion's literals.
        conclusions.clear();
        dependencies.clear();
        
        final Clause2 goal=goals.get(0);
        final int goalLength=goal.getLength();
        final int depth=stack.size();
        
        boolean isEqualityRule=(goal instanceof EqualityClause);
        // Every goal literal is instantiated by all frames on the stack; unresolved literals go
        // into the conclusion unchanged apart from that.
        for (int subgoal=0; subgoal<goalLength; subgoal++) {
            
            EqualityAtom literal=goal.getLiteral(subgoal);
            
            for (int level=0; level<depth; level++) {
                literal=stack.get(level).goalSubstitution.apply(termFactory, literal);
                if (abort) 
                    break;
            }
            
            final int resolutionDepth=depths[subgoal];
            if (resolutionDepth==-1) {
                conclusions.add(literal);
                dependencies.add(literal);
                if (!abort) 
                    continue;
            }
            
            // The frame at the literal's recorded depth holds the clause used to resolve it.
            final ResolutionFrame frame=stack.get(resolutionDepth);
            
            Clause2 derivation=frame.clause;
            
            if (derivation instanceof EqualityClause) 
                isEqualityRule=true;
            
            EqualityAtom subgoalResult=derivation.getLiteral(0);
            
            // Its first literal gets the frame's own clause substitution, then only the goal
            // substitutions of deeper frames, because earlier ones were already in effect when the
            // match was made.
            subgoalResult=frame.clauseSubstitution.apply(termFactory, subgoalResult);
            
            // applying further unifiers
            for (int level=resolutionDepth+1; level<depth; level++) {
                subgoalResult=stack.get(level).goalSubstitution.apply(termFactory, subgoalResult);
                if (abort) 
                    break;
            }
            
            // checking tautologies
            if (literal.isPositive() && ClauseSimplifier.LITERAL_ORDER.compare(subgoalResult, literal)>=0) 
                return null;
            
            // Reached only when a positive goal literal does not order at or below the derived
            // literal under ClauseSimplifier.LITERAL_ORDER; both are recorded as dependencies for
            // the coverage check.
            dependencies.add(literal);
            dependencies.add(subgoalResult);
            
            // Builds a literal with the goal literal's sign and right side, where the part
            // selected by the frame's position is replaced by the derived literal's right side.
            subgoalResult=rewriteAtom(subgoalResult, literal, frame.position);
            
            // checking tautologies
            if (subgoalResult.isTautology()) 
                return null;
            
            // A negative literal whose two sides have the same info is dropped; positive literals
            // are always kept.
            if (subgoalResult.isPositive() || !subgoalResult.getLeft().isSameInfo(subgoalResult.getRight())) 
                conclusions.add(subgoalResult);
            
            // adding the remaining literals of the derivation
            final int length=derivation.getLength();
            // The rest of the resolving clause, from its second literal on, joins the conclusion
            // under the same substitutions.
            for (int index=1; index<length; index++) {
                literal=derivation.getLiteral(index);
                literal=frame.clauseSubstitution.apply(termFactory, literal);
                // applying further unifiers
                for (int level=resolutionDepth+1; level<depth; level++) {
                    literal=stack.get(level).goalSubstitution.apply(termFactory, literal);
                    if (abort) 
                        break;
                }
                conclusions.add(literal);
                dependencies.add(literal);
                if (abort) 
                    break;
            }
            if (abort) 
                break;
        }
        
        // The conclusion is sorted and normalized before the coverage check, whose result is
        // passed to the builders as the skolemization flag.
        ClauseSimplifier.sort(conclusions);
        termFactory.normalize(conclusions);
        final boolean isSkolemized=dependencies.covers(conclusions);
        
        // Existential goals first try the equality rewrite; if it makes no clause, the builder is
        // chosen here.
        if (goal instanceof ExistentialClause) {
            final Clause2 result=introduceEquality(isEqualityRule);
            if (result!=null) 
                return result;
            // otherwise the builder depends on the kind of the first argument
            if (isEqualityRule) 
                return ruleBase.getSettings().createEqualityClause(goals, conclusions, isSkolemized);
            
            // A first argument of kind 0 (a variable) in the first conclusion selects the
            // variable-first builder; any other kind selects the function-first one.
            final ExpressionBase argument1=conclusions.get(0).getLeft().copyWithIndex(0);
            if (argument1.getKind()==0) 
                return ruleBase.getSettings().createVariableFirstClause(goals, conclusions, isSkolemized);
            return ruleBase.getSettings().createFunctionFirstClause(goals, conclusions, isSkolemized);
            
        }

        // A goal or any resolving clause that is an equality clause selects the equality builder.
        if (isEqualityRule) 
            return ruleBase.getSettings().createEqualityClause(goals, conclusions, isSkolemized);
        return ruleBase.getSettings().createClause(goals, conclusions, isSkolemized);

    }
    
    /**
     * Rewrites an atom with a subformula of another atom.
     */
    protected EqualityAtom rewriteAtom(EqualityAtom atom, EqualityAtom result, int depth) {
        
        // depth carries the frame position: -1 replaces the whole left side of result, 0 its first
        // argument and 1 its second, always with the right side of atom. For result p(a,b) and
        // atom right side c, position 0 gives p(c,b) and position 1 gives p(a,c).
        final boolean abort=HornClause.abortLoops;
        
        invalid_depth: {
            ExpressionBase rewritten;
            second_argument: {
                switch(depth) {

                case -1:
                    // Position -1 keeps result's sign and right side and takes atom's right side
                    // as the new left side.
                    rewritten=atom.getRight();
                    if (abort)
                        break;
                    return termFactory.makeLiteral(result.isPositive(), rewritten, result.getRight());
                    
                case 0:
                    break;
                    
                case 1:
                    break second_argument;
                    
                // Any other position falls through to the exception below.
                default:
                    break invalid_depth;
                }
                
                // With abortLoops false, a kind-1 left side is rebuilt with one argument; other
                // kinds keep their second argument.
                final ExpressionBase first=result.getLeft();
                if (first.getKind()==1) {
                    rewritten=termFactory.makeTerm(false, first.getStartIndex(), atom.getRight());
                    if (abort) 
                        rewritten=termFactory.makeTerm(false, first.getStartIndex(), atom.getRight(), first.copyWithIndex(1));
                }
                else 
                    rewritten=termFactory.makeTerm(false, first.getStartIndex(), atom.getRight(), first.copyWithIndex(1));
                
                if (!abort)
                    return termFactory.makeLiteral(result.isPositive(), rewritten, result.getRight());
            }
            
            // Position 1 keeps the first argument and replaces the second.
            final ExpressionBase first=result.getLeft();
            rewritten=termFactory.makeTerm(false, first.getStartIndex(), first.copyWithIndex(0), atom.getRight());
            if (!abort)
                return termFactory.makeLiteral(result.isPositive(), rewritten, result.getRight());
        }
        // Also reached when an unsupported position skips both rebuilding blocks.
        throw new IllegalArgumentException(strings[3]);
    }

    /**
     * Returns an acquired or a newly constructed stack frame.
     */
    protected ResolutionFrame acquireFrame() {
        // Frames are reused last-in first-out; those not in the pool are the ones on the stack.
        if (framePool.isEmpty())
            return new ResolutionFrame();
        
        return framePool.remove(framePool.size()-1);
    }
    
    /**
     * Releases a stack frame to the pool.
     */
    protected void releaseFrame(final ResolutionFrame frame) {
        // Reset happens on release, so every frame handed out by acquireFrame starts blank.
        frame.reset();
        framePool.add(frame);
    }
    
    /**
     * Prepares the query and the subgoals for a new rule.
     */
    protected void initialize(Clause2 goal, ClauseBuffer bindings) {
        
        // Requires goals to already have slot 0.
        goals.set(0, goal);
        currentBindings=bindings;
        
        final int max=goal.getLength();
        // A larger array is allocated without copying the old contents, since every entry the goal
        // uses is set next.
        if (depths.length<max)
            depths=new int[max];
        // While abortLoops is false every entry below the goal's length becomes -1; otherwise only
        // entry 0 is reset.
        for (int index=0; index<max; ++index) {
            depths[index]=-1;
            if (HornClause.abortLoops) 
                break;
        }
        
    }

    /**
     * Rewrites the binary literal of the conclusions with a new or an already registered symbol if the conclusions require it; returns {@code null} otherwise.
     */
    protected Clause2 introduceEquality(final boolean skolemize) {
        
        // Same single read of the loop flag as in the other methods.
        final boolean abort=HornClause.abortLoops;
        
        // Because the scan runs from the end, a full scan leaves equalityIndex at the lowest index
        // of a right-fixed literal with a kind-2 left side.
        int equalityIndex=-1;
        boolean rewriteNeeded=false;
        
        // decides whether a rewrite is needed and remembers the last binary literal
        for (int index=conclusions.size()-1; index>=0; --index) {
            
            final EqualityAtom atom=conclusions.get(index);
            check_atom: {
                if (atom.isRightFixed()) {
                    
                    ExpressionBase left=atom.getLeft();
                    check_left: {
                        if (left.getKind()==2) {
                            
                            equalityIndex=index;
                            
                            final ExpressionBase argument1=left.copyWithIndex(0);
                            final ExpressionBase argument2=left.copyWithIndex(1);
                            
                            check_arguments: {
                                // When skolemizing, a kind-2 literal needs a rewrite if either
                                // argument has level above 0; otherwise only a level above 1
                                // triggers it.
                                if (skolemize) {
                                    if (argument1.getLevel()<=0 && argument2.getLevel()<=0)
                                        break check_arguments;
                                    rewriteNeeded=true;
                                    if (!abort) 
                                        break check_arguments;
                                }
                                if (argument1.getLevel()>1 || argument2.getLevel()>1)
                                    rewriteNeeded=true;
                            }
                            if (!abort)
                                break check_left;
                        }
                        // Right-fixed literals with a left side of another kind need a rewrite
                        // only at level above 1.
                        if (left.getLevel()>1)
                            rewriteNeeded=true;
                    }
                    if (!abort)
                        break check_atom;
                }
                // Literals that are not right-fixed force a rewrite unless skolemizing.
                if (!skolemize)
                    rewriteNeeded=true;
            }
            if (abort) 
                break;
        }
        
        // Without a binary literal there is nothing to rewrite even if a rewrite was flagged.
        if (!rewriteNeeded || equalityIndex<0)
            return null;
        
        // perform the rewriting
        
        final ExpressionBase equality=conclusions.get(equalityIndex).getLeft();
        
        final int equalityPredicate=equality.getStartIndex();
        
        int argument1;

        int argument2;
        
        ExpressionBase argument3;
        
        int rewriteDepth;
        
        select_arguments: {
            // If the second argument is a variable, the pair is the registered symbol for the
            // predicate and the first argument, with that variable kept; otherwise it is the
            // predicate and the second argument, keeping the second argument's first argument.
            if (equality.copyWithIndex(1) instanceof VariableTerm) {
                rewriteDepth=2;
                argument2=equality.copyWithIndex(0).getStartIndex();
                argument3=equality.copyWithIndex(1);
                argument1=registerSkolem(equalityPredicate);
                if (!abort)
                    break select_arguments;
            }
            rewriteDepth=1;
            argument2=equality.copyWithIndex(1).getStartIndex();
            argument3=equality.copyWithIndex(1).copyWithIndex(0);
            argument1=equalityPredicate;
        }
        
        // The node store caches one symbol per argument pair, with -1 meaning none yet.
        final IntIndexTable equivalences=ruleBase.getNodeStore();
        int equivalence=equivalences.getFirst(argument1, argument2);
        if (equivalence==-1) {
            // A new symbol is registered under a name built from both pair symbols, and the rule
            // step linking it to the predicate is added to results once.
            final String ID=describeEquality(termFactory, argument1, argument2);
            equivalence=termFactory.registerSymbol(Expression.SYMBOL, 0, ID, 1);
            VariableTerm variable;
            // The rule step's variable is argument3 itself or its first argument.
            if (argument3 instanceof VariableTerm) {
                variable=(VariableTerm) argument3;
                if (abort)
                    variable=(VariableTerm) argument3.copyWithIndex(0);
            }
            else
                variable=(VariableTerm) argument3.copyWithIndex(0);
            
            // rewriteDepth is passed as buildRuleStep's equality value: 1 selects variable-first,
            // 2 function-first.
            final Clause2 ruleStep=buildRuleStep(termFactory, ruleBase.getSettings(), equivalence, equalityPredicate, argument2, rewriteDepth, variable, newLiterals, goals);
            results.add(ruleStep);
            
            // Storing the pair makes later conclusions with the same pair reuse the symbol without
            // another rule step.
            equivalences.putFirst(argument1, argument2, equivalence);
        }
        // The binary literal becomes a positive unary literal of the pair's symbol on argument3.
        final ExpressionBase newEquality=termFactory.makeTerm(false, equivalence, argument3);
        conclusions.set(equalityIndex, termFactory.makeLiteral(true, newEquality));
        
        // Replacing a literal can change its order, so sorting and normalizing are repeated.
        ClauseSimplifier.sort(conclusions);
        termFactory.normalize(conclusions);
        
        // the equality builder is used only when skolemizing
        if (skolemize)
            return ruleBase.getSettings().createEqualityClause(goals, conclusions, false);
        // Without skolemization the plain clause builder is used.
        return ruleBase.getSettings().createClause(goals, conclusions, false);
    }
    
    /**
     * Builds the clause whose head uses {@code atomPredicate} on {@code variable} and the term built from {@code skolemInfo}, and whose body uses {@code predicate} on {@code variable}; {@code equality} selects the argument order and the builder.
     */
    public static Clause2 buildRuleStep(final AxiomIndex factory, final ClauseBuilder structures, final int predicate, final int atomPredicate, final int skolemInfo, final int equality, final VariableTerm variable, List<EqualityAtom> newLiterals, final List<Clause2> tempLiterals) {
        
        // newLiterals is reused; slot 0 is reserved for the head set below.
        newLiterals.clear();
        newLiterals.add(null);
        
        // The term from skolemInfo is the only one built with true as first argument; the body
        // literal is the negated predicate on the variable.
        final ExpressionBase skolemTerm=factory.makeTerm(true, skolemInfo, variable);
        newLiterals.add(factory.makeLiteral(false, factory.makeTerm(false, predicate, variable)));
        
        // equality 1 puts the variable first in the head atom, and any other value puts the built
        // term first with the function-first builder.
        if (equality==1) {
            newLiterals.set(0, factory.makeLiteral(true, factory.makeTerm(false, atomPredicate, variable, skolemTerm)));
            return structures.createVariableFirstClause(tempLiterals, newLiterals, false);
        }
        
        newLiterals.set(0, factory.makeLiteral(true, factory.makeTerm(false, atomPredicate, skolemTerm, variable)));
        return structures.createFunctionFirstClause(tempLiterals, newLiterals, false);
    }
    
    /**
     * Returns the symbol registered for {@code predicate} in the rule base or registers a new one.
     */
    protected int registerSkolem(final int predicate) {
        
        // The first SkolemClause listed for the predicate supplies its symbol as the start index
        // of the left side of its second literal.
        final Iterator iterator=ruleBase.getBinaryAtomIndex().getClauses(predicate);
        while (iterator.hasNext()) {
            final Clause2 rule=(Clause2) iterator.next();
            if (rule instanceof SkolemClause) 
                return rule.getLiteral(1).getLeft().getStartIndex();
            if (HornClause.abortLoops) 
                break;
        }
        
        // otherwise register a new symbol
        final Object equality=termFactory.getSymbol(predicate);
        // Otherwise a new symbol name is formed from strings[1], the predicate's symbol and
        // strings[0].
        final String skolemInfo=strings[1]+equality+strings[0];
        return termFactory.registerSymbol(Expression.SYMBOL, 0, skolemInfo, 1);
        
    }
    
    /**
     * Returns an identifier built from the two given symbols.
     */
    public static String describeEquality(AxiomIndex factory, int argument1, int argument2) {
        // The symbols for both indexes must be non-null, since toString is called on each.
        final Object equality1=factory.getSymbol(argument1);
        final Object equality2=factory.getSymbol(argument2);
        return strings[2]+equality1.toString()+""+equality2.toString()+strings[0];
    }
    /**
     * Entry 0 ends names in registerSkolem and describeEquality, entry 1 starts them in
     * registerSkolem, entry 2 starts them in describeEquality, and entry 3 is the message of
     * rewriteAtom's exception.
     */
    private static String[] strings;
    static {
        String[] decoded = new String[4];

        // entry 0
        char[] chars = "".toCharArray();
        // Each character is XORed with one of five keys chosen by its position modulo 5; all four
        // entries use the same key cycle.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 110;
                break;
            case 1:
                key = 113;
                break;
            case 2:
                key = 88;
                break;
            case 3:
                key = 40;
                break;
            default:
                key = 48;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[0] = new String(chars).intern();

        // entry 1
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 110;
                break;
            case 1:
                key = 113;
                break;
            case 2:
                key = 88;
                break;
            case 3:
                key = 40;
                break;
            default:
                key = 48;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[1] = new String(chars).intern();

        // entry 2
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 110;
                break;
            case 1:
                key = 113;
                break;
            case 2:
                key = 88;
                break;
            case 3:
                key = 40;
                break;
            default:
                key = 48;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[2] = new String(chars).intern();

        // entry 3
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 110;
                break;
            case 1:
                key = 113;
                break;
            case 2:
                key = 88;
                break;
            case 3:
                key = 40;
                break;
            default:
                key = 48;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[3] = new String(chars).intern();

        // The table is assigned only after all four entries are built.
        strings = decoded;
    }
    
}
