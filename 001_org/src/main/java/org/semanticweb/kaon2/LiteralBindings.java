/*
 * Tracks which literals each variable depends on in a join that starts from an anchor literal. The
 * constructor seeds boundVariables from the anchor's bound argument positions, and addLiteral
 * extends it in join order. planLookup turns a pattern's bound variables into the list positions
 * of the literals they depend on, producing a JoinPlan. countBound fills a bound mask for a
 * pattern from the same map.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

public class LiteralBindings {
    protected final Literal anchor;

    /**
     * Literals added after the anchor, in call order; the indices in a JoinPlan refer to positions
     * in this list.
     */
    protected final List<Literal> literals;

    /**
     * Maps each variable to the literals needed to give it a value. The first literal that
     * mentions a variable fixes its entry, and all new variables of one literal share the same set
     * object.
     */
    protected final Map<Variable,Set<Literal>> boundVariables;

    /**
     * bound needs at least as many entries as the anchor's arity, and only the anchor's bound
     * argument positions that hold variables are recorded. With a null anchor the map stays empty.
     */
    public LiteralBindings(Literal anchor,boolean[] bound) {
        this.anchor=anchor;
        literals=new ArrayList<Literal>();
        boundVariables=new HashMap<Variable,Set<Literal>>();
        if (this.anchor!=null) {
            Set<Literal> dependent=Collections.singleton(anchor);
            for (int i=0;i<anchor.getArity();i++) {
                if (bound[i]) {
                    Variable variable=anchor.getArgumentVariable(i);
                    if (variable!=null)
                        boundVariables.put(variable,dependent);
                }
                if (JoinControl.breakFlag!=0) break;
            }
        }
    }

    /**
     * Example: after anchor p(X,Y) with X bound, so X maps to {p}, adding q(X,Z) gives
     * dependent={p,q}. Z maps to {p,q}, while X keeps {p}.
     */
    public void addLiteral(Literal literal) {
        Set<Literal> dependent=new HashSet<Literal>();
        // Gather the dependent literals.
        for (int i=0;i<literal.getArity();i++) {
            Variable variable=literal.getArgumentVariable(i);
            if (variable!=null) {
                Set<Literal> dep=(Set<Literal>)boundVariables.get(variable);
                if (dep!=null)
                    dependent.addAll(dep);
            }
            if (JoinControl.breakFlag!=0) break;
        }
        // Update the boundVariables map.
        dependent.add(literal);
        for (int i=0;i<literal.getArity();i++) {
            Variable variable=literal.getArgumentVariable(i);
            if (variable!=null && !boundVariables.containsKey(variable))
                boundVariables.put(variable,dependent);
            if (JoinControl.breakFlag!=0) break;
        }
        // Add the literal to the list of literals.
        literals.add(literal);            
    }

    /**
     * Only pattern arguments that are both marked bound and bound to a variable contribute
     * literals.
     */
    public JoinPlan planLookup(Literal pattern,boolean[] bound,boolean onlyRelatedToAnchor) {
        Set<Literal> referenced=new HashSet<Literal>();
        // Gather all the literals that are referenced by the pattern.
        for (int i=0;i<pattern.getArity();i++) {
            if (bound[i] && pattern.isArgumentBoundToVariable(i)) {
                Variable variable=pattern.getArgumentVariable(i);
                Set<Literal> related=(Set<Literal>)boundVariables.get(variable);
                // With onlyRelatedToAnchor set, variables whose dependency set lacks the anchor
                // are ignored.
                if (related!=null && (!onlyRelatedToAnchor || related.contains(anchor)))
                    referenced.addAll(related);
            }
            if (JoinControl.breakFlag!=0) break;
        }
        boolean containsAnchor=referenced.contains(anchor);
        // Construct the array of indexes.
        int[] indices=new int[referenced.size()-(containsAnchor ? 1 : 0)];
        int count=0;
        // Indices come out in ascending list order.
        for (int i=0;i<literals.size();i++) {
            Literal l=(Literal)literals.get(i);
            if (referenced.contains(l))
                indices[count++]=i;
            if (JoinControl.breakFlag!=0) break;
        }
        return new JoinPlan(pattern,bound,indices);
    }

    /**
     * Determines which arguments of the given literal are bound.
     *
     * @param pattern a literal.
     * @param bound receives, for each argument, whether it is bound.
     * @param onlyRelatedToAnchor determines whether to consider only variables related to the anchor literal.
     * @return the number of non-ground arguments that are bound.
     */
    public int countBound(Literal pattern,boolean[] bound,boolean onlyRelatedToAnchor) {
        int result=0;
        // Arguments are scanned from last to first. Ground arguments are marked bound but are not
        // counted.
        for (int i=pattern.getArity()-1;i>=0;--i) {
            Term term=pattern.getArgument(i);
            if (term.isGround()) {
                bound[i]=true;
                if (JoinControl.breakFlag==0) continue;
            }
            // The term itself is the lookup key, so only variables already recorded in
            // boundVariables can count as bound.
            Set<Literal> related=(Set<Literal>)boundVariables.get(term);
            if (related==null || (onlyRelatedToAnchor && !related.contains(anchor)))
                bound[i]=false;
            else {
                bound[i]=boundVariables.containsKey(term);
                if (bound[i]) {
                    ++result;
                    if (JoinControl.breakFlag!=0)
                        bound[i]=false;
                }
            }
            if (JoinControl.breakFlag!=0) break;
        }
        return result;
    }
}
