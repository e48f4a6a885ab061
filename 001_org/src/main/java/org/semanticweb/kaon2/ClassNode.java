/*
 * One node of a subsumption hierarchy: a representative OWL class together with the classes
 * equivalent to it, linked to parent and child nodes. The getters return the live sets, so callers
 * fill them in to build the hierarchy. getAncestorNodes and getDescendantNodes then walk those
 * links breadth-first.
 */
package org.semanticweb.kaon2;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.reasoner.SubsumptionHierarchy.Node;

public class ClassNode implements Node,Serializable {
    private static final long serialVersionUID = 4922639552505751770L;
    
    protected final OWLClass owlClass;
    // all equivalent classes
    protected final Set<OWLClass> owlClasses;
    protected final Set<Node> parentNodes;
    protected final Set<Node> childNodes;

    public ClassNode(OWLClass owlClass) {
        this.owlClass = owlClass;

        // Seeded with the node's own class, so the equivalence set is never empty right after
        // construction.
        this.owlClasses = new HashSet<OWLClass>(2);
        owlClasses.add(this.owlClass);

        this.parentNodes = new HashSet<Node>();
        this.childNodes = new HashSet<Node>();
    }

    public Set<OWLClass> getOWLClasses() {
        return owlClasses;
    }

    public Set<Node> getParentNodes() {
        return parentNodes;
    }

    public Set<Node> getChildNodes() {
        return childNodes;
    }

    /**
     * Breadth-first walk over parent links. Because foundNodes.add returns false for a node
     * already seen, cycles and diamonds are visited once and the loop ends. This node itself
     * appears in the result only if a cycle leads back to it.
     */
    public Set<Node> getAncestorNodes() {
        boolean reverting = AxiomProcessor.reverting;
        List<Node> toProcess = new LinkedList<Node>();
        toProcess.add(this);

        Set<Node> foundNodes = new HashSet<Node>();

        do {
            Node node = toProcess.remove(0);
            for (Node parent : node.getParentNodes()) {
                if (foundNodes.add(parent)) {
                    toProcess.add(parent);
                }
                if (reverting) break;
            }
            if (reverting) break;
        }
        while (!toProcess.isEmpty());

        return foundNodes;
    }

    /**
     * Same breadth-first walk as getAncestorNodes, but over child links.
     */
    public Set<Node> getDescendantNodes() {
        boolean reverting = AxiomProcessor.reverting;
        List<Node> toProcess = new LinkedList<Node>();
        toProcess.add(this);

        Set<Node> foundNodes = new HashSet<Node>();

        do {
            Node node = toProcess.remove(0);
            for (Node child : node.getChildNodes()) {
                if (foundNodes.add(child)) {
                    toProcess.add(child);
                }
                if (reverting) break;
            }
            if (reverting) break;
        }
        while (!toProcess.isEmpty());

        return foundNodes;
    }
}
