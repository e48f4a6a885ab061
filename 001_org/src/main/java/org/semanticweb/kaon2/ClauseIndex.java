/*
 * Keeps the working set of clauses during saturation. A doubly linked list from first to last
 * holds each added clause in insertion order, and a set of indexes, chosen by the clause's runtime
 * type, is keyed by predicate terms, start indexes or arity. addAxiom appends a clause and calls
 * indexAtom for each selected atom position; removeAxiom and unindexAtom reverse those same steps,
 * so each pair must be kept in step. isDerivable reads the same indexes to decide whether a clause
 * is already covered. removeAndRederive collects the clauses that depend on a removed one and
 * moves them out through addDerived.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

/**
 * Implements SaturationResult so callers can reach the indexes through the getters below, which
 * hand out the live index objects.
 */
public class ClauseIndex implements SaturationResult {

  /**
   * Context passed to every lookup, compare and collectDerivations call; the copy constructor
   * shares it rather than copying it.
   */
  protected final AxiomIndex owner;
  /**
   * Positive atoms of rule and fact clauses whose left term has kind 0 or 1, keyed by that term
   * and the atom's position.
   */
  protected final PredicateIndex<Clause2> unaryIndex;
  /**
   * Kind 0 or 1 atoms that are negative, or positive with a right side other than
   * AxiomIndex.UNTYPED; atoms whose left term is negated are never added.
   */
  protected final PredicateIndex<Clause2> binaryIndex;
  /**
   * Keyed by the left term renumbered with copyWithIndex(0), for kind 1 atoms and for kind 2 or
   * higher atoms, whenever that copy is not negated.
   */
  protected final PredicateIndex<Clause2> firstArgIndex;
  /**
   * Keyed by copyWithIndex(1) of the left term, filled by kind 2 or higher rule and fact atoms and
   * by FirstVariableClause atoms.
   */
  protected final PredicateIndex<Clause2> secondArgIndex;
  /**
   * Positive atoms whose left term has kind 2 or higher; the negative ones go to functionalIndex.
   */
  protected final TripleIndex<FactClause> equalityIndex;
  protected final TripleIndex<FactClause> functionalIndex;
  /**
   * BinaryClause and NegatedBinaryClause entries, keyed by the start index of the indexed atom's
   * left term.
   */
  protected final LayeredMultiMap<Clause2> binaryAtomIndex;

  protected final LayeredMultiMap<FirstVariableClause> roleIndex;
  protected final LayeredMultiMap<SecondVariableClause> conceptIndex;
  /**
   * PairedTermMatch and BinaryPatternNode entries are keyed by arity, not by a term.
   */
  protected final LayeredMultiMap<PairedTermMatch> pairedIndex;
  protected final LayeredMultiMap<BinaryPatternNode> patternIndex;
  /**
   * Set when a clause with no atoms is added, and cleared by removeAxiom of such a clause or by
   * clear; while set, isDerivable answers true at once.
   */
  protected boolean emptyBodyFlag;

  protected final IntIndexTable nodeStore;
  /**
   * Every use first calls register with the clause and the positions set, then lookup, markInsert,
   * markDelete or collectDerivations reads that same set.
   */
  protected final DerivationIndex derivationIndex;
  /**
   * Fetched from derivationIndex itself so that register and the call after it work on one object;
   * the copy constructor fetches it again from its own new index for the same reason.
   */
  protected final SortedIntSet positions;
  /**
   * Separate index over the two terms of each PairedTermMatch, also queried for RuleClause in
   * removeAndRederive.
   */
  protected final DerivationIndex termIndex;
  protected final SortedIntSet termPositions;
  /**
   * Reused by removeAndRederive and cleared before each use; 100 is only the starting capacity.
   */
  protected final List<Clause2> scratchList;
  /**
   * Filled by FactStore.insert in addDerived and then read by removeAxiom to pick which atom
   * positions to unindex.
   */
  protected final ClauseBuffer scratchBuffer;

  protected final ClauseBuilder builder;
  /**
   * Shared by the variable-clause cases of isDerivable and reset before each candidate.
   */
  protected final Unifier unifier;
  
