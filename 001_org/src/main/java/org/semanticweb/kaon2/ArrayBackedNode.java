/*
 * An ArrayNode created from rules and two terms with fixed remaining constructor arguments,
 * carrying one settable BinaryPatternNode child.
 */
package org.semanticweb.kaon2;

public final class ArrayBackedNode extends ArrayNode {
    protected BinaryPatternNode child;

    public ArrayBackedNode(EqualityAtom[] rules, int leftTerm, int rightTerm) {
        super(defaultKind, 0, 0, rules, leftTerm, rightTerm, false);
    }

    public void setChild(BinaryPatternNode child) {
        this.child = child;
    }

    public BinaryPatternNode getChild() {
        return this.child;
    }
}