  /**
   * Head and tail of the clause list; the links themselves live in each clause's previous and next
   * fields.
   */
  protected Clause2 first;
  protected Clause2 last;

  /**
   * Same as the two-argument form with a new ClauseBuilder.
   */
  public ClauseIndex(AxiomIndex owner){
    this(owner,new ClauseBuilder());
  }

  public ClauseIndex(AxiomIndex owner,ClauseBuilder builder){
    this.owner=owner;
    this.unaryIndex=new PredicateIndex<Clause2>();
    this.binaryIndex=new PredicateIndex<Clause2>();
    this.firstArgIndex=new PredicateIndex<Clause2>();
    this.secondArgIndex=new PredicateIndex<Clause2>();
    this.equalityIndex=new TripleIndex<FactClause>();
    this.functionalIndex=new TripleIndex<FactClause>();
    this.binaryAtomIndex=new LayeredMultiMap<Clause2>();
    this.roleIndex=new LayeredMultiMap<FirstVariableClause>();
    this.conceptIndex=new LayeredMultiMap<SecondVariableClause>();
    this.pairedIndex=new LayeredMultiMap<PairedTermMatch>();
    this.patternIndex=new LayeredMultiMap<BinaryPatternNode>();
    this.nodeStore=new IntIndexTable();
    this.derivationIndex=new DerivationIndex();
    this.positions=this.derivationIndex.getPositions();
    this.termIndex=new DerivationIndex();
    this.termPositions=this.termIndex.getPositions();
    this.scratchList=new ArrayList<Clause2>(100);
    this.scratchBuffer=new ClauseBuffer();
    this.builder=builder;
    this.unifier=new Unifier();
  }

  /**
   * Copies each index through its own copy constructor and shares owner, while scratch space,
   * builder and unifier are new. Since only the indexes are copied, the copy's clause list starts
   * empty and emptyBodyFlag starts false.
   */
  public ClauseIndex(ClauseIndex original){
    this.owner=original.owner;
    this.unaryIndex=new PredicateIndex<Clause2>(original.unaryIndex);
    this.binaryIndex=new PredicateIndex<Clause2>(original.binaryIndex);
    this.firstArgIndex=new PredicateIndex<Clause2>(original.firstArgIndex);
    this.secondArgIndex=new PredicateIndex<Clause2>(original.secondArgIndex);
    this.equalityIndex=new TripleIndex<FactClause>(original.equalityIndex);
    this.functionalIndex=new TripleIndex<FactClause>(original.functionalIndex);
    this.binaryAtomIndex=new LayeredMultiMap<Clause2>(original.binaryAtomIndex);
    this.roleIndex=new LayeredMultiMap<FirstVariableClause>(original.roleIndex);
    this.conceptIndex=new LayeredMultiMap<SecondVariableClause>(original.conceptIndex);
    this.pairedIndex=new LayeredMultiMap<PairedTermMatch>(original.pairedIndex);
    this.patternIndex=new LayeredMultiMap<BinaryPatternNode>(original.patternIndex);
    this.nodeStore=new IntIndexTable(original.nodeStore);
    this.derivationIndex=new DerivationIndex(original.derivationIndex);
    // Taken from the new derivationIndex, not from original.positions, so it belongs to the copied
    // index.
    this.positions=this.derivationIndex.getPositions();
    this.termIndex=new DerivationIndex(original.termIndex);
    this.termPositions=this.termIndex.getPositions();
    this.scratchList=new ArrayList<Clause2>(100);
    this.scratchBuffer=new ClauseBuffer();
    this.builder=new ClauseBuilder();
    this.unifier=new Unifier();
  }

  public AxiomIndex getOwner(){
    return this.owner;
  }

  public boolean hasEmptyBody(){
    return this.emptyBodyFlag;
  }

  /**
   * Returns whether the clause is already covered by what is indexed, choosing the check by
   * runtime type; a type not listed below gives false.
   */
  public boolean isDerivable(Clause2 clause){
    // A stored clause with no atoms covers everything, so no lookup is needed.
    if (this.emptyBodyFlag) return true;
    if (clause instanceof RuleClause || clause instanceof FactClause){
      // register must come first; it fills positions for this clause, which lookup then reads.
      this.derivationIndex.register(clause, this.positions);
      if (this.derivationIndex.lookup(this.owner, clause, this.positions)!=null) return true;
      return false;
    }
    // Binary clauses are matched exactly: a candidate counts only when its atoms 0 and 1 equal
    // this clause's atoms 0 and 1.
    if (clause instanceof BinaryClause || clause instanceof NegatedBinaryClause){
      EqualityAtom first=clause.getAtom(0);
      EqualityAtom second=clause.getAtom(1);
      // Candidates come from the bucket for the start index of the first atom's left term.
      Iterator<?> iterator=this.binaryAtomIndex.iterator(first.getLeft().getStartIndex());
      while (iterator.hasNext()){
        Clause2 candidate=(Clause2)iterator.next();
        if (!(candidate instanceof BinaryClause || candidate instanceof NegatedBinaryClause)) continue;
        if (first.equals(candidate.getAtom(0)) && second.equals(candidate.getAtom(1))) return true;
      }
      return false;
    }
    // Tries the derivation index first, then compares with each FirstVariableClause stored under
    // the same start index.
    if (clause instanceof FirstVariableClause){
      this.derivationIndex.register(clause, this.positions);
      if (this.derivationIndex.lookup(this.owner, clause, this.positions)!=null) return true;
      EqualityAtom atom=((FirstVariableClause)clause).getAtom(0);
      // Both variables are renumbered to index 0; if they then differ, the candidate's variable is
      // bound to this clause's before compare runs.
      VariableTerm leftVariable=(VariableTerm)atom.getLeft().copyWithIndex(0);
      Iterator<?> iterator=this.roleIndex.iterator(atom.getLeft().getStartIndex());
      while (iterator.hasNext()){
        FirstVariableClause candidate=(FirstVariableClause)iterator.next();
        VariableTerm rightVariable=(VariableTerm)candidate.getAtom(0).getLeft().copyWithIndex(0);
        // Reset per candidate so bindings left by one comparison cannot affect the next.
        this.unifier.reset();
        if (!leftVariable.equals(rightVariable)) this.unifier.bind(rightVariable,leftVariable);
        MatchOutcome result=candidate.compare(this.owner, 0,clause, 0, this.unifier);
        // MATCHED and UNIFIED both count as covered; any other outcome moves on to the next
        // candidate.
        if (result==MatchOutcome.MATCHED || result==MatchOutcome.UNIFIED) return true;
      }
      return false;
    }
    // Same scheme as the FirstVariableClause case, but with copyWithIndex(1) and conceptIndex; the
    // binding still goes from the candidate's variable to this clause's.
    if (clause instanceof SecondVariableClause){
      this.derivationIndex.register(clause, this.positions);
      if (this.derivationIndex.lookup(this.owner, clause, this.positions)!=null) return true;
      EqualityAtom atom=((SecondVariableClause)clause).getAtom(0);
      VariableTerm rightVariable=(VariableTerm)atom.getLeft().copyWithIndex(1);
      Iterator<?> iterator=this.conceptIndex.iterator(atom.getLeft().getStartIndex());
      while (iterator.hasNext()){
        SecondVariableClause candidate=(SecondVariableClause)iterator.next();
        VariableTerm leftVariable=(VariableTerm)candidate.getAtom(0).getLeft().copyWithIndex(1);
        this.unifier.reset();
        if (!rightVariable.equals(leftVariable)) this.unifier.bind(leftVariable,rightVariable);
        MatchOutcome result=candidate.compare(this.owner, 0, clause,0, this.unifier);
        if (result==MatchOutcome.MATCHED || result==MatchOutcome.UNIFIED) return true;
      }
      return false;
    }
    // Each term is looked up on its own and either hit is enough; otherwise candidates of the same
    // arity are compared with Unifier.EMPTY, so no bindings are made.
    if (clause instanceof PairedTermMatch){
      PairedTermMatch pattern=(PairedTermMatch)clause;
      this.derivationIndex.register(pattern.getFirstTerm(), this.positions);
      if (this.derivationIndex.lookup(this.owner, pattern.getFirstTerm(), this.positions)!=null) return true;
      this.derivationIndex.register(pattern.getSecondTerm(), this.positions);
      if (this.derivationIndex.lookup(this.owner, pattern.getSecondTerm(), this.positions)!=null) return true;
      Iterator<?> iterator=this.pairedIndex.iterator(pattern.getArity());
      while (iterator.hasNext()){
        PairedTermMatch candidate=(PairedTermMatch)iterator.next();
        MatchOutcome result=candidate.compare(this.owner, 0, clause, 0, Unifier.EMPTY);
        if (result==MatchOutcome.MATCHED || result==MatchOutcome.UNIFIED) return true;
      }
      return false;
    }
    // Same scheme as PairedTermMatch, using the left and right parts and patternIndex.
    if (clause instanceof BinaryPatternNode){
      BinaryPatternNode binary=(BinaryPatternNode)clause;
      this.derivationIndex.register(binary.getLeft(), this.positions);
      if (this.derivationIndex.lookup(this.owner, binary.getLeft(), this.positions)!=null) return true;
      this.derivationIndex.register(binary.getRight(), this.positions);
      if (this.derivationIndex.lookup(this.owner, binary.getRight(), this.positions)!=null) return true;
      Iterator<?> iterator=this.patternIndex.iterator(binary.getArity());
      while (iterator.hasNext()){
        BinaryPatternNode candidate=(BinaryPatternNode)iterator.next();
        MatchOutcome result=candidate.compare(this.owner, 0, clause, 0, Unifier.EMPTY);
        if (result==MatchOutcome.MATCHED || result==MatchOutcome.UNIFIED) return true;
      }
      return false;
    }
    return false;
  }
  
  /**
   * Links the clause at the tail before any indexing, so even a clause with no atoms enters the
   * list; such a clause only sets emptyBodyFlag. When buffer has a root only atom 0 is indexed,
   * otherwise each position held in buffer is indexed, and an empty buffer indexes nothing.
   */
  public void addAxiom(Clause2 clause,ClauseBuffer buffer){
    // The clause must not already be in the list, because its previous and next links are
    // overwritten here.
    clause.setPrevious(this.last);
    clause.setNext(null);
    // Example: adding A to an empty list sets first=last=A; then adding B gives A.next=B,
    // B.previous=A and last=B.
    if (this.last==null)
      this.first=clause; else
      this.last.setNext(clause);
    this.last=clause;
    
    if (clause.getAtomCount()==0){
      this.emptyBodyFlag=true;
      return;
    }
    if (buffer.hasRoot()){
      this.indexAtom(clause,0);
      return;
    }
    for (int index=0;index<buffer.size();index++)
      this.indexAtom(clause,buffer.get(index));
  }

  /**
   * Files one atom position of the clause; unindexAtom takes the same branches in the same way, so
   * a change here needs the matching change there.
   */
  protected void indexAtom(Clause2 clause,int index){
    if (clause instanceof RuleClause || clause instanceof FactClause){
      // The whole clause is registered and marked inserted once for each indexed atom position,
      // before its atom is examined.
      this.derivationIndex.register(clause, this.positions);
      this.derivationIndex.markInsert(clause, this.positions);
      EqualityAtom atom=clause.getAtom(index);
      ExpressionBase term=atom.getLeft();
      // Kinds 0 and 1 go to the predicate indexes; kind 2 or higher falls through to the equality
      // and functional branch below.
      if (term.getKind()<2){
        // A positive atom enters unaryIndex even when its left term is negated, because the
        // negation test comes after this step.
        if (atom.isPositive())
          this.unaryIndex.add(term,index,clause);
        // A negated left term stops here, so it never reaches binaryIndex or firstArgIndex.
        if (term.isNegated())
	  return;
        // Example: a positive atom whose right side is AxiomIndex.UNTYPED is skipped, while a
        // negative atom is added whatever its right side.
        if (!atom.isPositive() || !atom.getRight().equals(AxiomIndex.UNTYPED))
            this.binaryIndex.add(term,index,clause);
        if (term.getKind()==1){
	  ExpressionBase firstTerm=term.copyWithIndex(0);
	  if (!firstTerm.isNegated())
            this.firstArgIndex.add(firstTerm,index,clause);
	}
	return;
      }
      // Kind 2 or higher atoms are split by sign, then filed under both renumbered argument copies
      // if those are not negated.
      if (atom.isPositive()){
        this.equalityIndex.add(term,index,(FactClause)clause);
      }else{
        this.functionalIndex.add(term,index,(FactClause)clause);
      }
      ExpressionBase firstTerm=term.copyWithIndex(0);
      if (!firstTerm.isNegated())
	this.firstArgIndex.add(firstTerm,index,clause);
      ExpressionBase secondTerm=term.copyWithIndex(1);
      if (!secondTerm.isNegated())
	this.secondArgIndex.add(secondTerm,index,clause);
      return;
    }
    
    if (clause instanceof BinaryClause || clause instanceof NegatedBinaryClause){
      this.binaryAtomIndex.put(clause.getAtom(index).getLeft().getStartIndex(),clause);
      return;
    }

    // Goes into roleIndex by start index and into secondArgIndex by the right-hand copy, then is
    // registered in derivationIndex.
    if (clause instanceof FirstVariableClause){
      FirstVariableClause fvc=(FirstVariableClause)clause;
      EqualityAtom atom=fvc.getAtom(index);
      this.roleIndex.put(atom.getLeft().getStartIndex(),fvc);
      ExpressionBase rightChild=atom.getLeft().copyWithIndex(1);
      if (!rightChild.isNegated())
	this.secondArgIndex.add(rightChild,index,fvc);
      this.derivationIndex.register(fvc,this.positions);
      this.derivationIndex.markInsert(fvc,this.positions);
      return;
    }

    if (clause instanceof SecondVariableClause){
      SecondVariableClause svc=(SecondVariableClause)clause;
      EqualityAtom sa=svc.getAtom(index);
      this.conceptIndex.put(sa.getLeft().getStartIndex(),svc);
      this.derivationIndex.register(svc,this.positions);
      this.derivationIndex.markInsert(svc,this.positions);
      return;
    }

    // Keyed by arity; both terms are marked in termIndex, not in derivationIndex.
    if (clause instanceof PairedTermMatch){
      PairedTermMatch pattern=(PairedTermMatch)clause;
      this.pairedIndex.put(pattern.getArity(),pattern);
      this.termIndex.register(pattern.getFirstTerm(),this.termPositions);
      this.termIndex.markInsert(pattern.getFirstTerm(),this.termPositions);
      this.termIndex.register(pattern.getSecondTerm(),this.termPositions);
      this.termIndex.markInsert(pattern.getSecondTerm(),this.termPositions);
      return;
    }

    // Only patternIndex is updated for this type.
    if (clause instanceof BinaryPatternNode){
      BinaryPatternNode binary=(BinaryPatternNode)clause;
      this.patternIndex.put(binary.getArity(),binary);
    }

  }

  /**
   * FactStore fills scratchBuffer with the atom positions, and removeAxiom then uses that buffer
   * to unindex the clause, so the two calls must run in this order.
   */
  public void addDerived(Clause2 clause,FactStore box){
    box.insert(clause,this.scratchBuffer);
    this.removeAxiom(clause,this.scratchBuffer);
  }
  
  /**
   * Unlinks the clause from its neighbours and from first and last, then clears its own links so
   * it can be added again. buffer must name the same positions used at addAxiom, or entries stay
   * in the indexes.
   */
  public void removeAxiom(Clause2 clause,ClauseBuffer buffer){
    if (clause.getPrevious()!=null)
      clause.getPrevious().setNext(clause.getNext());
    if (clause.getNext()!=null)
      clause.getNext().setPrevious(clause.getPrevious());
    if (clause==this.first)
      this.first=clause.getNext();
    if (clause==this.last)
      this.last=clause.getPrevious();
    clause.setPrevious((Clause2)null);
    clause.setNext(null);
    // A clause with no atoms was never indexed, so only the flag is cleared.
    if (clause.getAtomCount()==0){
      this.emptyBodyFlag=false;
      return;
    }

    if (buffer.hasRoot()){
      this.unindexAtom(clause,0);
      return;
    }
    for (int index=0;index<buffer.size();index++)
      this.unindexAtom(clause,buffer.get(index));
  }

  /**
   * Inverse of indexAtom, branch for branch, with remove in place of add and markDelete in place
   * of markInsert.
   */
  protected void unindexAtom(Clause2 clause,int index){
    if (clause instanceof RuleClause || clause instanceof FactClause){
      this.derivationIndex.register(clause, this.positions);
      this.derivationIndex.markDelete(clause, this.positions);
      EqualityAtom atom=clause.getAtom(index);
      ExpressionBase term=atom.getLeft();
      if (term.getKind()<2){
        if (atom.isPositive())
          this.unaryIndex.remove(term,index,clause);
        if (term.isNegated())
          return;
        if (!atom.isPositive() || !atom.getRight().equals(AxiomIndex.UNTYPED))
          this.binaryIndex.remove(term,index,clause);
        if (term.getKind()==1){
	  ExpressionBase firstTerm=term.copyWithIndex(0);
	  if (!firstTerm.isNegated())
            this.firstArgIndex.remove(firstTerm,index,clause);
	}
	return;
      }
      if (atom.isPositive()){
        this.equalityIndex.remove(term,index,(FactClause)clause);
      }else{
        this.functionalIndex.remove(term,index,(FactClause)clause);
      }
      ExpressionBase firstTerm=term.copyWithIndex(0);
      if (!firstTerm.isNegated())
	this.firstArgIndex.remove(firstTerm,index,clause);
      ExpressionBase secondTerm=term.copyWithIndex(1);
      if (!secondTerm.isNegated())
	this.secondArgIndex.remove(secondTerm,index,clause);
      return;
    }

    if (clause instanceof BinaryClause || clause instanceof NegatedBinaryClause){
      this.binaryAtomIndex.remove(clause.getAtom(index).getLeft().getStartIndex(),clause);
      return;
    }

    if (clause instanceof FirstVariableClause){
      FirstVariableClause fvc=(FirstVariableClause)clause;
      EqualityAtom atom=fvc.getAtom(index);
      this.roleIndex.remove(atom.getLeft().getStartIndex(),fvc);
      ExpressionBase rightChild=atom.getLeft().copyWithIndex(1);
      if (!rightChild.isNegated())
	this.secondArgIndex.remove(rightChild,index,fvc);
      this.derivationIndex.register(fvc,this.positions);
      this.derivationIndex.markDelete(fvc,this.positions);
      return;
    }

    if (clause instanceof SecondVariableClause){
      SecondVariableClause svc=(SecondVariableClause)clause;
      EqualityAtom sa=svc.getAtom(index);
      this.conceptIndex.remove(sa.getLeft().getStartIndex(),svc);
      this.derivationIndex.register(svc,this.positions);
      this.derivationIndex.markDelete(svc,this.positions);
      return;
    }

    if (clause instanceof PairedTermMatch){
      PairedTermMatch pattern=(PairedTermMatch)clause;
      this.pairedIndex.remove(pattern.getArity(),pattern);
      this.termIndex.register(pattern.getFirstTerm(),this.termPositions);
      this.termIndex.markDelete(pattern.getFirstTerm(),this.termPositions);
      this.termIndex.register(pattern.getSecondTerm(),this.termPositions);
      this.termIndex.markDelete(pattern.getSecondTerm(),this.termPositions);
      return;
    }

    if (clause instanceof BinaryPatternNode){
      BinaryPatternNode binary=(BinaryPatternNode)clause;
      this.patternIndex.remove(binary.getArity(),binary);
    }

  }

  /**
   * Empties every index and the list head and tail; clauses that were in the list keep their own
   * previous and next links.
   */
  public void clear(){
    this.unaryIndex.clear();
    this.binaryIndex.clear();
    this.firstArgIndex.clear();
    this.secondArgIndex.clear();
    this.equalityIndex.clear();
    this.functionalIndex.clear();
    this.binaryAtomIndex.reset();
    this.roleIndex.reset();
    this.conceptIndex.reset();
    this.pairedIndex.reset();
    this.patternIndex.reset();
    this.derivationIndex.clear();
    this.termIndex.clear();
    this.nodeStore.reset();

    this.first=null;
    this.last=null;
    this.builder.reset();
    this.emptyBodyFlag=false;
  }

  /**
   * Fills derivations with clauses that depend on the given one, then moves each out through
   * addDerived. derivations is cleared first; for a clause with no atoms the whole index is
   * cleared and the list stays empty, and types other than RuleClause and FactClause also return
   * an empty list.
   */
  public void removeAndRederive(Clause2 clause,List<Clause2> derivations,FactStore box){
    derivations.clear();
    if (clause.getAtomCount()==0){
      this.clear();
      return;
    }
    if (clause instanceof RuleClause || clause instanceof FactClause){
      this.derivationIndex.register(clause,this.positions);
      this.derivationIndex.collectDerivations(this.owner,clause,this.positions,derivations,true);
      if (clause instanceof RuleClause){
        this.scratchList.clear();
        // For rules, termIndex yields DerivationEntry objects; their subjects are appended in
        // reverse order of collection.
        this.termIndex.register(clause,this.termPositions);
        this.termIndex.collectDerivations(this.owner, clause, this.termPositions, this.scratchList, false);
        for (int index=this.scratchList.size()-1;index>=0;index--)
          derivations.add(((DerivationEntry)this.scratchList.get(index)).getSubject());
      }
      // On a RandomAccess list clauses are moved from last to first; other lists are walked
      // forward with their iterator.
      if (derivations instanceof RandomAccess){
        for (int index=derivations.size()-1;index>=0;index--)
          this.addDerived(derivations.get(index),box);
        return;
      }
      for (Clause2 c : derivations)
        this.addDerived(c,box);
    }
  }

  public PredicateIndex<Clause2> getUnaryIndex(){
    return this.unaryIndex;
  }

  public PredicateIndex<Clause2> getBinaryIndex(){
    return this.binaryIndex;
  }

  public PredicateIndex<Clause2> getFirstArgIndex(){
    return this.firstArgIndex;
  }

  public PredicateIndex<Clause2> getSecondArgIndex(){
    return this.secondArgIndex;
  }

  public TripleIndex<FactClause> getEqualityIndex(){
    return this.equalityIndex;
  }

  public TripleIndex<FactClause> getFunctionalIndex(){
    return this.functionalIndex;
  }

  public LayeredMultiMap<Clause2> getBinaryAtomIndex(){
    return this.binaryAtomIndex;
  }

  public LayeredMultiMap<FirstVariableClause> getRoleIndex(){
    return this.roleIndex;
  }

  public LayeredMultiMap<SecondVariableClause> getConceptIndex(){
    return this.conceptIndex;
  }

  public LayeredMultiMap<PairedTermMatch> getPairedIndex() {
    return this.pairedIndex;
  }

  public LayeredMultiMap<BinaryPatternNode> getPatternIndex() {
    return this.patternIndex;
  }

  public IntIndexTable getNodeStore(){
    return this.nodeStore;
  }

  public ClauseBuilder getSettings(){
    return this.builder;
  }

  /**
   * Returns new rule objects on each call; disjunctive is passed only to RuleResolver2.
   */
  public static Rewriter2[] createRules(boolean disjunctive){
    return new Rewriter2[]{
      new ResolutionEngine(),
      new ResolutionRewriter(),
      new RuleResolver2(disjunctive),
      new RuleResolver()
    };
  }

  /**
   * Both modes share the tautology and subsumption checks, and disjunctive mode appends
   * DisjunctionSplitter; each call builds new instances.
   */
  public static Preprocessor[] createChecks(boolean disjunctive){
    if (disjunctive)
      return new Preprocessor[]{
	new TautologyRemover(),
        new SubsumptionFilter(),
        new DisjunctionSplitter()
      };
    return new Preprocessor[]{
      new TautologyRemover(),
      new SubsumptionFilter()
    };
  }

  /**
   * Starts a NodeIterator at the current tail of the clause list.
   */
  public Iterator<Clause2> reverseIterator(){
    return new NodeIterator(this.last);
  }

}
